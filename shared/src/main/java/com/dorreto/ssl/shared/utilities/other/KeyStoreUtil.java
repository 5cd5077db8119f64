package com.dorreto.ssl.shared.utilities.other;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Helpers between KeyStoreInfo and java.security.KeyStore.
 */
public class KeyStoreUtil {

    private KeyStoreUtil() {
    }

    /**
     * An empty store of the given type saved with the password; UID is name + "." + type.
     */
    public static KeyStoreInfo generateKeystore(String name, String type, String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        KeyStoreInfo info = new KeyStoreInfo();
        info.setUid(name + "." + type);
        info.setName(name);
        info.setType(type);
        info.setPassword(password);
        info.setData(out.toByteArray());
        return info;
    }

    /**
     * Loads a store file; the password array is only read, never kept.
     */
    public static KeyStore loadKeyStore(File file, String type, char[] password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Loads the store bytes with the store password; null when the alias holds no X.509 certificate.
     */
    public static X509Certificate getCertificate(KeyStoreInfo keyStoreInfo, String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        keyStore.load(new ByteArrayInputStream(keyStoreInfo.getData()), keyStoreInfo.getPassword().toCharArray());
        return X509CertUtil.convertCertificate(keyStore.getCertificate(alias));
    }
}
