package com.dorreto.ssl.client.certificate;

import com.dorreto.ssl.client.dialog.DetailCertificateDialog;
import com.dorreto.ssl.client.dialog.ImportTrustedCertificateDialog;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.mirth.connect.client.ui.PlatformUI;

import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/**
 * The truststores and their certificates, with import, delete and details.
 */
public class TrustedCertificatePanel extends AbstractStorePanel {

    public TrustedCertificatePanel(DetailCertificateDialog detailCertificateDialog) {
        super(detailCertificateDialog, true);
        addButton("Import", "importButton", STORE, this::importTrustedCertificates);
        addSharedCertificateButtons();
    }

    /**
     * Imports the certificates the import dialog collects into the selected truststore, asking an
     * alias for each (the CN by default). A cancelled alias skips that certificate.
     */
    private void importTrustedCertificates() {
        String uid = getSelectedStore().getUid();
        X509Certificate[] certificates = new ImportTrustedCertificateDialog(PlatformUI.MIRTH_FRAME).getCertificates();
        if (certificates == null) return;
        for (X509Certificate certificate : certificates) {
            String subject = certificate.getSubjectX500Principal().getName();
            String alias = JOptionPane.showInputDialog(this, "Alias for " + subject + ":",
                    Objects.toString(cn(subject), "").toLowerCase());
            if (StringUtils.isBlank(alias)) continue;
            try {
                SSLManagerServiceClient.getInstance().importTrustedCertificate(uid, alias.trim(), certificate);
            } catch (Exception e) {
                PlatformUI.MIRTH_FRAME.alertError(this, "Failed to import " + subject + ". Error: " + e.getMessage());
            }
        }
        reload();
    }
}
