package com.dorreto.ssl.shared.model;

import com.dorreto.ssl.shared.utilities.other.JsonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The keystores and truststores of the Certificate Manager, keyed by UID. Each map travels in the
 * "SSL Settings" property group under one fixed key, as a JSON list of its stores (store bytes in
 * Base64, every entry with its key password).
 */
public class CertificateManagerProperties {

    public static final String KEY_STORES = "certificateManagerKeyStores";
    public static final String TRUSTED_STORES = "certificateManagerTrustedStores";

    private final Map<String, Object> keyStoreMap;
    private final Map<String, Object> trustedStoreMap;

    /**
     * Reads the two store keys of the group; every other key is ignored. Null or missing input
     * gives empty maps.
     */
    public CertificateManagerProperties(Properties properties) {
        keyStoreMap = read(properties, KEY_STORES);
        trustedStoreMap = read(properties, TRUSTED_STORES);
    }

    private static Map<String, Object> read(Properties properties, String key) {
        Map<String, Object> map = new LinkedHashMap<>();
        String json = properties != null ? properties.getProperty(key) : null;
        if (json != null && !json.isBlank()) {
            for (KeyStoreInfo store : JsonUtils.fromJsonList(json, KeyStoreInfo.class)) {
                map.put(store.getUid(), store);
            }
        }
        return map;
    }

    /**
     * The live keystore map (UID to KeyStoreInfo).
     */
    public Map<String, Object> getKeyStoreMap() {
        return keyStoreMap;
    }

    /**
     * The live truststore map (UID to KeyStoreInfo).
     */
    public Map<String, Object> getTrustedStoreMap() {
        return trustedStoreMap;
    }

    /**
     * Both maps, each under its fixed key, so a store removed from a map disappears from the
     * group when these properties replace the old values.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty(KEY_STORES, write(keyStoreMap));
        properties.setProperty(TRUSTED_STORES, write(trustedStoreMap));
        return properties;
    }

    private static String write(Map<String, Object> map) {
        List<KeyStoreInfo> stores = map.values().stream().filter(KeyStoreInfo.class::isInstance).map(KeyStoreInfo.class::cast).toList();
        return JsonUtils.toJson(stores);
    }
}
