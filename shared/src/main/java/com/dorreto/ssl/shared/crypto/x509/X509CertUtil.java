package com.dorreto.ssl.shared.crypto.x509;

import com.dorreto.ssl.shared.utilities.pem.PemInfo;
import com.dorreto.ssl.shared.utilities.pem.PemUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/**
 * X.509 certificate helpers built on BouncyCastle.
 */
public class X509CertUtil {

    /** A BouncyCastle provider instance; it is not registered with java.security.Security. */
    public static final Provider BC = new BouncyCastleProvider();

    private X509CertUtil() {
    }

    /**
     * Builds an end-entity certificate for the pair's public key, signed with its private key under
     * the given issuer DN. A null validDate means now. Each SAN that is an IPv4/IPv6 literal becomes
     * an IP address entry, any other non-blank value a DNS name.
     */
    public static X509Certificate generateCertX509(KeyPair keyPair, String subject, String issuer, Date validDate,
            Date expiredDate, String[] sans, String signatureAlgorithm) throws GeneralSecurityException, IOException, OperatorCreationException {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
                new BigInteger(64, new SecureRandom()), validDate != null ? validDate : new Date(), expiredDate,
                new X500Principal(subject), keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        List<GeneralName> names = new ArrayList<>();
        for (String san : sans != null ? sans : new String[0]) {
            if (san != null && !san.isBlank()) {
                String value = san.trim();
                names.add(new GeneralName(IPAddress.isValid(value) ? GeneralName.iPAddress : GeneralName.dNSName, value));
            }
        }
        if (!names.isEmpty()) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(keyPair.getPrivate())));
    }

    /**
     * Puts the leaf first and then follows the issuer links; certificates outside the path keep their
     * order at the end.
     */
    public static X509Certificate[] orderX509CertChain(X509Certificate[] certs) {
        if (certs == null || certs.length < 2) {
            return certs;
        }
        List<X509Certificate> rest = new ArrayList<>(Arrays.asList(certs));
        // The leaf is the certificate that issued none of the others.
        X509Certificate current = rest.stream()
                .filter(c -> rest.stream().noneMatch(o -> o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal())))
                .findFirst().orElse(certs[0]);
        List<X509Certificate> ordered = new ArrayList<>();
        while (current != null) {
            ordered.add(current);
            rest.remove(current);
            X509Certificate child = current;
            current = rest.stream().filter(o -> o.getSubjectX500Principal().equals(child.getIssuerX500Principal()))
                    .findFirst().orElse(null);
        }
        ordered.addAll(rest);
        return ordered.toArray(new X509Certificate[0]);
    }

    /**
     * Reads DER or PEM (one or more CERTIFICATE blocks, text around them is skipped).
     */
    public static X509Certificate[] loadCertificates(byte[] data) throws CryptoException {
        try {
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(data));
            X509Certificate[] result = convertCertificates(certs.toArray(new Certificate[0]));
            if (result.length == 0) {
                throw new CryptoException("No X.509 certificate found");
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not read certificates: " + e.getMessage(), e);
        }
    }

    /**
     * Null gives an empty array; entries that are not X.509 are dropped.
     */
    public static X509Certificate[] convertCertificates(Certificate[] certs) {
        if (certs == null) {
            return new X509Certificate[0];
        }
        return Arrays.stream(certs).map(X509CertUtil::convertCertificate).filter(Objects::nonNull).toArray(X509Certificate[]::new);
    }

    /**
     * Null for null or a certificate that is not X.509.
     */
    public static X509Certificate convertCertificate(Certificate cert) {
        return cert instanceof X509Certificate x509 ? x509 : null;
    }

    /**
     * One "CERTIFICATE" PEM block ending with a newline.
     */
    public static String getCertEncodedX509Pem(X509Certificate cert) throws CertificateEncodingException {
        return PemUtil.encode(new PemInfo("CERTIFICATE", null, cert.getEncoded()));
    }

    /**
     * The values of the SAN entries that are strings (DNS, IP, e-mail, URI); empty when there are none.
     */
    public static String[] getSubjectAlternativeNames(X509Certificate cert) throws CertificateParsingException {
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        if (names == null) {
            return new String[0];
        }
        return names.stream().map(n -> n.get(1)).filter(String.class::isInstance).toArray(String[]::new);
    }

    /**
     * The subject's CN value, or null when it has none.
     */
    public static String getShortName(X509Certificate cert) {
        return X500NameUtils.extractCN(cert.getSubjectX500Principal().getName());
    }
}
