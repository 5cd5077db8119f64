package com.dorreto.ssl.server.servlet;

import static com.dorreto.ssl.server.servlet.ThroughClient.fails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.crypto.keypair.KeyPairUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.util.ConnectionTestResponse;
import com.mirth.connect.util.ConnectionTestResponse.Type;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stores, certificates, backup, validation and licence status through the servlet, as the client calls it, behind the licence. */
class StoreServletTest {
    private static SSLSettingsServletInterface api;

    @BeforeAll
    static void setUp() throws Exception {
        api = ThroughClient.api();
    }

    @Test
    void storesAreCreatedListedReadAndDeleted() throws Exception {
        String ks = api.createKeystore("stores", "JKS", "storepass").getUid();
        String ts = api.createTruststore("stores", "PKCS12", "trustpass").getUid();
        assertTrue(api.getAllKeystores().stream().anyMatch(k -> k.getUid().equals(ks)));
        assertTrue(api.getAllTruststores().stream().anyMatch(t -> t.getUid().equals(ts)));
        assertEquals("stores", api.getKeystoreByUid(ks).getName());
        assertEquals("PKCS12", api.getTruststoreByUid(ts).getType());

        api.deleteKeystore(ks);
        api.deleteTruststore(ts);
        fails(404, "KEYSTORE_NOT_FOUND", () -> api.getKeystoreByUid(ks));
        fails(404, "KEYSTORE_NOT_FOUND", () -> api.getTruststoreByUid(ts));
    }

