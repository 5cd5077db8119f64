/*
 * Makes a TLS key manager report one fixed alias as its choice for every client and server
 * handshake, over sockets and engines alike, while chain, key and alias-list lookups go to the
 * wrapped key manager. The chosen alias then comes back through getCertificateChain and
 * getPrivateKey, which read it from the delegate, so the delegate must hold that entry.
 */
package com.dorreto.ssl.server.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always offers the configured alias, so a keystore holding several key entries
 * presents the certificate chosen in the connector's SSL settings. Everything else is delegated.
 */
public class CustomX509KeyManager extends X509ExtendedKeyManager {
    private final X509KeyManager delegate;
    /**
     * Returned unchanged by all four choose methods whatever key type or issuers are requested, so
     * it is never checked against the handshake's key type.
     */
    private final String alias;

    public CustomX509KeyManager(X509KeyManager delegate, String alias) {
        this.delegate = delegate;
        this.alias = alias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The parameter shadows the field, so the lookup uses the alias the caller passes in, not
        // the configured one.
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }
}
