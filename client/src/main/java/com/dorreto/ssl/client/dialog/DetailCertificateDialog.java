/*
 * Builds a fixed grid of read-only text fields, one per certificate attribute, kept in a map by
 * key so set can write through it. setCertificate decodes the certificate from the store data,
 * fills every field, and positions the dialog; the caller then makes it visible. Closing only
 * hides it, so the same instance can be filled again.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.certificate.CertificateManagerPanel;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.DateUtils;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Read-only details of one certificate of a keystore or truststore. One instance is shared by the
 * Certificate Manager panels, which fill it with setCertificate and then show it.
 */
public class DetailCertificateDialog extends MirthDialog {

    /**
     * Used only as the anchor for setLocationRelativeTo.
     */
    private final CertificateManagerPanel managerPanel;
    /**
     * Keys come from the rows array; set needs one of those keys to find its field.
     */
    private final Map<String, JTextField> fields = new LinkedHashMap<>();

    public DetailCertificateDialog(CertificateManagerPanel managerPanel) {
        super(PlatformUI.MIRTH_FRAME, true);
        this.managerPanel = managerPanel;

        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());
        setLayout(new MigLayout("insets 12, novisualpadding, fill", "[right][grow,fill]"));
        // Each pair is a field key, also used as the component name, followed by its label.
        String[][] rows = { { "alias", "Alias:" }, { "subject", "Subject:" }, { "issuer", "Issuer:" },
                { "serialNumber", "Serial Number:" }, { "validFrom", "Valid From:" }, { "validTo", "Valid To:" },
                { "sans", "Subject Alternative Names:" }, { "keyAlgorithm", "Key Algorithm:" },
                { "signatureAlgorithm", "Signature Algorithm:" }, { "fingerprint", "SHA-256 Fingerprint:" } };
        for (String[] row : rows) {
            JTextField field = new JTextField();
            field.setName(row[0]);
            field.setEditable(false);
            fields.put(row[0], field);
            add(new JLabel(row[1]));
            // The fixed width keeps long DNs from widening the dialog; the text scrolls inside the
            // field instead.
            add(field, "w 460!, wrap");
        }
        JButton closeButton = new JButton("Close");
        closeButton.setName("closeButton");
        closeButton.addActionListener(e -> setVisible(false));
        add(new JSeparator(), "sx, growx, wrap");
        add(closeButton, "sx, right");

        // Hides rather than disposes, so the shared instance survives being closed.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setTitle("Certificate Details");
        pack();
    }

    /**
     * Fills the dialog from the entry stored under alias, decoded locally from the store's data.
     */
    public void setCertificate(KeyStoreInfo keyStoreInfo, String alias) throws Exception {
        X509Certificate cert = KeyStoreUtil.getCertificate(keyStoreInfo, alias);
        if (cert == null) {
            throw new IllegalArgumentException("Certificate not found with alias: " + alias);
        }
        // Null is handled below as an empty field.
        String[] sans = X509CertUtil.getSubjectAlternativeNames(cert);
        PublicKey key = cert.getPublicKey();

        set("alias", alias);
        set("subject", cert.getSubjectX500Principal().getName());
        set("issuer", cert.getIssuerX500Principal().getName());
        set("serialNumber", cert.getSerialNumber().toString(16).toUpperCase());
        set("validFrom", DateUtils.simpleFormatDate(cert.getNotBefore()));
        set("validTo", DateUtils.simpleFormatDate(cert.getNotAfter()));
        set("sans", sans != null ? String.join(", ", sans) : "");
        set("keyAlgorithm", key.getAlgorithm()
                + (key instanceof RSAPublicKey rsa ? " (" + rsa.getModulus().bitLength() + " bits)" : ""));
        set("signatureAlgorithm", cert.getSigAlgName());
        set("fingerprint", SpkiPinUtil.bytesToHexString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        // Repositioned on every fill, relative to the manager panel.
        setLocationRelativeTo(managerPanel);
    }

    private void set(String name, String value) {
        JTextField field = fields.get(name);
        field.setText(value);
        // Moves the caret to the start so long values show their beginning rather than their end.
        field.setCaretPosition(0);
    }
}
