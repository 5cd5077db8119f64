/*
 * Shows the given import items in a sortable, filterable table and imports the chosen one into the
 * destination keystore. The dialog is modal, so the constructor blocks until it is closed. Each
 * keystroke in the search field re-filters rows through the row sorter. On Import, a
 * keystore-sourced item is first unlocked with a prompted password. AliasPasswordDialog then
 * collects and checks an alias and key password, and the service client performs the import. After
 * that the row leaves the table and onReload is queued on the event thread.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.importer.ImportItem;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Modal dialog whose table model, row sorter and buttons are built in initComponents and placed by
 * initLayout.
 */
public class ImportMyCertificateSelectDialog extends MirthDialog {

    /**
     * Never null: a null argument becomes an empty list. The table model copies it, so rows
     * removed after an import leave this list unchanged.
     */
    private final List<ImportItem> items;

    /**
     * The sorter created here replaces the one setAutoCreateRowSorter installs, so filtering and
     * sorting both go through this field.
     */
    private JTable table; private ItemsTableModel model; private TableRowSorter<ItemsTableModel> sorter;
    private JTextField filterField; private JButton importBtn; private JButton cancelBtn;

    private final KeyStoreInfo destinationKeyStore;
    private final Runnable onReload;

    public ImportMyCertificateSelectDialog(Frame parent, List<ImportItem> items,
                                           KeyStoreInfo destinationKeyStore,
                                           Runnable onReload) {
        // The second argument makes the dialog modal, so setVisible(true) at the end of the
        // constructor returns only after the dialog is disposed.
        super(parent, true);
        this.items = items != null ? items : Collections.emptyList();
        this.destinationKeyStore = destinationKeyStore;
        this.onReload = onReload;
        // Must run before initLayout, which adds the filter field, table and buttons created here.
        initComponents(); 
        initLayout();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Select Certificate to Import");
        pack(); 
        setLocationRelativeTo(parent); 
        setVisible(true);
    }

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        filterField = new JTextField();
        filterField.setColumns(32);
        // Insert, remove and attribute changes all call applyFilter, so the table narrows on every
        // keystroke.
        filterField.getDocument().addDocumentListener(new SimpleDoc(() -> applyFilter()));

        model = new ItemsTableModel(items);
        table = new JTable(model);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(true);

        sorter = new TableRowSorter<>(model);
        // Initial order is by expiration date (column 3), then by subject CN (column 1). Rows with
        // equal dates are ordered by subject.
        sorter.setSortKeys(Arrays.asList(
            new RowSorter.SortKey(3, SortOrder.ASCENDING),
            new RowSorter.SortKey(1, SortOrder.ASCENDING)
        ));
        table.setRowSorter(sorter);

        table.setRowHeight(22);
        TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(180); 
        cm.getColumn(1).setPreferredWidth(240); 
        cm.getColumn(2).setPreferredWidth(240);
        cm.getColumn(3).setPreferredWidth(240); 
        // Only the expiration column gets the date renderer; the others use the default string
        // rendering.
        cm.getColumn(3).setCellRenderer(new ExpiryRenderer());

        importBtn = new JButton("Import");
        importBtn.addActionListener(e -> onImportInPlace());

        cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(e -> {
            table.clearSelection();
            dispose();
        });