    @Test
    void certificatesAreCreatedImportedExportedAndDeleted() throws Exception {
        String uid = api.createKeystore("certificates", "JKS", "storepass").getUid();
        api.createCertificate(uid, new CertificateInfo("leaf", "CN=certificates,O=Test", "CN=certificates,O=Test", null,
                new Date(System.currentTimeMillis() + 90 * BehindLicence.DAY), "RSA", "2048", "SHA256withRSA", "keypass", new String[] {"localhost"}));
        String chain = api.exportCertificateChain(uid, "leaf");
        X509Certificate leaf = certificate(chain);
        assertEquals("CN=certificates, O=Test", leaf.getSubjectX500Principal().toString());

        // The private key in every form belongs to the certificate; PEM forms import back with the chain.
        byte[] der = Base64.getDecoder().decode(api.exportPrivateKey(uid, "leaf", "storepass", "DER"));
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        assertEquals(((RSAPublicKey) leaf.getPublicKey()).getModulus(), key.getModulus());
        for (String format : new String[] {"PEM_PKCS1", "PEM_PKCS8"}) {
            byte[] pem = api.exportPrivateKey(uid, "leaf", "storepass", format).getBytes(StandardCharsets.US_ASCII);
            assertEquals(leaf, chainLeaf(uid, api.importCertificate(uid, format, pem, chain.getBytes(StandardCharsets.US_ASCII), "keypass").getAlias()));
        }
        // An EC key exports under OpenSSL's EC label and imports back.
        KeyPair ec = KeyPairUtil.generateKeyPair("EC", 256);
        byte[] ecChain = X509CertUtil.getCertEncodedX509Pem(X509CertUtil.generateCertX509(ec, "CN=ec", "CN=ec", null,
                new Date(System.currentTimeMillis() + BehindLicence.DAY), null, "SHA256withECDSA")).getBytes(StandardCharsets.US_ASCII);
        api.importCertificate(uid, "ec", ec.getPrivate().getEncoded(), ecChain, "keypass");
        String ecPem = api.exportPrivateKey(uid, "ec", "storepass", "PEM_PKCS1");
        assertTrue(ecPem.startsWith("-----BEGIN EC PRIVATE KEY-----"), ecPem);
        assertEquals(chainLeaf(uid, "ec"), chainLeaf(uid, api.importCertificate(uid, "ec-pkcs1", ecPem.getBytes(StandardCharsets.US_ASCII),
                ecChain, "keypass").getAlias()));
        assertTrue(api.exportPrivateKey(uid, "leaf", "storepass", "PEM_PKCS8_ENCRYPTED").startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        assertTrue(api.exportPublicKey(uid, "leaf").contains(Base64.getEncoder().encodeToString(leaf.getPublicKey().getEncoded()).substring(0, 60)));

        // With its key as JKS, JCEKS and PKCS12, protected by the key password; each imports back.
        for (String type : new String[] {"JKS", "JCEKS", "PKCS12"}) {
            byte[] exported = api.exportCertificateWithPrivateKey(uid, "leaf", "storepass", type);
            KeyStore store = KeyStore.getInstance(type);
            store.load(new ByteArrayInputStream(exported), "keypass".toCharArray());
            assertEquals(key, store.getKey("leaf", "keypass".toCharArray()));
            api.importFromKeystore(uid, "from" + type, "newpass", exported, type, "keypass", "leaf", "keypass");
            assertEquals(leaf, chainLeaf(uid, "from" + type));
        }

        String ts = api.createTruststore("certificates", "JKS", "trustpass").getUid();
        byte[] p12 = api.exportCertificateWithPrivateKey(uid, "leaf", "storepass", "PKCS12");
        api.importFromTruststore(ts, "trusted", p12, "PKCS12", "keypass", "leaf");
        assertEquals(leaf, certificate(api.getTrustedCertificatePem(ts, "trusted")));

        fails(400, "INVALID_KEYSTORE_PASSWORD", () -> api.exportPrivateKey(uid, "leaf", "wrong", "PEM_PKCS8"));
        fails(400, "INVALID_KEYSTORE_PASSWORD", () -> api.exportCertificateWithPrivateKey(uid, "leaf", "wrong", "JKS"));

        api.deleteCertificate(uid, "leaf");
        api.deleteTrustedCertificate(ts, "trusted");
        fails(404, "CERTIFICATE_NOT_FOUND", () -> api.getCertificate(uid, "leaf"));
        fails(404, "CERTIFICATE_NOT_FOUND", () -> api.getTrustedCertificate(ts, "trusted"));
    }

    @Test
    void validateKeystoreAcceptsGoodStoreAndReportsWrongPassword() throws Exception {
        Properties good = manual(BehindLicence.keystoreWithCertificate("validate", "leaf", "keypass", 90), "leaf", "keypass");
        assertEquals(Type.SUCCESS, api.validateKeystore(good, false).getType());
        assertEquals(Type.SUCCESS, api.validateKeystore(good, true).getType());

        good.setProperty("keyStorePassword", "wrong");
        ConnectionTestResponse response = api.validateKeystore(good, false);
        assertEquals(Type.FAILURE, response.getType());
        assertTrue(response.getMessage().contains("password"), response.getMessage());
    }

    @Test
    void validateKeystoreNeedsAKeyTheCertificatePasswordUnlocks() throws Exception {
        KeyStoreInfo store = BehindLicence.keystoreWithCertificate("validate-key", "leaf", "keypass", 90);
        ConnectionTestResponse noKey = api.validateKeystore(manual(store, "other", "keypass"), false);
        assertEquals("No private key found for alias: other", noKey.getMessage());
        assertEquals(Type.FAILURE, api.validateKeystore(manual(store, "leaf", "wrong"), false).getType());
    }

    @Test
    void licenceStatusIsFalseWithoutLicenceManager() throws Exception {
        assertFalse(api.licenseCheck());
    }

    @Test
    void failuresCarryTheirStatusAndCode() throws Exception {
        String uid = BehindLicence.keystoreWithCertificate("errors", "leaf", "keypass", 90).getUid();
        fails(409, "DUPLICATE_KEYSTORE_UID", () -> api.createKeystore("errors", "JKS", "storepass"));
        fails(409, "DUPLICATE_CERTIFICATE_ALIAS", () -> api.importCertificate(uid, "leaf", new byte[0], new byte[0], "keypass"));
        fails(404, "KEYSTORE_NOT_FOUND", () -> api.getAllCertificates("missing.JKS"));
        fails(404, "CERTIFICATE_NOT_FOUND", () -> api.deleteCertificate(uid, "missing"));
        fails(400, "INVALID_REQUEST", () -> api.createKeystore("bad", "PEM", "storepass"));
        fails(400, "INVALID_REQUEST", () -> api.restoreCertificateManager(null));
        String encrypted = api.exportPrivateKey(uid, "leaf", "storepass", "PEM_PKCS8_ENCRYPTED");
        byte[] chain = api.exportCertificateChain(uid, "leaf").getBytes(StandardCharsets.US_ASCII);
        assertEquals("Unsupported or encrypted private key", fails(500, "INTERNAL_ERROR",
                () -> api.importCertificate(uid, "enc", encrypted.getBytes(StandardCharsets.US_ASCII), chain, "keypass")).getMessage());
    }

    /** The manual settings the connector dialog sends, for the store written to a file. */
    private static Properties manual(KeyStoreInfo store, String alias, String certPassword) throws Exception {
        Path file = Files.write(BehindLicence.load().resolve(store.getName() + ".jks"), store.getData());
        Properties p = new Properties();
        p.setProperty("keystorePath", file.toString());
        p.setProperty("keyStorePassword", "storepass");
        p.setProperty("keystoreType", "JKS");
        p.setProperty("certAlias", alias);
        p.setProperty("certPassword", certPassword);
        return p;
    }

    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static X509Certificate chainLeaf(String uid, String alias) throws Exception {
        return certificate(api.exportCertificateChain(uid, alias));
    }
}
