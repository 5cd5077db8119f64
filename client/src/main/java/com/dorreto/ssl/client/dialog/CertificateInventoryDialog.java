/*
 * Shows a modal, filterable table of certificate expiration snapshots and a detail panel for the
 * selected row. The constructor builds the widgets and layout, then starts an asynchronous load
 * whose results are stored in allSnapshots. Every change to the status filter, type filter or
 * search text runs applyFilters, which rebuilds the filtered list from allSnapshots, pushes it to
 * the table model, refreshes the footer counts and hides the detail panel. Selecting a row fills
 * the detail panel from that row's snapshot. The bottom buttons export the filtered rows to CSV,
 * start a check-all run that is handed loadInventory as its callback, or close the dialog.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.client.table.InventoryTableModel;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for viewing the SSL certificate inventory.
 *
 * <p>Fetches data from {@link SSLManagerServiceClient}.
 *
 * <p>Features:
 * <ul>
 *   <li>Filter by status (All / Valid / Expiring Soon / Expired) and store type</li>
 *   <li>Search across certificate subject, alias, store name, and channel name</li>
 *   <li>Click any row to reveal a channel-usage detail panel at the bottom</li>
 *   <li>Export visible (filtered) rows to CSV</li>
 *   <li>Check All Now — run a check and reload the inventory afterwards</li>
 * </ul>
 */
public class CertificateInventoryDialog extends MirthDialog {

    /**
     * Formats expiration dates for the CSV Expires column as year-month-day, for example
     * 2025-03-07.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Foreground colours used by StatusCellRenderer for unselected status cells.
     */
    private static final Color COLOR_EXPIRED  = new Color(220, 20,  60);
    private static final Color COLOR_EXPIRING = new Color(255, 140, 0);
    private static final Color COLOR_VALID    = new Color(0, 150,  0);

    /**
     * Combo box labels; the filter methods and the status renderer match on these exact strings,
     * so changing a label here changes what they match.
     */
    private static final String STATUS_ALL      = "All";
    private static final String STATUS_VALID    = "Valid";
    private static final String STATUS_EXPIRING = "Expiring Soon";
    private static final String STATUS_EXPIRED  = "Expired";
    private static final String TYPE_ALL        = "All Types";
    private static final String TYPE_KEYSTORE   = "Keystore";
    private static final String TYPE_TRUSTSTORE = "Truststore";

    private final Frame                 parent;
    private final SSLManagerServiceClient  client;

    private JComboBox<String>   statusFilter;
    private JComboBox<String>   typeFilter;
    private JTextField          searchField;
    private JTable              table;
    private InventoryTableModel tableModel;
    private TableRowSorter<InventoryTableModel> sorter;
    private JLabel              footerLabel;

    private JPanel     detailPanel;
    private JLabel     detailSubjectLabel;
    private JLabel     detailIssuerLabel;
    private JLabel     detailSerialLabel;
    private JPanel     detailChannelList;

    /**
     * Starts empty, so any filtering that runs before the first load finishes shows zero rows.
     */
    private List<CertificateExpirationSnapshot> allSnapshots = new ArrayList<>();

    public CertificateInventoryDialog(Frame parent) {
        super(parent, "SSL Certificate Inventory", true);
        this.parent = parent;
        this.client  = SSLManagerServiceClient.getInstance();
        // The widgets must exist before loadInventory runs, because its completion calls
        // applyFilters, which reads the combo boxes, the search field and the table model.
        initComponents();
        initLayout();
        // Returns at once; the data arrives later on the event thread through the SwingWorker.
        loadInventory();
        setSize(1000, 650);
        setLocationRelativeTo(parent);
    }

    // -------------------------------------------------------------------------
    // Initialisation
    // -------------------------------------------------------------------------

