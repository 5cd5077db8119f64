/*
 * Holds the certificate manager properties and resolves a connector's SSLSettingsProperties into a
 * keystore, certificate alias, certificate password and truststore. Each store comes either from
 * the "system" maps in CertificateManagerProperties, looked up by uid and loaded from bytes in
 * memory, or from a manual path that names a local file or an S3 object. init or update must run
 * before any system lookup, since those read certificateManagerProperties. The class also sets
 * process-wide OCSP system properties for revocation checking.
 */
package com.dorreto.ssl.server.controller;

import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

public class SSLSettingsController {

	private Logger logger = LogManager.getLogger(this.getClass());
	
	private static SSLSettingsController instance;
	/**
	 * Replaced as a whole object by init and update, never changed in place.
	 */
	private CertificateManagerProperties certificateManagerProperties;
	
	public static SSLSettingsController getInstance() {
		 
        synchronized (SSLSettingsController.class) {
            if (instance == null) {
                instance = new SSLSettingsController();
            }
            
            return instance;
        }
    }
	
	/**
	 * A null argument becomes an empty Properties here; update passes its argument through
	 * unchanged.
	 */
	public void init(Properties properties) throws Exception {
		if(properties == null) {
			properties = new Properties();
		}
		
		certificateManagerProperties =  new CertificateManagerProperties(properties);
	}
	
	public void update(Properties properties) throws Exception {
		certificateManagerProperties = new CertificateManagerProperties(properties);
	}
	
	public CertificateManagerProperties getCertificateManagerProperties(){
		return certificateManagerProperties;
	}
	
