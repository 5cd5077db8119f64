/*
 * Creates a key pair with the JCA generator for the named algorithm, sized by keySize and seeded
 * by a new SecureRandom.
 */
package com.dorreto.ssl.shared.crypto.keypair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Key pair generation.
 */
public class KeyPairUtil {

    private KeyPairUtil() {
    }

    /**
     * For example ("RSA", 2048).
     */
    public static KeyPair generateKeyPair(String algorithm, int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // A size the algorithm rejects raises an unchecked InvalidParameterException.
        generator.initialize(keySize, new SecureRandom());
        return generator.generateKeyPair();
    }
}
