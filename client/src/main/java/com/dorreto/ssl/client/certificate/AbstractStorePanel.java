/*
 * Builds a two-level browser: a combo of store ids taken from the current
 * CertificateManagerProperties, and a table of the selected store's certificates, with buttons
 * whose enabled state follows the selection. setProperties refills the combo, the combo's listener
 * runs refreshTable, and refreshTable ends in updateButtons; a table selection change also runs
 * updateButtons. Subclass constructors add their own certificate buttons through the
 * package-private addButton, then call addSharedCertificateButtons, so the shared buttons come
 * last. Every action that changes the server ends with reload, which fetches fresh properties and
 * goes through the same refill path.
 */
package com.dorreto.ssl.client.certificate;

import com.dorreto.ssl.client.dialog.DetailCertificateDialog;
import com.dorreto.ssl.client.dialog.KeyStoreDialog;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.shared.crypto.x509.X500NameUtils;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.DateUtils;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.ui.PlatformUI;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Lists the stores of one kind (keystores or truststores) in a combo and the certificates of the
 * selected store in a table, with the store and certificate actions both kinds share.
 */
abstract class AbstractStorePanel extends JPanel {

    /** An action that may fail; the failure is shown as an error. */
    interface Action {
        /**
         * Declared to throw Exception so button lambdas can call service methods directly; the
         * listener built in addButton catches the failure and alerts with the button text.
         */
        void run() throws Exception;
    }

    /** What a button needs to be enabled. */
    static final int ALWAYS = 0, STORE = 1, CERTIFICATE = 2;

    /**
     * One dialog instance reused on every Details click; showDetails fills it before showing it.
     */
    private final DetailCertificateDialog detailCertificateDialog;
    /**
     * Chooses the label texts, which properties map getStoreMap reads, and which service delete
     * methods run.
     */
    private final boolean truststore;
    /**
     * Items are store ids, the keys of the store map, so getSelectedStore can look the selection
     * up directly.
     */
    private final JComboBox<String> storeComboBox = new JComboBox<>();
    /**
     * Column 0 must stay the alias, because getSelectedAlias reads it back from there.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] { "Alias", "Subject", "Issuer", "Expires" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable certificateTable = new JTable(tableModel);
    private final JPanel storeButtons = new JPanel(new MigLayout("insets 0"));
    private final JPanel certificateButtons = new JPanel(new MigLayout("insets 0"));
    /**
     * Maps each button to ALWAYS, STORE or CERTIFICATE; updateButtons walks every entry on each
     * selection or content change.
     */
    private final Map<JButton, Integer> requirements = new LinkedHashMap<>();
    /**
     * Null until the first setProperties; getStoreMap treats null as no stores.
     */
    private CertificateManagerProperties properties;

    AbstractStorePanel(DetailCertificateDialog detailCertificateDialog, boolean truststore) {
        this.detailCertificateDialog = detailCertificateDialog;
        this.truststore = truststore;

        storeComboBox.setName("storeComboBox");
        // Runs on any selection change, including those made while setProperties refills the
        // combo; refreshTable rebuilds from scratch, so repeated runs do no harm.
        storeComboBox.addActionListener(e -> refreshTable());
        certificateTable.setName("certificateTable");
        certificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With sorting on, view rows can differ from model rows, which is why getSelectedAlias
        // converts the index.
        certificateTable.setAutoCreateRowSorter(true);
        certificateTable.getSelectionModel().addListSelectionListener(e -> updateButtons());
        storeButtons.setOpaque(false);
        certificateButtons.setOpaque(false);

        // Three columns (label, growing combo, store buttons); the table row spans all columns and
        // takes the extra height.
        setLayout(new MigLayout("insets 8, novisualpadding, hidemode 3, fill", "[][grow,fill][]", "[][grow][]"));
        add(new JLabel(truststore ? "Trusted Store:" : "Key Store:"));
        add(storeComboBox, "w 200::");
        add(storeButtons, "wrap");
        add(new JScrollPane(certificateTable), "sx, grow, h 120::, wrap");
        add(certificateButtons, "sx, right");

        // Store buttons go in before any certificate button: Add is always enabled, Delete needs a
        // selected store.
        addButton(storeButtons, truststore ? "Add Trusted Store" : "Add Key Store", "addStoreButton", ALWAYS, this::addStore);
        addButton(storeButtons, truststore ? "Delete Trusted Store" : "Delete Key Store", "deleteStoreButton", STORE, this::deleteStore);
    }

    /** Adds a certificate action button; see the other addButton. */
    void addButton(String text, String name, int requirement, Action action) {
        addButton(certificateButtons, text, name, requirement, action);
    }

    /** Adds the certificate actions that both kinds share, after the subclass's own. */
    void addSharedCertificateButtons() {
        addButton("Delete Certificate", "deleteCertificateButton", CERTIFICATE, this::deleteCertificate);
        addButton("Details", "detailsButton", CERTIFICATE, this::showDetails);
    }