        // Pressing Enter anywhere in the dialog triggers Import.
        getRootPane().setDefaultButton(importBtn);
    }

    private void initLayout() {
        setLayout(new net.miginfocom.swing.MigLayout(
        		"insets 12, novisualpadding, fill",
                "[grow]",
                "[pref]8[pref]8[grow]8[pref]"
            ));

        JPanel top = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, fillx", "[][grow]", ""));
        top.setBackground(UIConstants.BACKGROUND_COLOR);
        top.add(new JLabel("Search:"));
        top.add(filterField, "growx, wmin 260");
        add(top, "growx, wrap");

        add(new JScrollPane(table), "grow, wrap");

        JPanel bottom = new JPanel(new net.miginfocom.swing.MigLayout("insets 0", "[grow][]",""));
        bottom.setBackground(UIConstants.BACKGROUND_COLOR);
        // Both buttons share the growing first cell via split 2 and are pushed to its right edge.
        bottom.add(importBtn, "right, split 2");
        bottom.add(cancelBtn);
        add(bottom, "growx");
    }
    
    private void onImportInPlace() {
        // This is a view index, which filtering and sorting can make differ from the model index.
        // If a filter hides the first three rows, view row 0 may be model row 3.
        int selected = table.getSelectedRow();
        if (selected < 0) {
        	PlatformUI.MIRTH_FRAME.alertError(this, "Please select a row to import");
            return;
        }
        ImportItem it = model.getAt(table.convertRowIndexToModel(selected));

        try {
            // Only keystore-sourced items that are still locked prompt for a password; other items
            // go straight to the availability check.
            if (it.getSource() == ImportItem.Source.KEYSTORE && !it.isUnlocked()) {
                char[] keyPassword = promptPassword("Enter the key password for ‘" + it.getAlias() + "’ to import");
                // A null result means the prompt was cancelled or closed, so the import ends
                // without a message.
                if (keyPassword == null) return;
                try { it.unlockWith(keyPassword); }
                catch (Exception ex) {
                	PlatformUI.MIRTH_FRAME.alertError(this, "Cannot unlock private key. Error: " + ex.getMessage());
                    return;
                } finally { zeroize(keyPassword); }
            }

            // Guards every path: an item that could not be unlocked, or has no private key, stops
            // here with an error.
            if (!it.isUnlocked() || it.getPrivateKeyOrNull() == null) {
            	PlatformUI.MIRTH_FRAME.alertError(this, "Private key is not available for import.");
                return;
            }

            // Lowercase aliases are required, and the predicate rejects aliases already present in
            // the destination keystore. The dialog is modal, so this line returns only after OK or
            // Cancel.
            var dlg = new AliasPasswordDialog(this, it.getAlias(), true, destinationKeyStore::isExistedCertificate);
            if (!dlg.isAccepted()) return;
            String alias = dlg.getAlias().trim(); 
            char[] pwd = dlg.getKeyPassword();

            try {
            	// The alias, private key, chain and key password are sent for the keystore
            	// identified by the destination's uid. If this throws, the key is not released,
            	// the row stays, and the outer catch reports the message.
            	SSLManagerServiceClient.getInstance().importCertificate(destinationKeyStore.getUid(), alias, it.getPrivateKeyOrNull(), it.getChain(), new String(pwd));
            	it.releasePrivateKey();
            	// Removal fires a rows-deleted event, so the table drops the imported row while
            	// the dialog stays open for further imports.
            	model.removeAt(table.convertRowIndexToModel(selected));
                // Deferred so the reload runs after the current button event has finished.
                SwingUtilities.invokeLater(onReload);
            } finally { zeroize(pwd); }

        } catch (Exception ex) {
        	PlatformUI.MIRTH_FRAME.alertError(this, "Import failed: " + ex.getMessage());
        }
    }

    private void applyFilter() {
        // Matching is case-insensitive on the trimmed text. Blank input clears the filter so every
        // row shows.
        final String text = Optional.ofNullable(filterField.getText()).orElse("").trim().toLowerCase();
        if (text.isEmpty()) { sorter.setRowFilter(null); return; }
        
        sorter.setRowFilter(new RowFilter<ItemsTableModel, Integer>() {
            @Override public boolean include(Entry<? extends ItemsTableModel, ? extends Integer> entry) {
                // For a TableRowSorter the entry identifier is the model row index, so it maps
                // directly into the model.
                ImportItem it = model.getAt(entry.getIdentifier());
                // Substring match on alias, subject or issuer; for example "web" keeps a row whose
                // alias is "MyWebCert".
                return it.getAlias().toLowerCase().contains(text)
                        || it.getSubject().toLowerCase().contains(text)
                        || it.getIssuer().toLowerCase().contains(text);
            }
        });
    }

    /**
     * Returns null on Cancel or close. OK with an empty field returns an empty array, which is
     * passed on to unlockWith.
     */
    private char[] promptPassword(String title) {
        JPasswordField pf = new JPasswordField(22);
        JLabel hint = new JLabel("Leave blank if no password is required");
        JPanel panel = new JPanel(new BorderLayout(5,5)); panel.add(hint, BorderLayout.NORTH); panel.add(pf, BorderLayout.CENTER);
        int ok = JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return ok == JOptionPane.OK_OPTION ? pf.getPassword() : null;
    }

    /**
     * Overwrites the array with NUL characters; a null array is ignored.
     */
    private static void zeroize(char[] cs) { if (cs != null) Arrays.fill(cs, '\0'); }

    /**
     * Holds its own ArrayList copy, whose indexes are the model row indexes used by getAt and
     * removeAt.
     */
    private static final class ItemsTableModel extends AbstractTableModel {
        private final String[] COLS = {"Alias", "Subject CN", "Issuer CN", "Expiration Date"};
        /**
         * Declaring Date for the expiration column lets the sorter compare those values as dates
         * rather than by their text.
         */
        private final Class<?>[] TYPES = {String.class, String.class, String.class, Date.class};
        private final List<ImportItem> rows;

        ItemsTableModel(List<ImportItem> items) { this.rows = new ArrayList<>(items); }
        ImportItem getAt(int modelRow) { return rows.get(modelRow); }

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return COLS.length; }
        @Override public String getColumnName(int c) { return COLS[c]; }
        @Override public Class<?> getColumnClass(int c) { return TYPES[c]; }
        @Override public boolean isCellEditable(int r, int c) { return false; }

        @Override public Object getValueAt(int r, int c) {
            ImportItem it = rows.get(r);
            switch (c) {
                case 0: return it.getAlias();
                case 1: return it.getSubject();
                case 2: return it.getIssuer();
                case 3: return it.getNotAfter();
                default: return null;
            }
        }
        
        public void removeAt(int modelRow) {
            // Out-of-range indexes are ignored rather than throwing.
            if (modelRow < 0 || modelRow >= rows.size()) return;
            rows.remove(modelRow);
            fireTableRowsDeleted(modelRow, modelRow);
        }
    }

    /**
     * One renderer instance draws every expiration cell. Dates already in the past are drawn in
     * the invalid colour.
     */
    private static final class ExpiryRenderer extends DefaultTableCellRenderer {
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        @Override protected void setValue(Object value) {
            // Non-Date values, such as null, fall back to the default rendering.
            if (value instanceof Date d) {
                setText(sdf.format(d));
                if (d.before(new Date())) setForeground(UIConstants.INVALID_COLOR);
            } else super.setValue(value);
        }
    }

    /**
     * Sends all three document-change events to the same callback.
     */
    private static final class SimpleDoc implements javax.swing.event.DocumentListener {
        private final Runnable r; SimpleDoc(Runnable r){ this.r=r; }
        public void insertUpdate(javax.swing.event.DocumentEvent e){ r.run(); }
        public void removeUpdate(javax.swing.event.DocumentEvent e){ r.run(); }
        public void changedUpdate(javax.swing.event.DocumentEvent e){ r.run(); }
    }

    /**
     * Modal alias and password form; callers read the results through the getters once the
     * constructor returns.
     */
    private static final class AliasPasswordDialog extends JDialog {
        private final JTextField aliasField = new JTextField(32);
        private final JPasswordField pwdField = new JPasswordField(22);
        private final JPasswordField confirmField = new JPasswordField(22);
        private final boolean requireLowercase;
        private final java.util.function.Predicate<String> aliasExists;
        private boolean accepted = false; private String aliasResult; private char[] passwordResult;

        /**
         * A null aliasExists skips the duplicate check; requireLowercase turns on the lowercase
         * rule.
         */
        AliasPasswordDialog(Window parent, String defaultAlias, boolean requireLowercase, java.util.function.Predicate<String> aliasExists) {
            super(parent, "Alias & Password", Dialog.ModalityType.APPLICATION_MODAL);
            this.requireLowercase = requireLowercase; this.aliasExists = aliasExists;

            setLayout(new net.miginfocom.swing.MigLayout("insets 12, fillx", "[right]8[grow]", "[]8[]8[]8[]"));
            aliasField.setText(defaultAlias != null ? defaultAlias : "");
            add(new JLabel("Alias:")); add(aliasField, "growx, wrap");
            add(new JLabel("Key Password:")); add(pwdField, "growx, wrap");
            add(new JLabel("Confirm Password:")); add(confirmField, "growx, wrap");

            JButton ok = new JButton("OK"); ok.addActionListener(e -> onOK());
            JButton cancel = new JButton("Cancel"); cancel.addActionListener(e -> onCancel());
            JPanel buttons = new JPanel(new net.miginfocom.swing.MigLayout("insets 0", "[right][pref]")); buttons.add(ok, "sg buttons"); buttons.add(cancel, "sg buttons");
            add(buttons, "span, right, wrap");

            pack(); setLocationRelativeTo(parent); setVisible(true);
        }

        /**
         * Checks run in order: non-empty alias, lowercase, not already used, non-empty password,
         * matching confirmation. Each failure shows an error and keeps the dialog open, so
         * "MyCert" is rejected before the passwords are looked at.
         */
        private void onOK() {
            String alias = sanitize(aliasField.getText());
            if (alias.isEmpty()) { JOptionPane.showMessageDialog(this, "Alias is required.", "Invalid Alias", JOptionPane.ERROR_MESSAGE); return; }
            if (requireLowercase && !alias.equals(alias.toLowerCase())) {
                JOptionPane.showMessageDialog(this, "Alias must be in lowercase.", "Invalid Alias", JOptionPane.ERROR_MESSAGE); return;
            }
            if (aliasExists != null && aliasExists.test(alias)) {
                JOptionPane.showMessageDialog(this, "Alias \"" + alias + "\" already exists. Choose a different alias.", "Duplicate Alias", JOptionPane.ERROR_MESSAGE); return;
            }
            char[] password = pwdField.getPassword(); char[] confirmation = confirmField.getPassword();
            if (password == null || password.length == 0) { JOptionPane.showMessageDialog(this, "Key password is required.", "Missing Password", JOptionPane.ERROR_MESSAGE); return; }
            if (!Arrays.equals(password, confirmation)) { JOptionPane.showMessageDialog(this, "Passwords do not match.", "Mismatch", JOptionPane.ERROR_MESSAGE); return; }

            // The result is a copy handed to the caller, which zeroizes it after the import call.
            this.aliasResult = alias; this.passwordResult = password.clone(); Arrays.fill(confirmation, '\0'); this.accepted = true; dispose();
        }

        /**
         * Leaves aliasResult and passwordResult null. Closing the window without a button also
         * leaves accepted at its initial false.
         */
        private void onCancel() { this.accepted = false; Arrays.fill(pwdField.getPassword(), '\0'); Arrays.fill(confirmField.getPassword(), '\0'); dispose(); }
        private static String sanitize(String s) { return s == null ? "" : s.trim(); }
        boolean isAccepted() { return accepted; }
        String getAlias() { return aliasResult; }
        char[] getKeyPassword() { return passwordResult; }
    }
}
