package com.dorreto.ssl.client.license;

import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.client.ui.UIConstants;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * LicenseHelpPanel
 * -----------------
 * Settings panel for a failed license verification.
 *
 * Displays a single, bold error message to guide the user toward potential fixes.
 */
public class LicenseHelpPanel extends AbstractSettingsPanel {

  private JLabel errorLabel;

  public LicenseHelpPanel(String tabName) {
    super(tabName);
    initComponents();
    initLayout();
  }

  private void initComponents() {
    setBackground(UIConstants.BACKGROUND_COLOR);

    // The HTML wrapper lets the JLabel honour the <br> breaks and the bold span. Plain text would
    // render as a single line.
    errorLabel = new JLabel(
      "<html>We couldn’t verify your license.<br>" +
      "Please check your license details or internet connection, and contact support if the issue continues.<br>" +
      "If the problem persists, contact Example Vendor at <b>support@vendor.example</b></html>"
    );
    // deriveFont keeps the look-and-feel font family and changes only the style and size, to bold
    // 14pt.
    errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD, 14f));
    errorLabel.setForeground(Color.RED);
  }

  private void initLayout() {
    setLayout(new MigLayout("hidemode 3, novisualpadding, insets 12", "[grow]"));
    // The first column is at least 100 px wide and right-aligned. Its empty spacer pushes the
    // message into the growing second column.
    JPanel contentPanel = new JPanel(new MigLayout("hidemode 3, novisualpadding, insets 0", "[100,right][grow]"));
    contentPanel.setBackground(UIConstants.BACKGROUND_COLOR);

    // Spacer + label with slight left gap
    contentPanel.add(new JLabel(""));
    // wrap ends the row, so any component added later starts on a new line.
    contentPanel.add(errorLabel, "gapleft 12, wrap");

    add(contentPanel, "grow");
  }

  // -------------------------------------------------------------------------
  // Abstract overrides required by Mirth's AbstractSettingsPanel
  // -------------------------------------------------------------------------

  @Override
  public void doRefresh() {
    // No-op for static display panel
  }

  @Override
  public boolean doSave() {
    // No-op, nothing to persist
    return false;
  }
}