    /**
     * Adds a button that runs the action and shows its failure as an error. The button is enabled
     * only while its requirement (a selected store or certificate) is met.
     */
    private void addButton(JPanel row, String text, String name, int requirement, Action action) {
        JButton button = new JButton(text);
        button.setName(name);
        button.addActionListener(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                PlatformUI.MIRTH_FRAME.alertError(this, text + " failed. Error: " + ex.getMessage());
            }
        });
        // Registered before updateButtons so the new button gets its enabled state at once.
        requirements.put(button, requirement);
        row.add(button);
        updateButtons();
    }

    public void setProperties(CertificateManagerProperties properties) {
        this.properties = properties;
        // Remembers the selected id so a refill keeps the same store; if that id is gone,
        // setSelectedItem leaves the first id selected.
        Object selected = storeComboBox.getSelectedItem();
        storeComboBox.removeAllItems();
        // Adding to the emptied combo selects the first id, so some store is selected whenever the
        // map is non-empty.
        getStoreMap().keySet().forEach(storeComboBox::addItem);
        if (selected != null) storeComboBox.setSelectedItem(selected);
        // Also called directly, which covers a refill where no combo event fires, for example when
        // the map is empty before and after.
        refreshTable();
    }

    /** Reloads the stores from the server's "SSL Settings" properties. */
    void reload() {
        try {
            // Fetches the plugin properties named "SSL Settings" on the calling thread, which is
            // the event thread for button actions.
            setProperties(new CertificateManagerProperties(PlatformUI.MIRTH_FRAME.mirthClient.getPluginProperties("SSL Settings")));
        } catch (ClientException e) {
            PlatformUI.MIRTH_FRAME.alertError(this, "Failed to reload certificates. Error: " + e.getMessage());
        }
    }

    KeyStoreInfo getSelectedStore() {
        // Null when nothing is selected or properties are unset, since the empty map yields no
        // entry.
        return (KeyStoreInfo) getStoreMap().get(storeComboBox.getSelectedItem());
    }

    String getSelectedAlias() {
        int row = certificateTable.getSelectedRow();
        // The view index is converted to the model index because sorting may reorder rows.
        return row < 0 ? null : (String) tableModel.getValueAt(certificateTable.convertRowIndexToModel(row), 0);
    }

    boolean confirm(String message) {
        return JOptionPane.showConfirmDialog(this, message, "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    static String cn(String dn) {
        // A null dn gives an empty string; otherwise the result is whatever extractCN returns.
        return dn == null ? "" : X500NameUtils.extractCN(dn);
    }

    private Map<String, Object> getStoreMap() {
        if (properties == null) return Collections.emptyMap();
        return truststore ? properties.getTrustedStoreMap() : properties.getKeyStoreMap();
    }

    private void refreshTable() {
        // Clears every row, then rebuilds the model from the selected store's certificate map in
        // its iteration order.
        tableModel.setRowCount(0);
        KeyStoreInfo store = getSelectedStore();
        if (store != null) {
            for (CertificateInfo info : store.getCertificates().values()) {
                // Subject and issuer are reduced to their CN; a missing expiry date shows as an
                // empty cell.
                tableModel.addRow(new Object[] { info.getAlias(), cn(info.getSubject()), cn(info.getIssuer()),
                        info.getExpiredDate() != null ? DateUtils.simpleFormatDate(info.getExpiredDate()) : "" });
            }
        }
        // Clearing the rows drops the selection, so the buttons are recomputed here.
        updateButtons();
    }

    private void updateButtons() {
        boolean store = getSelectedStore() != null;
        // A certificate counts as selected only while a store is selected too.
        boolean certificate = store && getSelectedAlias() != null;
        // ALWAYS buttons stay enabled, STORE buttons follow the store, and the rest follow the
        // certificate; for example, with a store selected and no row selected, Delete Key Store is
        // enabled and Delete Certificate is not.
        requirements.forEach((b, r) -> b.setEnabled(r == ALWAYS || (r == STORE ? store : certificate)));
    }

    private void addStore() {
        // A null result means nothing was saved, and the view is left unchanged.
        KeyStoreInfo saved = new KeyStoreDialog(PlatformUI.MIRTH_FRAME, getStoreMap(), truststore).getKeyStoreSaved();
        if (saved != null) {
            reload();
            // Selected after reload, so the combo already holds the new uid; selecting it earlier
            // would have no effect.
            storeComboBox.setSelectedItem(saved.getUid());
        }
    }

    private void deleteStore() throws Exception {
        // The STORE requirement keeps this button disabled without a selected store, so
        // getSelectedStore is non-null here.
        String uid = getSelectedStore().getUid();
        if (!confirm("Delete " + uid + " and all of its certificates?")) return;
        if (truststore) {
            SSLManagerServiceClient.getInstance().deleteTruststore(uid);
        } else {
            SSLManagerServiceClient.getInstance().deleteKeystore(uid);
        }
        // Reached only after the service call succeeds; a thrown exception skips the reload and
        // goes to the button's alert.
        reload();
    }

    private void deleteCertificate() throws Exception {
        // The CERTIFICATE requirement ensures both the store and the alias are selected here.
        String uid = getSelectedStore().getUid();
        String alias = getSelectedAlias();
        if (!confirm("Delete certificate " + alias + " from " + uid + "?")) return;
        if (truststore) {
            SSLManagerServiceClient.getInstance().deleteTrustedCertificate(uid, alias);
        } else {
            SSLManagerServiceClient.getInstance().deleteCertificate(uid, alias);
        }
        reload();
    }

    private void showDetails() throws Exception {
        // setCertificate throws for an alias it cannot find; in that case the dialog is not shown
        // and the error reaches the button's alert.
        detailCertificateDialog.setCertificate(getSelectedStore(), getSelectedAlias());
        detailCertificateDialog.setVisible(true);
    }
}