	/**
	 * The returned map always has the keys keystore, certAlias, certPassword and truststore.
	 * Values not needed for the mode are null, e.g. in client mode with neither option on, all
	 * four are null.
	 */
	public Map<String, Object> extractSslSettings(SSLSettingsProperties props, boolean isServerMode) throws Exception {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		KeyStore keystore = null;
		String certAlias = null;
		String certPassword = null;
		KeyStore truststore = null;
		
		if(isServerMode) {
			if(props.isKeystoreSettingFromSystem()) {
				// An unknown uid gives null, so the next call throws NullPointerException, which
				// is logged and rethrown.
				KeyStoreInfo keyStoreInfo = (KeyStoreInfo) certificateManagerProperties.getKeyStoreMap().get(props.getKeystoreUid());
				try {
					
					keystore = KeyStore.getInstance(keyStoreInfo.getType());
					
					ByteArrayInputStream inputStream = new ByteArrayInputStream(keyStoreInfo.getData());
					
					keystore.load(inputStream, keyStoreInfo.getPassword().toCharArray());
					
					certAlias = props.getMyCertificateAlias();
					
					// In system mode the certificate password comes from the stored certificate
					// entry for that alias, not from the connector settings.
					certPassword = keyStoreInfo.getCertificate(certAlias).getPassword();
	
				}
				catch(Exception e) {
					logger.error(e.toString());
					throw e;
				}
				
			}
			else {
				// In manual mode the path, store password, type, alias and certificate password
				// all come from the connector settings.
				keystore = getKeyStoreFromManual(props.getKeystorePath(), props.getKeystorePassword(), props.getKeystoreType());
				certAlias = props.getCertAlias();
				certPassword = props.getCertPassword();
			}

			// Every entry except certAlias is removed, so key managers built from this keystore
			// can only select that certificate. Aliases are collected first and deleted after the
			// enumeration ends. The store was freshly loaded for this call, so only the in-memory
			// copy changes. certAlias must be non-null. Stores such as JKS and PKCS12 list their
			// aliases in lower case, so certAlias matches in any case and takes the store's form.
			List<String> aliasesToDelete = new ArrayList<String>();
			Enumeration<String> aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				
				if (!certAlias.equalsIgnoreCase(alias)) {
					aliasesToDelete.add(alias);
				} else {
					certAlias = alias;
				}
			}

			for (String alias : aliasesToDelete) {
				keystore.deleteEntry(alias);
			}
			
			// In server mode a truststore is loaded only when client certificates are to be
			// validated.
			if(props.isClientCertValidationEnabled()) {
				truststore = getTrustStore(props);
			}
			
			
		}
		else {
			if(props.isServerCertValidationEnabled()) {
				truststore = getTrustStore(props);
			}
			
			if(props.isClientCertOptionalEnabled()) {
				if(props.isKeystoreSettingFromSystem()) {
					KeyStoreInfo keyStoreInfo = (KeyStoreInfo) certificateManagerProperties.getKeyStoreMap().get(props.getKeystoreUid());
					try {
						
						keystore = KeyStore.getInstance(keyStoreInfo.getType());
						
						ByteArrayInputStream inputStream = new ByteArrayInputStream(keyStoreInfo.getData());
						
						keystore.load(inputStream, keyStoreInfo.getPassword().toCharArray());
						
						certAlias = props.getMyCertificateAlias();
						
						certPassword = keyStoreInfo.getCertificate(certAlias).getPassword();
		
					}
					catch(Exception e) {
						logger.error(e.toString());
						throw e;
					}
					
				}
				else {
					keystore = getKeyStoreFromManual(props.getKeystorePath(), props.getKeystorePassword(), props.getKeystoreType());
					certAlias = props.getCertAlias();
					certPassword = props.getCertPassword();
				}
				
				// Same single-alias trimming as in server mode, with the same need for a non-null
				// certAlias.
				List<String> aliasesToDelete = new ArrayList<String>();
				Enumeration<String> aliases = keystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					
					if (!certAlias.equalsIgnoreCase(alias)) {
						aliasesToDelete.add(alias);
					} else {
						certAlias = alias;
					}
				}

				for (String alias : aliasesToDelete) {
					keystore.deleteEntry(alias);
				}
			}
			
			
		}
		
		map.put("keystore", keystore);
		map.put("certAlias", certAlias);
		map.put("certPassword", certPassword);
		map.put("truststore", truststore);
		

		return map;
	}
	
	private KeyStore getKeyStore(SSLSettingsProperties props) throws Exception {
		KeyStore keystore = null;
		if(props.isKeystoreSettingFromSystem()) {
			keystore = getKeyStoreFromSystem(props.getKeystoreUid(), false);
		}
		else {
			keystore = getKeyStoreFromManual(props.getKeystorePath(), props.getKeystorePassword(), props.getKeystoreType());
		}
		
		return keystore;
	}
	
	/**
	 * System truststores are read from the trusted store map, not from the keystore map.
	 */
	public KeyStore getTrustStore(SSLSettingsProperties props) throws Exception {
		KeyStore truststore = null;
		if(props.isTruststoreSettingFromSystem()) {
			truststore = getKeyStoreFromSystem(props.getTruststoreUid(), true);
		}
		else {
			truststore = getKeyStoreFromManual(props.getTruststorePath(), props.getTruststorePassword(), props.getTruststoreType());
		}
		
		return truststore;
	}
	
	private KeyStore getKeyStoreFromSystem(String keystoreUid, boolean isTruststore) throws Exception {
		KeyStore keyStore = null;
		
		Map<String, Object> map = isTruststore 
				? certificateManagerProperties.getTrustedStoreMap() 
						: 
					certificateManagerProperties.getKeyStoreMap();
		try {
			
			KeyStoreInfo keyStoreInfo = (KeyStoreInfo) map.get(keystoreUid);
			
			keyStore = KeyStore.getInstance(keyStoreInfo.getType());
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(keyStoreInfo.getData());
			
			// The store is unlocked with the password held in its KeyStoreInfo. Any failure,
			// including an unknown uid, is logged and rethrown.
			keyStore.load(inputStream, keyStoreInfo.getPassword().toCharArray());
			
		}
		catch(Exception e) {
			logger.error(e.toString());
			throw e;
		}
		
		return keyStore;
	}
	
	/**
	 * An unknown keystore type fails here, before any file or S3 object is opened.
	 */
	public KeyStore getKeyStoreFromManual(String keyStorePath, String keyStorePassword, String keyStoreType) throws Exception{
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		
		InputStream is = null;
		
		try {
			if(isS3Path(keyStorePath)) {
				is = readFromS3(keyStorePath);
			}
			else {
				is = new FileInputStream(new File(keyStorePath));
			}
			
			keyStore.load(is, keyStorePassword.toCharArray());
			
		}catch(Exception e) {
			logger.error(e.toString());
			throw e;
		}
		finally {
			// Runs on success and failure alike; the stream is null if opening it failed.
			IOUtils.closeQuietly(is);
		}
		
		return keyStore;
	}
	
	// Path format: s3://<region>.<bucket>/<object key>
	private InputStream readFromS3(String path) {
		
		try {
			int indexStartRegion = 5;
			int indexEndRegion = path.indexOf(".");
			int indexStartBucket = path.indexOf(".") + 1;
			int indexEndBucket = path.indexOf("/", indexStartBucket);
			
			String region = path.substring(indexStartRegion, indexEndRegion);
			String bucket = path.substring(indexStartBucket, indexEndBucket);
			String object = path.substring(indexEndBucket+1);
			
			GetObjectRequest getRequest = GetObjectRequest.builder()
		            .bucket(bucket)
		            .key(object)
		            .build();
			
				
			// A new client is built for each read, uses the SDK's default credential lookup, and is
			// closed with its connection pool once the object is read.
			try (S3Client s3Client = S3Client.builder().region(Region.of(region)).build()) {
				// The whole object is read into memory, so the returned stream stays usable after
				// the client closes.
				byte[] s3Data = s3Client.getObjectAsBytes(getRequest).asByteArray();

				return new ByteArrayInputStream(s3Data);
			}
		}
		catch(Exception e) {
			logger.info("Exception - "+ e.toString());
			throw e;
		}
		
	}
	
	private boolean isS3Path(String path) {
		return path.trim().toLowerCase().indexOf("s3://") == 0 ? true : false;
	}

	// ==================== [REVOCATION] ====================
	public void configureGlobalRevocationProperties() {
		// System properties are process-wide, so these apply to every connection in the JVM. Any
		// value the JDK reads only once is not seen by code that has already read it.
		// The JDK reads the OCSP timeout in seconds.
		System.setProperty("com.sun.security.ocsp.timeout", "5");
		// The cache values are 100 entries and 3600 seconds, which the log line reports as one
		// hour.
		System.setProperty("com.sun.security.ocsp.responseCache", "true");
		System.setProperty("com.sun.security.ocsp.cacheSize", "100");
		System.setProperty("com.sun.security.ocsp.cacheLifetime", "3600");
		// Makes TLS clients ask servers for a stapled OCSP response during the handshake.
		System.setProperty("jdk.tls.client.enableStatusRequestExtension", "true");
		logger.info("Configured global OCSP/CRL system properties: ocspTimeout=5000ms, ocspCaching=enabled(100 entries, 1h TTL), ocspStapling=enabled");
	}
	// ==================== [END REVOCATION] ====================

}