    private void initComponents() {
        statusFilter = new JComboBox<>(new String[]{STATUS_ALL, STATUS_VALID, STATUS_EXPIRING, STATUS_EXPIRED});
        typeFilter   = new JComboBox<>(new String[]{TYPE_ALL, TYPE_KEYSTORE, TYPE_TRUSTSTORE});
        // Adding these listeners does not fire them, so no filtering runs until the user changes a
        // selection or the load completes.
        statusFilter.addActionListener(e -> applyFilters());
        typeFilter.addActionListener(e -> applyFilters());

        searchField = new JTextField(20);
        // All three document events re-filter, so each keystroke, paste or deletion in the search
        // box updates the table immediately.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { applyFilters(); }
            @Override public void removeUpdate(DocumentEvent e)  { applyFilters(); }
            @Override public void changedUpdate(DocumentEvent e) { applyFilters(); }
        });

        tableModel = new InventoryTableModel();
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(22);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // With a sorter installed, view row indices can differ from model indices, which is why
        // the selection listener converts them before reading a snapshot.
        sorter = new TableRowSorter<>(tableModel);
        table.setRowSorter(sorter);

        // Column widths
        table.getColumnModel().getColumn(0).setPreferredWidth(200); // Certificate
        table.getColumnModel().getColumn(1).setPreferredWidth(120); // Alias
        table.getColumnModel().getColumn(2).setPreferredWidth(80);  // Type
        table.getColumnModel().getColumn(3).setPreferredWidth(120); // Store
        table.getColumnModel().getColumn(4).setPreferredWidth(90);  // Expires
        table.getColumnModel().getColumn(5).setPreferredWidth(70);  // Days Left
        table.getColumnModel().getColumn(6).setPreferredWidth(90);  // Status
        table.getColumnModel().getColumn(7).setPreferredWidth(60);  // Channels

        // Left-align numeric columns
        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        table.getColumnModel().getColumn(5).setCellRenderer(leftRenderer);
        table.getColumnModel().getColumn(7).setCellRenderer(leftRenderer);

        // Status column colour renderer
        table.getColumnModel().getColumn(6).setCellRenderer(new StatusCellRenderer());

        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while a selection is still changing, so the detail panel
            // is rebuilt once per final selection.
            if (!e.getValueIsAdjusting()) {
                int row = table.getSelectedRow();
                // A row of -1 means the selection was cleared, for example after the model data is
                // replaced, so the detail panel is hidden.
                if (row >= 0) {
                    int modelRow = table.convertRowIndexToModel(row);
                    showDetail(tableModel.getSnapshot(modelRow));
                } else {
                    hideDetail();
                }
            }
        });

        footerLabel = new JLabel(" ");

        // The detail panel starts hidden and is placed between the table and the footer in
        // initLayout, so showing it takes space from the table.
        detailPanel        = new JPanel(new MigLayout("insets 8 12 8 12, fillx", "[grow]", "[]"));
        detailSubjectLabel = new JLabel();
        detailIssuerLabel  = new JLabel();
        detailSerialLabel  = new JLabel();
        detailChannelList  = new JPanel(new MigLayout("insets 0, fillx", "[grow]", "[]"));
        detailChannelList.setOpaque(false);

        detailPanel.setBackground(new Color(245, 245, 245));
        detailPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        detailPanel.setVisible(false);

        detailPanel.add(detailSubjectLabel, "wrap");
        detailPanel.add(detailIssuerLabel,  "wrap");
        detailPanel.add(detailSerialLabel,  "wrap, gapbottom 4");
        detailPanel.add(detailChannelList,  "growx");
    }

    private void initLayout() {
        // The five row constraints match the five components added below, in order; only the
        // second row, the table, grows.
        setLayout(new MigLayout("insets 12, fill", "[grow]", "[][grow][pref][pref][]"));

        // Filter bar
        JPanel filterBar = new JPanel(new MigLayout("insets 0, gap 8",
                "[][pref][pref][pref]push[pref][pref]", "[]"));
        filterBar.setBackground(getBackground());
        filterBar.add(new JLabel("Filter:"), "");
        filterBar.add(statusFilter, "");
        filterBar.add(new JLabel("Type:"), "");
        filterBar.add(typeFilter, "");
        filterBar.add(new JLabel("Search:"), "");
        filterBar.add(searchField, "");
        add(filterBar, "growx, wrap, gapbottom 6");

        // Table
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(tableScroll, "grow, wrap");

        // Detail panel (initially hidden)
        add(detailPanel, "growx, wrap");

        // Footer
        add(footerLabel, "wrap, gapbottom 6");

        // Buttons
        add(buildButtonPanel(), "growx");
    }

    private JPanel buildButtonPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0", "[][]push[]", "[]"));
        p.setBackground(getBackground());

        JButton exportBtn = new JButton("Export CSV");
        exportBtn.addActionListener(e -> exportCsv());
        p.add(exportBtn, "sg lbtn");

        JButton checkNowBtn = new JButton("Check All Now");
        checkNowBtn.addActionListener(e -> performCheckNow());
        p.add(checkNowBtn, "sg lbtn");

        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        p.add(closeBtn, "");
        return p;
    }

    // -------------------------------------------------------------------------
    // Data loading and filtering
    // -------------------------------------------------------------------------

    private void loadInventory() {
        // The id from startWorking must be passed back to stopWorking when the load ends.
        String workingId = parent.startWorking("Loading certificate inventory...");
        new SwingWorker<List<CertificateExpirationSnapshot>, Void>() {
            @Override
            protected List<CertificateExpirationSnapshot> doInBackground() throws Exception {
                // The client returns JSON-serialized snapshots; convert them back to objects.
                return JsonUtils.fromJsonList(client.getAllSnapshots(), CertificateExpirationSnapshot.class);
            }
            @Override
            protected void done() {
                // Called before get() so the busy indicator stops whether the load succeeded or
                // failed.
                parent.stopWorking(workingId);
                try {
                    // get() wraps a failure from doInBackground in an ExecutionException, so the
                    // error message shown below is that wrapper's message.
                    allSnapshots = get();
                    applyFilters();
                } catch (Exception e) {
                    PlatformUI.MIRTH_FRAME.alertError(parent,
                            "Failed to load inventory: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the table from the full list each time, so filters never narrow an already filtered
     * result; all three filters must pass for a row to appear.
     */
    private void applyFilters() {
        String statusSel = (String) statusFilter.getSelectedItem();
        String typeSel   = (String) typeFilter.getSelectedItem();
        // The search text is trimmed and lower-cased once here; matchesSearch relies on receiving
        // it in that form.
        String search    = searchField.getText().trim().toLowerCase();

        List<CertificateExpirationSnapshot> filtered = allSnapshots.stream()
                .filter(s -> matchesStatus(s, statusSel))
                .filter(s -> matchesType(s, typeSel))
                .filter(s -> matchesSearch(s, search))
                .collect(Collectors.toList());

        tableModel.setSnapshots(filtered);
        updateFooter(filtered);
        // Hidden explicitly because the previously selected snapshot may no longer be in the table
        // after filtering.
        hideDetail();
    }

    private boolean matchesStatus(CertificateExpirationSnapshot s, String filter) {
        if (STATUS_ALL.equals(filter)) return true;
        // Each status label maps to one status value; any unrecognised label falls through to
        // default and lets every row pass.
        switch (filter) {
            case STATUS_VALID:    return s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.GOOD;
            case STATUS_EXPIRING: return s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRING;
            case STATUS_EXPIRED:  return s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED;
            default: return true;
        }
    }

    private boolean matchesType(CertificateExpirationSnapshot s, String filter) {
        if (TYPE_ALL.equals(filter)) return true;
        switch (filter) {
            case TYPE_KEYSTORE:   return s.getStoreType() == CertificateExpirationSnapshot.StoreType.KEYSTORE;
            case TYPE_TRUSTSTORE: return s.getStoreType() == CertificateExpirationSnapshot.StoreType.TRUSTSTORE;
            default: return true;
        }
    }

    /**
     * Case-insensitive substring match across the subject, alias, store name and every connector
     * usage's channel name; for example the query "prod" matches a usage whose channel is
     * "Prod-ADT". An empty query matches everything, and null or empty fields are skipped rather
     * than matched.
     */
    private boolean matchesSearch(CertificateExpirationSnapshot s, String q) {
        if (q.isEmpty()) return true;
        if (notEmpty(s.getCertificateSubject()) && s.getCertificateSubject().toLowerCase().contains(q)) return true;
        if (notEmpty(s.getAlias())              && s.getAlias().toLowerCase().contains(q)) return true;
        if (notEmpty(s.getStoreName())          && s.getStoreName().toLowerCase().contains(q)) return true;
        for (CertificateExpirationSnapshot.ConnectorCertUsage u : s.getAffectedConnectorUsages()) {
            if (notEmpty(u.getChannelName()) && u.getChannelName().toLowerCase().contains(q)) return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Detail panel
    // -------------------------------------------------------------------------

    private void showDetail(CertificateExpirationSnapshot s) {
        detailSubjectLabel.setText("Subject: " + nvl(s.getCertificateSubject()));
        detailIssuerLabel.setText("Issuer:  " + nvl(s.getCertificateIssuer()));
        detailSerialLabel.setText("Serial:  " + nvl(s.getCertificateSerialNumber()));

        // Cleared first so labels from the previously selected row do not pile up.
        detailChannelList.removeAll();
        // Usages are de-duplicated by channel id plus metadata id; LinkedHashMap and putIfAbsent
        // keep the first occurrence and the original order. For example, usages (A,0), (A,0) and
        // (A,1) produce two lines.
        Map<String, CertificateExpirationSnapshot.ConnectorCertUsage> seen = new LinkedHashMap<>();
        for (CertificateExpirationSnapshot.ConnectorCertUsage u : s.getAffectedConnectorUsages()) {
            seen.putIfAbsent(u.getChannelId() + "|" + u.getMetaDataId(), u);
        }
        // The header count comes from InventoryTableModel and is computed separately from the
        // de-duplicated list shown below it.
        int uniqueChannels = InventoryTableModel.countUniqueChannels(s);
        if (seen.isEmpty()) {
            detailChannelList.add(new JLabel("No channels"), "wrap");
        } else {
            JLabel hdr = new JLabel("Used by " + uniqueChannels + " channel" + (uniqueChannels == 1 ? "" : "s") + ":");
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            detailChannelList.add(hdr, "wrap, gapbottom 2");

            for (CertificateExpirationSnapshot.ConnectorCertUsage u : seen.values()) {
                // Every line shows the snapshot's own store name and alias; only the channel name
                // and certificate type come from the usage.
                detailChannelList.add(new JLabel("  • " + u.getChannelName() +
                        " (" + certTypeLabel(u.getCertificateType()) + " — " +
                        nvl(s.getStoreName()) + " / " + nvl(s.getAlias()) + ")"), "wrap");
            }
        }

        detailPanel.setVisible(true);
        // Revalidate and repaint are needed because labels were added and removed and the panel's
        // visibility changed; without them the panel can keep its old layout.
        detailPanel.revalidate();
        detailPanel.repaint();
    }

    private void hideDetail() {
        detailPanel.setVisible(false);
    }

    // -------------------------------------------------------------------------
    // Footer
    // -------------------------------------------------------------------------

    private void updateFooter(List<CertificateExpirationSnapshot> filtered) {
        long expiring = filtered.stream()
                .filter(s -> s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRING)
                .count();
        long expired = filtered.stream()
                .filter(s -> s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED)
                .count();
        // Expiring and expired counts cover only the filtered rows, while the total counts all
        // loaded snapshots; for example, 3 rows shown out of 10 with one expiring gives "Showing 3
        // of 10 certificates  |  Expiring Soon: 1  |  Expired: 0".
        footerLabel.setText(
                "Showing " + filtered.size() + " of " + allSnapshots.size() + " certificates" +
                "  |  Expiring Soon: " + expiring +
                "  |  Expired: " + expired);
    }

    // -------------------------------------------------------------------------
    // Button actions
    // -------------------------------------------------------------------------

    private void exportCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("ssl-certificates-inventory.csv"));
        // Cancelling the chooser or closing it returns early and writes nothing.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // Read from the table's visible (filtered) rows, not all snapshots
        List<CertificateExpirationSnapshot> toExport = tableModel.getSnapshots();
        // try-with-resources closes the writer even if building a row throws; the success message
        // is shown only if the loop finishes.
        try (PrintWriter pw = new PrintWriter(new FileWriter(chooser.getSelectedFile()))) {
            pw.println("Certificate,Alias,Type,Store Name,Expires,Days Left,Status,Channels");
            for (CertificateExpirationSnapshot s : toExport) {
                // The date and the two numeric columns are written unescaped because they never
                // contain commas, quotes or newlines; the text columns go through csvEscape.
                pw.println(String.join(",",
                        csvEscape("CN=" + InventoryTableModel.extractCN(s.getCertificateSubject())),
                        csvEscape(nvl(s.getAlias())),
                        csvEscape(InventoryTableModel.typeLabel(s.getStoreType())),
                        csvEscape(nvl(s.getStoreName())),
                        s.getExpirationDate() != null ? DATE_FMT.format(s.getExpirationDate()) : "",
                        String.valueOf(s.getDaysUntilExpiry()),
                        csvEscape(InventoryTableModel.statusLabel(s.getExpirationStatus())),
                        String.valueOf(InventoryTableModel.countUniqueChannels(s))));
            }
            PlatformUI.MIRTH_FRAME.alertInformation(parent,
                    "Export complete: " + chooser.getSelectedFile().getAbsolutePath());
        } catch (Exception e) {
            PlatformUI.MIRTH_FRAME.alertError(parent, "Export failed: " + e.getMessage());
        }
    }

    private void performCheckNow() {
        // Hands the check dialog this dialog, the shared service client and loadInventory as a
        // callback, so the table can be reloaded after the check.
        new CertCheckNowDialog(this, client, this::loadInventory).execute();
    }

    // -------------------------------------------------------------------------
    // Table cell renderers
    // -------------------------------------------------------------------------

    private static class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focus, int row, int col) {
            // The superclass call resets the foreground for every cell, so a colour set for one
            // row does not carry over to the next cell drawn by this shared renderer instance.
            super.getTableCellRendererComponent(table, value, selected, focus, row, col);
            // Selected rows keep the table's selection colours so the text stays readable against
            // the highlight.
            if (!selected) {
                String v = value != null ? value.toString() : "";
                switch (v) {
                    case STATUS_EXPIRED:  setForeground(COLOR_EXPIRED);  break;
                    case STATUS_EXPIRING: setForeground(COLOR_EXPIRING); break;
                    // Any other text, including "Valid" or an empty value, is drawn green.
                    default:              setForeground(COLOR_VALID);    break;
                }
            }
            return this;
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static String certTypeLabel(CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType t) {
        if (t == null) return "Unknown";
        switch (t) {
            case SERVER:    return "Server";
            case CLIENT:    return "Client";
            case TRUSTSTORE:return "Truststore";
            // Any other certificate type is shown by its enum constant name.
            default:        return t.name();
        }
    }

    private static String nvl(String s) { return s != null ? s : ""; }
    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    /**
     * Quotes a field only when it contains a comma, double quote or newline, and doubles any
     * embedded quotes; for example, Acme, "East" becomes "Acme, ""East""" and plain text is
     * returned unchanged. A null becomes an empty field.
     */
    private static String csvEscape(String v) {
        if (v == null) return "";
        if (v.contains(",") || v.contains("\"") || v.contains("\n"))
            return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }
}
