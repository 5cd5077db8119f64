package com.dorreto.ssl.client.importer;

import com.dorreto.ssl.shared.crypto.x509.X500NameUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Lazy unlock for keystore items; guarded charArray copy; leaf-first chain exposure
 * via helpers (getLeaf, subject/issuer CN, notAfter, thumbprint snippet).
 * PEM items are immediately unlocked (privateKey present).
 * Keystore items start locked until unlockWith(...) succeeds.
 */
public final class ImportItem {

    /**
     * KEYSTORE items begin locked and get their key through unlockWith; PEM items hold their key
     * from creation.
     */
    public enum Source { KEYSTORE, PEM }

    // ---- core identity ----
    private final Source source;
    private final String alias;

    // ---- material (leaf→…→root expected for chain) ----
    private final X509Certificate[] chain; // defensive copy
    private PrivateKey privateKey;         // may be null (keystore until unlocked); present for PEM

    // ---- unlock state ----
    private boolean unlocked;              // true if privateKey != null (or flipped by success)

    // ---- keystore context (for deferred unlock) ----
    private final KeyStore keyStore;       // provided for KEYSTORE items
    private final char[] storePassword;    // defensive copy (nullable); we can wipe it
    private final String keyStoreType;     // diagnostics

    private ImportItem(Source source,
                       String alias,
                       X509Certificate[] chain,
                       PrivateKey privateKey,
                       boolean unlocked,
                       KeyStore keyStore,
                       char[] storePassword,
                       String keyStoreType) {
        if (alias == null || alias.isEmpty()) throw new IllegalArgumentException("alias required");
        // Every item has at least one certificate, so getLeaf and the helpers built on it can
        // always read index 0.
        if (chain == null || chain.length == 0) throw new IllegalArgumentException("chain (leaf→…) required");
        this.source        = source;
        this.alias         = alias;
        // The clone copies only the array. Later changes to the caller's array do not reach this
        // item, but the certificate objects are shared.
        this.chain         = chain.clone();
        this.privateKey    = privateKey;
        this.unlocked      = unlocked;
        this.keyStore      = keyStore; // may be null for PEM
        // This item keeps its own copy. clearStorePassword wipes only that copy and never the
        // caller's array.
        this.storePassword = storePassword == null ? null : storePassword.clone();
        this.keyStoreType  = keyStoreType;
    }

    // ---------- factories ----------

    /** Build an importable PEM bundle item (already unlocked: has private key). */
    public static ImportItem fromPem(String alias, PrivateKey privateKey, X509Certificate[] chainLeafFirst) {
        if (privateKey == null) throw new IllegalArgumentException("privateKey required for PEM");
        return new ImportItem(
            Source.PEM, alias, chainLeafFirst,
            privateKey, true,
            null, null, null
        );
    }

    /**
     * Build an importable item from a keystore entry.
     * Key is loaded lazily (unlocked=false).
     * Caller should invoke unlockWith(...) when/if the user chooses to import this item.
     */
    public static ImportItem fromKeystore(KeyStore ks,
                                          String keyStoreType,
                                          char[] storePassword,
                                          String alias,
                                          X509Certificate[] chainLeafFirst) {
        if (ks == null) throw new IllegalArgumentException("keyStore required");
        return new ImportItem(
            Source.KEYSTORE, alias, chainLeafFirst,
            /*privateKey*/ null, /*unlocked*/ false,
            ks, storePassword, keyStoreType
        );
    }

    // ---------- unlocking ----------

