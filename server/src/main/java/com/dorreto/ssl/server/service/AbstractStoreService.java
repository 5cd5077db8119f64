package com.dorreto.ssl.server.service;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.exception.DuplicateKeystoreUidException;
import com.dorreto.ssl.server.exception.KeystoreNotFoundException;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for store services; subclasses pick which map in CertificateManagerProperties they operate
 * on.
 */
public abstract class AbstractStoreService {
    public ExtensionController extensionController = ControllerFactory.getFactory().createExtensionController();

    
    /**
     * Abstract method to get the store map from the getter of CertificateManagerProperties.
     */
    protected abstract Map<String, Object> getStoreMap();
    
    public KeyStoreInfo create(String name, String type, String password) throws Exception {
        if (StringUtils.isBlank(name) || StringUtils.isBlank(type) || StringUtils.isBlank(password)) {
            throw new IllegalArgumentException("Missing or blank store fields.");
        }
        // The type check ignores case, but the UID keeps the type exactly as given.
        if (!type.equalsIgnoreCase("JKS") && !type.equalsIgnoreCase("JCEKS") && !type.equalsIgnoreCase("PKCS12")) {
            throw new IllegalArgumentException("Invalid type. Allowed values are: JKS, JCEKS, PKCS12.");
        }
        // For example, name "server" and type "JKS" give "server.JKS"; "server.jks" would be a
        // different UID and pass the duplicate check.
        String uid = name + "." + type;
        Map<String, Object> map = getStoreMap();
        if (map.containsKey(uid)) {
            throw new DuplicateKeystoreUidException("Store with UID '" + uid + "' already exists.");
        }
        KeyStoreInfo store = KeyStoreUtil.generateKeystore(name, type, password);
        // The map is changed before persist; if persist throws, the new store stays in memory but
        // is not saved.
        map.put(uid, store);
        persist();
        return store;
    }

    /**
     * Lists all keystores.
     * 
     * @return List of all KeyStoreInfo objects
     */
    public List<KeyStoreInfo> getAll() {
        // The map holds Object values, so anything that is not a KeyStoreInfo is skipped.
        return getStoreMap().values().stream()
                .filter(obj -> obj instanceof KeyStoreInfo)
                .map(obj -> (KeyStoreInfo) obj)
                .collect(Collectors.toList());
    }

    /**
     * Gets a keystore by UID.
     * 
     * @param uid The keystore UID
     * @return KeyStoreInfo if found, null otherwise
     */
    public KeyStoreInfo getByUid(String uid) {
        Object obj = getStoreMap().get(uid);
        // Returns null both when the UID is absent and when its value is not a KeyStoreInfo.
        return obj instanceof KeyStoreInfo ? (KeyStoreInfo) obj : null;
    }

    /**
     * Deletes a keystore by UID.
     * 
     * @param uid The keystore UID to delete
     * @throws Exception if keystore not found or persisting fails
     */
    public void delete(String uid) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        // Also rejects a UID whose value is not a KeyStoreInfo, matching what getAll and getByUid
        // show.
        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Store not found with UID: " + uid);
        }
        map.remove(uid);
        persist();
    }
    
    /**
     * Lists all certificates in a keystore.
     * 
     * @param uid The keystore UID
     * @return List of all CertificateInfo objects in the keystore
     * @throws Exception if keystore not found
     */
    public List<CertificateInfo> getCertificates(String uid) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Store not found with UID: " + uid);
        }

        // Returns a new list, so changing the list does not change the keystore's map; the entries
        // themselves are shared.
        return new ArrayList<>(((KeyStoreInfo) obj).getCertificates().values());
    }
    
    /**
     * Gets a certificate by alias from a keystore.
     * 
     * @param uid The keystore UID
     * @param alias The certificate alias
     * @return CertificateInfo if found, null otherwise
     * @throws Exception if keystore not found
     */
    public CertificateInfo getCertificate(String uid, String alias) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);
        
        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Store not found with UID: " + uid);
        }
        
        // Returns null for an unknown alias; only a missing store throws.
        return ((KeyStoreInfo) obj).getCertificates().get(alias);
    }
    
    /**
     * Persists changes to the keystore configuration.
     * @throws Exception if saving the plugin properties fails
     */
    protected void persist() throws Exception {
        CertificateManagerProperties certProps = SSLSettingsController.getInstance().getCertificateManagerProperties();
        
        Properties sslManagerProps = certProps.toProperties();
        
        // Merges into the existing plugin properties so keys that toProperties does not produce
        // are kept.
        Properties full = extensionController.getPluginProperties("SSL Settings");

        if (full == null) {
            full = new Properties();
        }
        full.putAll(sslManagerProps);

        // Saved first, then the controller is reloaded from the same merged set, so the two stay
        // in step.
        extensionController.setPluginProperties("SSL Settings", full);

        SSLSettingsController.getInstance().update(full);
    }
}
