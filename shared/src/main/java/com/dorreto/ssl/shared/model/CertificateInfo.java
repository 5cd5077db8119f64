/*
 * Carries one certificate entry as plain strings and dates. It is built field by field (the
 * no-argument form for setters or JSON binding, or the ten-argument form) or straight from an
 * X509Certificate. The certificate constructor reads the subject and issuer DNs, validity dates,
 * key algorithm, computed key size, signature algorithm and string SANs. It keeps the caller's
 * password unchanged.
 */
package com.dorreto.ssl.shared.model;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/**
 * One keystore or truststore entry: either a request to generate a certificate, or the details
 * read from an existing certificate. The password is the entry's key password ("" for trusted
 * entries).
 */
public class CertificateInfo {

    private String alias;
    private String subject;
    private String issuer;
    private Date validDate;
    private Date expiredDate;
    private String keyAlgorithm;
    /**
     * Held as a String. The certificate constructor stores a bit count such as "2048", or "0" for
     * a key type keySizeOf does not recognise.
     */
    private String keySize;
    private String signatureAlgorithm;
    private String password;
    /**
     * Stored and returned as the same array reference, so element changes made by a caller show
     * through in both directions.
     */
    private String[] sans;

    public CertificateInfo() {
    }

    public CertificateInfo(String alias, String subject, String issuer, Date validDate, Date expiredDate, String keyAlgorithm,
            String keySize, String signatureAlgorithm, String password, String[] sans) {
        this.alias = alias;
        this.subject = subject;
        this.issuer = issuer;
        this.validDate = validDate;
        this.expiredDate = expiredDate;
        this.keyAlgorithm = keyAlgorithm;
        this.keySize = keySize;
        this.signatureAlgorithm = signatureAlgorithm;
        this.password = password;
        this.sans = sans;
    }

    /**
     * Subject and issuer use X500Principal.toString rather than getName, so the DN text follows
     * that method's formatting. X509CertUtil.getSubjectAlternativeNames keeps only the
     * string-valued SAN entries.
     */
    public CertificateInfo(X509Certificate certificate, String alias, String password) throws CertificateParsingException {
        this(alias, certificate.getSubjectX500Principal().toString(), certificate.getIssuerX500Principal().toString(),
                certificate.getNotBefore(), certificate.getNotAfter(), certificate.getPublicKey().getAlgorithm(),
                String.valueOf(keySizeOf(certificate.getPublicKey())), certificate.getSigAlgName(), password,
                X509CertUtil.getSubjectAlternativeNames(certificate));
    }

    /**
     * Computes the bit size by key type. RSA uses the modulus length (a 2048-bit key gives 2048),
     * EC uses the curve's field size (a P-256 key gives 256), and DSA uses the length of prime p.
     */
    private static int keySizeOf(PublicKey key) {
        if (key instanceof RSAPublicKey rsa) {
            return rsa.getModulus().bitLength();
        }
        if (key instanceof ECPublicKey ec) {
            return ec.getParams().getCurve().getField().getFieldSize();
        }
        if (key instanceof DSAPublicKey dsa) {
            return dsa.getParams().getP().bitLength();
        }
        // Any other key type yields 0 instead of an error, so construction never fails on key
        // size.
        return 0;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Date getValidDate() {
        return validDate;
    }

    public void setValidDate(Date validDate) {
        this.validDate = validDate;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public String getKeySize() {
        return keySize;
    }

    public void setKeySize(String keySize) {
        this.keySize = keySize;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String[] getSans() {
        return sans;
    }

    public void setSans(String[] sans) {
        this.sans = sans;
    }
}
