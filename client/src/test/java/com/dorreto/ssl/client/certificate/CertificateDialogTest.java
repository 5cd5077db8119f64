package com.dorreto.ssl.client.certificate;

import static com.dorreto.ssl.client.ClientBehindLicence.click;
import static com.dorreto.ssl.client.ClientBehindLicence.clickLater;
import static com.dorreto.ssl.client.ClientBehindLicence.closeAlert;
import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.labelled;
import static com.dorreto.ssl.client.ClientBehindLicence.later;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static com.dorreto.ssl.client.ClientBehindLicence.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.dialog.CertificateDialog;
import com.dorreto.ssl.client.dialog.DistinguishedNameDialog;
import com.dorreto.ssl.client.table.SanTable;
import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.mirth.connect.client.ui.components.MirthDatePicker;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Add Certificate dialog, its DN editor and its SAN table. */
class CertificateDialogTest extends OnManagerPanel {

    @Test
    void createsACertificateWithSubjectFromTheDnEditorAndTwoSans() throws Exception {
        String uid = service.createKeystore("added", "JKS", "storepass").getUid();
        select(mine, uid, null);
        JDialog dialog = openDialog();
        onEdt(() -> labelled(dialog, "Alias:", JTextField.class).setText("Web"));
        editName(dialog, "Subject:", "web.example", "Example, Inc.");
        editName(dialog, "Issuer:", "Example CA", "Example");
        assertEquals("CN=web.example,O=Example\\, Inc.", labelled(dialog, "Subject:", JTextField.class).getText());
        onEdt(() -> {
            labelled(dialog, "Expiration Date:", MirthDatePicker.class).setText("2031-05-06");
            labelled(dialog, "New Password:", JPasswordField.class).setText("keypass");
            labelled(dialog, "Confirm New Password:", JPasswordField.class).setText("keypass");
        });
        SanTable sans = find(dialog, SanTable.class, t -> true);
        for (String san : new String[] {"web.example", "127.0.0.1"}) {
            click(dialog, "New");
            onEdt(() -> ((JTextField) sans.getEditorComponent()).setText(san));
        }
        clickLater(dialog, "Save");
        waitFor(() -> aliases(mine).equals(List.of("web")));

        X509Certificate certificate = BehindLicence.certificate(service.getKeystoreByUid(uid), "web");
        assertEquals("CN=web.example,O=Example\\, Inc.", certificate.getSubjectX500Principal().getName());
        assertEquals("CN=Example CA,O=Example", certificate.getIssuerX500Principal().getName());
        assertArrayEquals(new String[] {"web.example", "127.0.0.1"}, X509CertUtil.getSubjectAlternativeNames(certificate));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2031-05-06"), certificate.getNotAfter());
    }

    @Test
    void listsEveryMissingFieldATakenAliasAndABlankCommonName() throws Exception {
        String uid = BehindLicence.keystoreWithCertificate("add-rules", "leaf", "keypass", 30).getUid();
        select(mine, uid, "leaf");
        JDialog dialog = openDialog();
        onEdt(() -> labelled(dialog, "Alias:", JTextField.class).setText("leaf"));
        clickLater(dialog, "Save");
        String message = closeAlert();
        for (String expected : new String[] {"The alias 'leaf' is already taken.", "You must enter a subject.",
                "You must enter an issuer.", "You must enter an expiration date.", "You must enter a password."}) {
            assertTrue(message.contains(expected), message);
        }

        JButton wrench = labelled(dialog, "Subject:", JButton.class);
        later(wrench::doClick);
        JDialog name = dialog(null, DistinguishedNameDialog.class);
        clickLater(name, "Save");
        assertEquals("You must enter a common name." + System.lineSeparator(), closeAlert());
        click(name, "Cancel");
        assertEquals("", labelled(dialog, "Subject:", JTextField.class).getText());
        clickLater(dialog, "Cancel");
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, service.getAllCertificates(uid).size());
    }

    @Test
    void failedSaveReportsNoCertificateAdded() throws Exception {
        String uid = service.createKeystore("add-gone", "JKS", "storepass").getUid();
        select(mine, uid, null);
        CertificateDialog dialog = (CertificateDialog) openDialog();
        onEdt(() -> {
            labelled(dialog, "Alias:", JTextField.class).setText("web");
            labelled(dialog, "Subject:", JTextField.class).setText("CN=web");
            labelled(dialog, "Issuer:", JTextField.class).setText("CN=web");
            labelled(dialog, "Expiration Date:", MirthDatePicker.class).setText("2031-05-06");
            labelled(dialog, "New Password:", JPasswordField.class).setText("keypass");
            labelled(dialog, "Confirm New Password:", JPasswordField.class).setText("keypass");
        });
        service.deleteKeystore(uid);
        clickLater(dialog, "Save");
        assertTrue(closeAlert().startsWith("Failed to added certificate"));
        clickLater(dialog, "Cancel");
        waitFor(() -> !dialog.isShowing());
        assertNull(dialog.getCertificateAdded());
    }

    private static JDialog openDialog() throws Exception {
        clickLater(mine, "Add Certificate");
        return dialog(null, CertificateDialog.class);
    }

    /** Fills the name through the wrench button's DN editor. */
    private static void editName(JDialog dialog, String label, String commonName, String organization) throws Exception {
        later(labelled(dialog, label, JButton.class)::doClick);
        JDialog name = dialog(null, DistinguishedNameDialog.class);
        onEdt(() -> {
            labelled(name, "Common Name:", JTextField.class).setText(commonName);
            labelled(name, "Organization Name:", JTextField.class).setText(organization);
        });
        click(name, "Save");
        waitFor(() -> labelled(dialog, label, JTextField.class).getText().startsWith("CN=" + commonName + ",O="));
    }
}