    /**
     * Attempts to load and attach the PrivateKey for a KEYSTORE item using the provided keyPassword.
     * If the item is already unlocked (as PEM items are at creation), returns immediately.
     *
     * @param keyPassword may be null/empty; we attempt with empty char[] if null
     * @return the (now attached) PrivateKey
     */
    public PrivateKey unlockWith(char[] keyPassword) throws GeneralSecurityException {
        // The method returns early only when both fields agree. After releasePrivateKey, a
        // KEYSTORE item goes through getKey again, so it can be unlocked a second time.
        if (unlocked && privateKey != null) return privateKey;

        // A PEM item whose key was released ends up here. It keeps no keystore, so it cannot be
        // unlocked again.
        if (source != Source.KEYSTORE) {
            throw new GeneralSecurityException("Unlock not applicable: item is not keystore-sourced.");
        }
        if (keyStore == null) {
            throw new GeneralSecurityException("Keystore context is missing.");
        }

        // A null password is tried as an empty array. A non-null array is passed as it is and is
        // not wiped here.
        char[] pwd = (keyPassword != null) ? keyPassword : new char[0];
        try {
            Key k = keyStore.getKey(alias, pwd);
            // getKey returns null when the alias is missing or is not a key entry. That null also
            // fails this check and is reported as UnrecoverableKeyException, the same as a
            // secret-key entry.
            if (!(k instanceof PrivateKey)) {
                throw new UnrecoverableKeyException("Alias exists but is not a PrivateKey: " + alias);
            }
            // State changes only after a PrivateKey was obtained. If any exception is thrown, the
            // item stays locked.
            this.privateKey = (PrivateKey) k;
            this.unlocked   = true;
            return this.privateKey;
        } catch (UnrecoverableKeyException uke) {
            // likely wrong password for key entry
            throw uke;
        } catch (GeneralSecurityException gse) {
            // provider or other GSE
            throw gse;
        }
    }

    /** Best-effort wipe of in-memory store password char[] if we retained one. */
    public void clearStorePassword() {
        // The array is wiped in place and the reference is kept. Afterwards getStorePasswordOrNull
        // returns an array of '\0' of the same length, not null.
        if (storePassword != null) Arrays.fill(storePassword, '\0');
    }

    /** Best-effort drop of key material from memory (also destroys nothing in store). */
    public void releasePrivateKey() {
        this.privateKey = null;
        this.unlocked   = false;
    }

    // ---------- accessors ----------

    public Source getSource() { return source; }
    public String getAlias() { return alias; }

    public boolean isUnlocked() { return unlocked; }

    /** May be null for locked keystore items. */
    public PrivateKey getPrivateKeyOrNull() { return privateKey; }

    /** May be null for PEM items. */
    public KeyStore getKeyStoreOrNull() { return keyStore; }

    /** Intended for caller-controlled unlock flow; returns a defensive copy (may be null). */
    public char[] getStorePasswordOrNull() { return storePassword == null ? null : storePassword.clone(); }

    public String getKeyStoreTypeOrNull() { return keyStoreType; }

    /** Defensive copy of chain (leaf→…→root expected). */
    public X509Certificate[] getChain() { return chain.clone(); }

    // ---------- convenience for validators / UI ----------

    /** Returns the leaf certificate (first in the chain). */
    public X509Certificate getLeaf() { return chain[0]; }

    /** Subject CN from leaf (best-effort on non-standard DNs). */
    public String getSubject() { return extractCN(getLeaf().getSubjectX500Principal()); }

    /** Issuer CN from leaf (best-effort on non-standard DNs). */
    public String getIssuer() { return extractCN(getLeaf().getIssuerX500Principal()); }

    /** Leaf notAfter – useful for expiry checks in validators. */
    public Date getNotAfter() { return getLeaf().getNotAfter(); }

    /** Short, human-friendly SHA-256 footprint of the leaf for table display (first6…last6). */
    public String getLeafThumbprintShort() {
        try {
            byte[] enc = getLeaf().getEncoded();
            byte[] dig = MessageDigest.getInstance("SHA-256").digest(enc);
            String hex = toHex(dig);
            // SHA-256 gives 32 bytes, which is 64 hex characters, so both substrings are always in
            // range. The result is 6 + 1 + 6 = 13 characters.
            return hex.substring(0, 6) + "…" + hex.substring(hex.length() - 6);
        } catch (Exception e) {
            // Any failure gives an empty string instead of throwing, so a table cell is simply
            // left blank.
            return "";
        }
    }

    // ---------- small helpers ----------

    private static String extractCN(X500Principal p) {
        try {
            String dn = p.getName(); // RFC 2253
            // RFC 2253 puts the most specific RDN first, and the first CN= component found wins,
            // unescaped.
            String cn = X500NameUtils.extractCN(dn);
            // When there is no CN component, the whole DN is returned, so the caller still has
            // something to show.
            return cn != null ? cn : dn;
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        final char[] HEX = "0123456789ABCDEF".toCharArray();
        char[] out = new char[bytes.length * 2];
        int j = 0;
        for (byte b : bytes) {
            // Java bytes are signed, so the mask maps them to 0..255. For example, (byte)0xAB is
            // -85, masks to 171, and yields 'A','B'.
            int v = b & 0xFF;
            out[j++] = HEX[v >>> 4];
            out[j++] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
