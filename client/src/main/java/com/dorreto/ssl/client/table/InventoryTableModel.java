package com.dorreto.ssl.client.table;

import com.dorreto.ssl.shared.crypto.x509.X500NameUtils;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot.ExpirationStatus;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot.StoreType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the certificate inventory, one per snapshot.
 */
public class InventoryTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = { "Certificate", "Alias", "Type", "Store", "Expires", "Days Left", "Status",
            "Channels" };

    private List<CertificateExpirationSnapshot> snapshots = new ArrayList<>();

    public void setSnapshots(List<CertificateExpirationSnapshot> snapshots) {
        this.snapshots = snapshots != null ? new ArrayList<>(snapshots) : new ArrayList<>();
        fireTableDataChanged();
    }

    public List<CertificateExpirationSnapshot> getSnapshots() {
        return snapshots;
    }

    public CertificateExpirationSnapshot getSnapshot(int modelRow) {
        return snapshots.get(modelRow);
    }

    @Override
    public int getRowCount() {
        return snapshots.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 5 || column == 7 ? Integer.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CertificateExpirationSnapshot s = snapshots.get(row);
        switch (column) {
            case 0: return extractCN(s.getCertificateSubject());
            case 1: return s.getAlias();
            case 2: return typeLabel(s.getStoreType());
            case 3: return s.getStoreName();
            case 4: return s.getExpirationDate() != null ? new SimpleDateFormat("yyyy-MM-dd").format(s.getExpirationDate()) : "";
            case 5: return s.getDaysUntilExpiry();
            case 6: return statusLabel(s.getExpirationStatus());
            default: return countUniqueChannels(s);
        }
    }

    /** Number of distinct channel ids among the snapshot's connector usages. */
    public static int countUniqueChannels(CertificateExpirationSnapshot s) {
        if (s.getAffectedConnectorUsages() == null) return 0;
        return (int) s.getAffectedConnectorUsages().stream().map(u -> u.getChannelId()).filter(Objects::nonNull)
                .distinct().count();
    }

    /** The CN value of a DN, or the DN itself when it has no CN; "" for null. */
    public static String extractCN(String dn) {
        if (dn == null) return "";
        String cn = X500NameUtils.extractCN(dn);
        return cn != null ? cn : dn;
    }

    public static String typeLabel(StoreType type) {
        return type == StoreType.TRUSTSTORE ? "Truststore" : type == StoreType.KEYSTORE ? "Keystore" : "";
    }

    public static String statusLabel(ExpirationStatus status) {
        if (status == null) return "";
        switch (status) {
            case EXPIRED: return "Expired";
            case EXPIRING: return "Expiring Soon";
            default: return "Valid";
        }
    }
}
