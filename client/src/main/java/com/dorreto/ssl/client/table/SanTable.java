package com.dorreto.ssl.client.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * One-column editable list of Subject Alternative Names (DNS names or IP addresses).
 */
public class SanTable extends JTable {

    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Subject Alternative Name" }, 0);
    private JButton deleteButton;

    public SanTable() {
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(e -> updateDeleteButton());
    }

    /** The button appends an empty row and starts editing it. */
    public void setNewButton(JButton button) {
        button.addActionListener(e -> {
            stopEditing();
            model.addRow(new Object[] { "" });
            int row = model.getRowCount() - 1;
            setRowSelectionInterval(row, row);
            editCellAt(row, 0);
        });
    }

    /** The button removes the selected row; it is enabled only while a row is selected. */
    public void setDeleteButton(JButton button) {
        deleteButton = button;
        button.addActionListener(e -> {
            stopEditing();
            int row = getSelectedRow();
            if (row >= 0) model.removeRow(convertRowIndexToModel(row));
        });
        updateDeleteButton();
    }

    /** Replaces the rows; null clears them. */
    public void setProperties(String[] sans) {
        stopEditing();
        model.setRowCount(0);
        if (sans != null) {
            for (String san : sans) model.addRow(new Object[] { san });
        }
    }

    /** The trimmed, non-blank values in row order. */
    public String[] getProperties() {
        stopEditing();
        List<String> sans = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            String value = StringUtils.trimToNull((String) model.getValueAt(i, 0));
            if (value != null) sans.add(value);
        }
        return sans.toArray(new String[0]);
    }

    private void stopEditing() {
        if (isEditing()) getCellEditor().stopCellEditing();
    }

    private void updateDeleteButton() {
        if (deleteButton != null) deleteButton.setEnabled(getSelectedRow() >= 0);
    }
}
