/*
 * Shared base for the Certificate Manager tab tests. Its @BeforeAll loads the licensed client and
 * takes the server's SSLManagerService instance. It builds one CertificateManagerPanel the first
 * time only, and keeps that panel, its MyCertificatePanel and its TrustedCertificatePanel in
 * static fields that every subclass reuses. closeWindows runs after each test so windows left open
 * by one test do not carry into the next. The select, aliases and stores helpers read and drive a
 * store panel through its components named storeComboBox and certificateTable.
 */
package com.dorreto.ssl.client.certificate;

import static com.dorreto.ssl.client.ClientBehindLicence.closeWindows;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.named;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;

import com.dorreto.ssl.client.ClientBehindLicence;
import com.dorreto.ssl.server.service.SSLManagerService;

import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;

/** The Certificate Manager tab as CertificateManagerPlugin creates it, behind the licence, on the in-process server. */
@Timeout(90)
abstract class OnManagerPanel {
    static CertificateManagerPanel panel;
    static MyCertificatePanel mine;
    static TrustedCertificatePanel trusted;
    static SSLManagerService service;

    @BeforeAll
    static void createPanel() throws Exception {
        ClientBehindLicence.load();
        service = SSLManagerService.getInstance();
        // The fields are static on this base class, so a panel built for one subclass is still set
        // when the next subclass runs in the same JVM, and this check stops a second build.
        if (panel == null) {
            onEdt(() -> {
                panel = new CertificateManagerPanel("Certificate Manager", new CertificateManagerPlugin("SSL Settings"));
                mine = find(panel, MyCertificatePanel.class, p -> true);
                trusted = panel.getTrustedCertificatePanel();
            });
        }
    }

    @AfterEach
    void closeAll() throws Exception {
        closeWindows();
    }

    /** Reloads the panel from the server, then selects the store and the certificate (when given) as the user does. */
    static void select(AbstractStorePanel storePanel, String uid, String alias) throws Exception {
        onEdt(() -> {
            storePanel.reload();
            named(storePanel, JComboBox.class, "storeComboBox").setSelectedItem(uid);
            // indexOf gives -1 when no row holds the alias, so callers pass null to choose only
            // the store and leave the table without a selection.
            int row = aliases(storePanel).indexOf(alias);
            if (row >= 0) {
                named(storePanel, JTable.class, "certificateTable").setRowSelectionInterval(row, row);
            }
        });
    }

    /** The aliases the certificate table shows, in view order. */
    static List<Object> aliases(AbstractStorePanel storePanel) {
        JTable table = named(storePanel, JTable.class, "certificateTable");
        return IntStream.range(0, table.getRowCount()).mapToObj(i -> table.getValueAt(i, 0)).toList();
    }

    static List<?> stores(AbstractStorePanel storePanel) {
        JComboBox<?> combo = named(storePanel, JComboBox.class, "storeComboBox");
        return IntStream.range(0, combo.getItemCount()).mapToObj(combo::getItemAt).toList();
    }
}
