/*
 * Shows a modal dialog of certificate expiration alerts, fetched from the service client on a
 * background worker and drawn in two tabs: one card per certificate, and one card per channel
 * listing its certificates. loadAlerts runs from the constructor and again through the Check All
 * Now flow, and each successful load rebuilds the status header, the last-checked label and both
 * tabs from the same snapshot list. GOOD snapshots are dropped, and the rest are grouped by
 * fingerprint (or alias when it is null) into AlertCertGroup values carrying store and connector
 * usages. Expanding and collapsing works by attaching or detaching a detail panel, and controller
 * lists keep those panels so the toolbar buttons can toggle all of them at once.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.client.util.UIUtil;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class CertAlertsDashboardDialog extends MirthDialog {

    /**
     * A certificate card's channel list starts open when it has at most this many distinct lines:
     * with 2 lines it shows open with a down arrow, with 3 it starts collapsed.
     */
    private static final int AUTO_EXPAND_THRESHOLD = 2;
    /**
     * DATE_FMT prints expiry dates in certificate bodies and channel rows, while TS_FMT prints the
     * last scan time down to the second.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TS_FMT   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Red marks expired and orange marks expiring, both for status icons and for certificate row
     * text on the channel tab; COLOR_LINK marks the clickable toggle labels.
     */
    private static final Color COLOR_EXPIRED  = new Color(220,  20,  60);
    private static final Color COLOR_EXPIRING = new Color(255, 140,   0);
    private static final Color COLOR_LINK     = new Color(  0, 102, 204);

    /**
     * Used for the busy indicator (startWorking/stopWorking), as the owner of error alerts and as
     * the owner of the inventory dialog.
     */
    private final Frame parent;
    private final SSLManagerServiceClient client;

    private JPanel statusPanel;
    private JLabel lastCheckedLabel;
    private JTabbedPane tabbedPane;

    /**
     * Vertical BoxLayout panels placed inside the tab scroll panes; each render method empties and
     * refills its own panel on every load.
     */
    private JPanel byCertScrollContent;
    private JPanel byChannelScrollContent;

    /**
     * certCardControllers is cleared and refilled in renderByCertTab. channelRowControllers is
     * cleared in renderByChannelTab but filled by buildChannelCertRow as each row is built.
     */
    private final List<CertCardController> certCardControllers = new ArrayList<>();
    private final List<ChannelCertRowController> channelRowControllers = new ArrayList<>();

    /**
     * Holds the list from the most recent successful load; a failed load leaves it unchanged.
     */
    private List<CertificateExpirationSnapshot> currentAlerts;

    /**
     * Keeps a card, its body and its arrow label together so setCertCardsExpanded can check
     * whether the body is attached and update the arrow.
     */
    private static class CertCardController {
        JLabel toggleLbl;
        JPanel body;
        JPanel card;
    }

    /**
     * Same role as CertCardController for one certificate row on the channel tab: the wrapper, its
     * detail panel and its arrow.
     */
    private static class ChannelCertRowController {
        JLabel toggleIcon;
        JPanel detail;
        JPanel wrapper;
    }

    /**
     * initComponents must run before initLayout, because initLayout adds the panels it creates.
     * loadAlerts returns at once, so the dialog shows its placeholder text until the worker
     * finishes.
     */
    public CertAlertsDashboardDialog(Frame parent) {
        super(parent, "SSL Certificate Expiration Alerts", true);
        this.parent = parent;
        this.client = SSLManagerServiceClient.getInstance();
        initComponents();
        initLayout();
        loadAlerts();
        setSize(800, 700);
        setLocationRelativeTo(parent);
    }

    /**
     * statusPanel starts with a placeholder label that updateStatus or showStatusError later
     * replaces. The scroll contents must exist before the tab builders wrap them in scroll panes.
     */
    private void initComponents() {

        statusPanel = new JPanel(new MigLayout("insets 0, gap 6", "[][grow]", "[]"));
        statusPanel.setBackground(getBackground());
        JLabel loading = new JLabel("Loading alerts...");
        loading.setFont(loading.getFont().deriveFont(Font.BOLD, 16f));
        statusPanel.add(loading, "");

        lastCheckedLabel = new JLabel("");

        byCertScrollContent    = makeScrollContent();
        byChannelScrollContent = makeScrollContent();

        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("By Certificate", buildByCertTab());
        tabbedPane.addTab("By Channel",     buildByChannelTab());
    }

    private void initLayout() {
        // The tabbed pane is the only component added with "grow", so it takes any spare height in
        // the dialog.
        setLayout(new MigLayout("insets 12, fill", "[grow]", "[][][grow][][]"));

        add(statusPanel,       "wrap, gapbottom 6");
        add(tabbedPane,        "grow, wrap, gapbottom 4");
        add(lastCheckedLabel,  "growx, wrap, gapbottom 8");
        add(buildButtonPanel(), "growx");
    }

    /**
     * The Expand All and Collapse All handlers read certCardControllers when clicked, so they act
     * on the cards from the latest render.
     */
    private JPanel buildByCertTab() {
        JPanel wrapper = new JPanel(new MigLayout("insets 6, fill", "[grow]", "[][grow]"));
        wrapper.setBackground(getBackground());

        JPanel toolbar = new JPanel(new MigLayout("insets 0", "[][]push", "[]"));
        toolbar.setBackground(getBackground());
        JButton expandAllBtn = new JButton("Expand All");
        expandAllBtn.addActionListener(e -> setCertCardsExpanded(true));
        JButton collapseAllBtn = new JButton("Collapse All");
        collapseAllBtn.addActionListener(e -> setCertCardsExpanded(false));
        toolbar.add(expandAllBtn,   "sg tbtn");
        toolbar.add(collapseAllBtn, "sg tbtn");
        wrapper.add(toolbar, "wrap, gapbottom 4");

        wrapper.add(wrapScroll(byCertScrollContent), "grow");
        return wrapper;
    }

    /**
     * Same layout as the certificate tab, but the buttons act on channelRowControllers and
     * therefore only on rows from the latest render.
     */
    private JPanel buildByChannelTab() {
        JPanel wrapper = new JPanel(new MigLayout("insets 6, fill", "[grow]", "[][grow]"));
        wrapper.setBackground(getBackground());

        JPanel toolbar = new JPanel(new MigLayout("insets 0", "[][]push", "[]"));
        toolbar.setBackground(getBackground());
        JButton expandAllBtn = new JButton("Expand All");
        expandAllBtn.addActionListener(e -> setChannelRowsExpanded(true));
        JButton collapseAllBtn = new JButton("Collapse All");
        collapseAllBtn.addActionListener(e -> setChannelRowsExpanded(false));
        toolbar.add(expandAllBtn,   "sg tbtn");
        toolbar.add(collapseAllBtn, "sg tbtn");
        wrapper.add(toolbar, "wrap, gapbottom 4");

        wrapper.add(wrapScroll(byChannelScrollContent), "grow");
        return wrapper;
    }

    private JPanel buildButtonPanel() {
        // "push" moves Close to the right edge, and the shared "sg btn" size group gives the two
        // action buttons equal width.
        JPanel p = new JPanel(new MigLayout("insets 0", "[][]push[]", "[]"));
        p.setBackground(getBackground());

        JButton inventoryBtn = new JButton("View Certificate Inventory");
        inventoryBtn.addActionListener(e -> openInventoryDialog());
        p.add(inventoryBtn, "sg btn");

        JButton checkNowBtn = new JButton("Check All Now");
        checkNowBtn.addActionListener(e -> performCheckNow());
        p.add(checkNowBtn, "sg btn");

        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        p.add(closeBtn, "");

        return p;
    }

    /**
     * The id from startWorking is the one done() passes to stopWorking. That call comes before
     * result handling, so the busy indicator is cleared on success and on failure.
     */
    private void loadAlerts() {
        String workingId = parent.startWorking("Loading alerts...");
        new SwingWorker<List<CertificateExpirationSnapshot>, Void>() {
            // Written in doInBackground and read in done(), so the label and the alert list come
            // from the same fetch.
            private java.util.Date lastScanTime;

            @Override
            protected List<CertificateExpirationSnapshot> doInBackground() throws Exception {
                // If either service call throws, get() in done() rethrows the failure wrapped in
                // an exception, and the catch branch runs.
                lastScanTime = client.getLastScanTime();
                return JsonUtils.fromJsonList(client.getCertificateAlerts(),
                        CertificateExpirationSnapshot.class);
            }

            @Override
            protected void done() {
                parent.stopWorking(workingId);
                try {
                    // On failure, only the status header changes to the error text. The tabs and
                    // the last-checked label keep their earlier content, or stay empty after a
                    // first load that fails.
                    currentAlerts = get();
                    updateStatus(currentAlerts);
                    updateLastChecked(lastScanTime);
                    renderByCertTab(currentAlerts);
                    renderByChannelTab(currentAlerts);
                } catch (Exception e) {
                    PlatformUI.MIRTH_FRAME.alertError(parent, "Failed to load alerts: " + e.getMessage());
                    showStatusError();
                }
            }
        }.execute();
    }

    /**
     * Counts raw snapshots rather than fingerprint groups, and does not skip GOOD ones, so a
     * certificate found in two stores counts twice here. Any negative day count is expired and
     * everything else, zero included, is expiring; days of -3, 0 and 12 give 1 expired and 2
     * expiring.
     */
    private void updateStatus(List<CertificateExpirationSnapshot> alerts) {
        statusPanel.removeAll();
        int expired = 0, expiring = 0;
        if (alerts != null) {
            for (CertificateExpirationSnapshot a : alerts) {
                if (a.getDaysUntilExpiry() < 0) expired++; else expiring++;
            }
        }
        String emoji;
        Color emojiColor;
        String text;
        // Both counts are zero only when the list is null or empty, because every snapshot is
        // counted in one of the two.
        if (expired == 0 && expiring == 0) {
            emoji = "✅";
            emojiColor = new Color(0, 170, 0);
            text = "No certificate expiration alerts";
        } else {
            // Expired takes priority: a single expired snapshot switches both the icon and its
            // color to the expired style, whatever the expiring count.
            emoji = expired > 0 ? "🔴" : "⚠️";
            emojiColor = expired > 0 ? COLOR_EXPIRED : COLOR_EXPIRING;
            text = buildAlertCountText(expired, expiring);
        }
        JLabel em = UIUtil.createEmojiLabel(emoji);
        em.setForeground(emojiColor);
        em.setFont(em.getFont().deriveFont(Font.BOLD, 16f));
        JLabel textLbl = new JLabel(text);
        textLbl.setFont(textLbl.getFont().deriveFont(Font.BOLD, 16f));
        statusPanel.add(em, "");
        statusPanel.add(textLbl, "");
        // The panel is already on screen when its children are swapped, so it must be laid out and
        // painted again for the new labels to appear.
        statusPanel.revalidate();
        statusPanel.repaint();
    }

    /**
     * A null scan time, which is what the service returns when no scan has happened yet, shows
     * "Never".
     */
    private void updateLastChecked(java.util.Date lastScanTime) {
        if (lastScanTime != null) {
            lastCheckedLabel.setText("Last checked: " + TS_FMT.format(lastScanTime));
        } else {
            lastCheckedLabel.setText("Last checked: Never");
        }
    }

    private void showStatusError() {
        statusPanel.removeAll();
        JLabel err = new JLabel("Error loading alerts");
        err.setForeground(Color.RED);
        err.setFont(err.getFont().deriveFont(Font.BOLD, 16f));
        // "span" lets the single error label stretch across both columns of the status layout.
        statusPanel.add(err, "span");
        statusPanel.revalidate();
        statusPanel.repaint();
    }

    /**
     * Clears the controllers together with the panel, so Expand All never reaches cards from an
     * earlier load.
     */
    private void renderByCertTab(List<CertificateExpirationSnapshot> alerts) {
        byCertScrollContent.removeAll();
        certCardControllers.clear();

        List<AlertCertGroup> groups = buildCertGroups(alerts);
        if (groups.isEmpty()) {
            byCertScrollContent.add(emptyLabel());
        } else {
            for (AlertCertGroup g : groups) {
                CertCardController ctrl = new CertCardController();
                JPanel card = buildCertCard(g, ctrl);
                certCardControllers.add(ctrl);
                // BoxLayout lines children up by alignmentX, so every card is left-aligned, and an
                // 8-pixel strut separates cards.
                card.setAlignmentX(Component.LEFT_ALIGNMENT);
                byCertScrollContent.add(card);
                byCertScrollContent.add(Box.createVerticalStrut(8));
            }
        }
        byCertScrollContent.revalidate();
        byCertScrollContent.repaint();
    }

    /**
     * The body is attached when the card is built, so every certificate card starts expanded with
     * a down arrow, and ctrl is filled in for setCertCardsExpanded.
     */
    private JPanel buildCertCard(AlertCertGroup g, CertCardController ctrl) {
        // The status is the worst across the group, while the day count and date below come from
        // the group's first snapshot.
        boolean expired = (g.status == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED);

        JPanel card = new JPanel(new MigLayout("insets 10 12 10 12, fillx", "[grow]", "[]"));
        card.setBackground(getBackground());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        // Details panel; added/removed as body on toggle
        JPanel body = new JPanel(new MigLayout("insets 0, fillx", "[grow]", "[]"));
        body.setBackground(getBackground());
        // With daysUntilExpiry -5 the text is "EXPIRED 5 days ago", and with 30 it is "30 days".
        String daysText = expired
                ? "EXPIRED " + Math.abs(g.daysUntilExpiry) + " days ago"
                : g.daysUntilExpiry + " days";
        body.add(new JLabel("Expires: " + DATE_FMT.format(g.expirationDate)
                + " (" + daysText + ")"), "wrap, gapleft 20");
        if (notEmpty(g.subject)) {
            body.add(new JLabel("Subject: " + g.subject), "wrap, gapleft 20");
        }
        if (notEmpty(g.issuer)) {
            body.add(new JLabel("Issuer:  " + g.issuer), "wrap, gapleft 20, gapbottom 4");
        }
        body.add(buildCertChannelSection(g), "growx, gapleft 20");

        // Toggle label
        JLabel toggleLbl = new JLabel("▼");
        toggleLbl.setForeground(COLOR_LINK);
        toggleLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel iconLbl = statusIcon(expired);
        JLabel cnLbl = new JLabel("CN=" + g.commonName);
        cnLbl.setFont(cnLbl.getFont().deriveFont(Font.BOLD, 13f));
        cnLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Clicking the header shows or hides the body panel
        MouseAdapter headerToggle = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Whether the body is a descendant of the card is the only record of the expanded
                // state, so this handler and the bulk toggle always agree.
                boolean isExpanded = card.isAncestorOf(body);
                if (isExpanded) {
                    card.remove(body);
                } else {
                    // Re-adding appends the body after the header, which was added first, so it
                    // returns below the header.
                    card.add(body, "growx");
                }
                toggleLbl.setText(isExpanded ? "▶" : "▼");
                card.revalidate(); card.repaint();
                // The scroll content is laid out again too, so the BoxLayout height and the scroll
                // bar follow the card's new size.
                byCertScrollContent.revalidate(); byCertScrollContent.repaint();
            }
        };
        toggleLbl.addMouseListener(headerToggle);
        cnLbl.addMouseListener(headerToggle);

        JPanel hdr = new JPanel(new MigLayout("insets 0, gap 4", "[pref!][pref!][grow]", "[]"));
        hdr.setBackground(getBackground());
        hdr.add(toggleLbl, "");
        hdr.add(iconLbl,   "");
        hdr.add(cnLbl,     "");
        card.add(hdr, "wrap, gapbottom 2");
        card.add(body, "growx");

        ctrl.toggleLbl = toggleLbl;
        ctrl.body      = body;
        ctrl.card      = card;
        return card;
    }

    /**
     * Attaches or detaches only where needed, but sets every arrow to the target state, even on
     * cards that were already there.
     */
    private void setCertCardsExpanded(boolean expand) {
        for (CertCardController ctrl : certCardControllers) {
            boolean isExpanded = ctrl.card.isAncestorOf(ctrl.body);
            if (expand && !isExpanded) {
                ctrl.card.add(ctrl.body, "growx");
            } else if (!expand && isExpanded) {
                ctrl.card.remove(ctrl.body);
            }
            ctrl.toggleLbl.setText(expand ? "▼" : "▶");
            ctrl.card.revalidate();
            ctrl.card.repaint();
        }
        byCertScrollContent.revalidate();
        byCertScrollContent.repaint();
    }

    /**
     * Builds one text line per connector of each store usage, then removes identical lines. The
     * header counts distinct lines, not distinct channels, so one channel reached through two
     * stores counts twice.
     */
    private JPanel buildCertChannelSection(AlertCertGroup g) {
        List<String> lines = new ArrayList<>();
        for (AlertCertGroup.StoreUsage su : g.storeUsages) {
            for (CertificateExpirationSnapshot.ConnectorCertUsage u : su.connectors) {
                lines.add(u.getChannelName() + " (" + certTypeLabel(u.getCertificateType())
                        + " — " + su.storeName + " / " + su.alias + ")");
            }
        }
        List<String> deduped = lines.stream().distinct().collect(Collectors.toList());

        JPanel section = new JPanel(new MigLayout("insets 0, fillx", "[grow]", "[]"));
        section.setBackground(getBackground());

        // With 2 distinct lines the list starts attached, while with 3 the toggle starts with a
        // right arrow and the list is detached.
        boolean autoExpand = deduped.size() <= AUTO_EXPAND_THRESHOLD;
        String headerText  = "Used by " + deduped.size() + " channel" + (deduped.size() == 1 ? "" : "s");

        JPanel channelList = new JPanel(new MigLayout("insets 2 0 2 0, fillx", "[grow]", "[]"));
        channelList.setBackground(getBackground());
        for (String line : deduped) {
            channelList.add(new JLabel("  • " + line), "wrap");
        }

        // headerText stays fixed, and clicks change only the arrow in front of it.
        JLabel toggleLbl = new JLabel((autoExpand ? "▼ " : "▶ ") + headerText);
        toggleLbl.setForeground(COLOR_LINK);
        toggleLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toggleLbl.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                boolean isExpanded = section.isAncestorOf(channelList);
                if (isExpanded) {
                    section.remove(channelList);
                } else {
                    section.add(channelList, "growx");
                }
                toggleLbl.setText((isExpanded ? "▶ " : "▼ ") + headerText);
                section.revalidate(); section.repaint();
                // These sections exist only on certificate cards, so the certificate tab's scroll
                // content is the one laid out again.
                byCertScrollContent.revalidate(); byCertScrollContent.repaint();
            }
        });

        section.add(toggleLbl, "wrap");
        if (autoExpand) {
            section.add(channelList, "growx");
        }
        return section;
    }

    /**
     * Clears the row controllers here, because buildChannelCertRow adds a new controller for each
     * row it builds.
     */
    private void renderByChannelTab(List<CertificateExpirationSnapshot> alerts) {
        byChannelScrollContent.removeAll();
        channelRowControllers.clear();

        List<ChannelGroup> channelGroups = buildChannelGroups(alerts);

        if (channelGroups.isEmpty()) {
            byChannelScrollContent.add(emptyLabel());
        } else {
            for (ChannelGroup cg : channelGroups) {
                JPanel card = buildChannelCard(cg);
                card.setAlignmentX(Component.LEFT_ALIGNMENT);
                byChannelScrollContent.add(card);
                byChannelScrollContent.add(Box.createVerticalStrut(8));
            }
        }
        byChannelScrollContent.revalidate();
        byChannelScrollContent.repaint();
    }

    /**
     * The header icon shows the channel's worst status, and each certificate row below it is
     * indented 20 pixels.
     */
    private JPanel buildChannelCard(ChannelGroup cg) {
        JPanel card = new JPanel(new MigLayout("insets 10 12 10 12, fillx", "[grow]", "[]"));
        card.setBackground(getBackground());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        boolean expired = (cg.worstStatus == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED);

        JPanel hdr = new JPanel(new MigLayout("insets 0, gap 4", "[pref!][grow]", "[]"));
        hdr.setBackground(getBackground());
        hdr.add(statusIcon(expired), "");
        JLabel nameLbl = new JLabel(cg.channelName);
        nameLbl.setFont(nameLbl.getFont().deriveFont(Font.BOLD, 13f));
        hdr.add(nameLbl, "");
        card.add(hdr, "wrap, gapbottom 6");

        for (AlertCertGroup g : cg.certs) {
            card.add(buildChannelCertRow(g), "growx, gapleft 20, wrap, gapbottom 4");
        }
        return card;
    }

    /**
     * Rows start collapsed: the detail panel is not attached and the arrow points right.
     */
    private JPanel buildChannelCertRow(AlertCertGroup g) {
        boolean expired = (g.status == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED);
        String daysText = expired
                ? "EXPIRED " + Math.abs(g.daysUntilExpiry) + " days ago"
                : g.daysUntilExpiry + " days";

        JPanel detail = new JPanel(new MigLayout("insets 4 20 4 0, fillx", "[grow]", "[]"));
        detail.setBackground(getBackground());
        if (notEmpty(g.subject)) detail.add(new JLabel("Subject: " + g.subject), "wrap");
        if (notEmpty(g.issuer))  detail.add(new JLabel("Issuer:  " + g.issuer),  "wrap, gapbottom 2");
        // Lists connector names rather than channel names. The usages were already limited to this
        // card's channel by toAlertCertGroup(grp, chId).
        for (AlertCertGroup.StoreUsage su : g.storeUsages) {
            for (CertificateExpirationSnapshot.ConnectorCertUsage u : su.connectors) {
                detail.add(new JLabel("• " + u.getConnectorName()
                        + " (" + certTypeLabel(u.getCertificateType())
                        + " — " + su.storeName + " / " + su.alias + ")"), "wrap");
            }
        }

        JLabel toggleIcon = new JLabel("▶");
        toggleIcon.setForeground(COLOR_LINK);
        toggleIcon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The row text is red or orange by the group's status, while the day text comes from its
        // first snapshot.
        JLabel certLbl = new JLabel("CN=" + g.commonName + "  (" + daysText + ")");
        certLbl.setForeground(expired ? COLOR_EXPIRED : COLOR_EXPIRING);
        certLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JPanel wrapper = new JPanel(new MigLayout("insets 0, fillx", "[grow]", "[]"));
        wrapper.setBackground(getBackground());

        // Clicking the row header shows or hides the detail panel
        MouseAdapter toggle = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                boolean isExpanded = wrapper.isAncestorOf(detail);
                if (isExpanded) {
                    wrapper.remove(detail);
                } else {
                    wrapper.add(detail, "growx");
                }
                toggleIcon.setText(isExpanded ? "▶" : "▼");
                wrapper.revalidate(); wrapper.repaint();
                byChannelScrollContent.revalidate(); byChannelScrollContent.repaint();
            }
        };
        toggleIcon.addMouseListener(toggle);
        certLbl.addMouseListener(toggle);

        JPanel hdr = new JPanel(new MigLayout("insets 0, gap 4, fillx", "[pref!][pref!][grow]", "[]"));
        hdr.setBackground(getBackground());
        hdr.add(toggleIcon, "");
        hdr.add(statusIcon(expired), "");
        hdr.add(certLbl,    "");
        wrapper.add(hdr,    "growx, wrap");

        ChannelCertRowController ctrl = new ChannelCertRowController();
        ctrl.toggleIcon = toggleIcon;
        ctrl.detail     = detail;
        ctrl.wrapper    = wrapper;
        // Registering here is a side effect of building, so only rows built after
        // renderByChannelTab's clear take part in Expand All.
        channelRowControllers.add(ctrl);

        return wrapper;
    }

    /**
     * Works like setCertCardsExpanded: a row is expanded when its wrapper contains its detail, and
     * every arrow is set to the target.
     */
    private void setChannelRowsExpanded(boolean expand) {
        for (ChannelCertRowController ctrl : channelRowControllers) {
            boolean isExpanded = ctrl.wrapper.isAncestorOf(ctrl.detail);
            if (expand && !isExpanded) {
                ctrl.wrapper.add(ctrl.detail, "growx");
            } else if (!expand && isExpanded) {
                ctrl.wrapper.remove(ctrl.detail);
            }
            ctrl.toggleIcon.setText(expand ? "▼" : "▶");
            ctrl.wrapper.revalidate();
            ctrl.wrapper.repaint();
        }
        byChannelScrollContent.revalidate();
        byChannelScrollContent.repaint();
    }

    /**
     * Skips GOOD snapshots and groups the rest by fingerprint, using the alias when it is null.
     * The LinkedHashMap keeps first-seen order, and the stable sort then orders by days, so groups
     * with -10, 5 and -2 days show as -10, -2, 5.
     */
    private List<AlertCertGroup> buildCertGroups(List<CertificateExpirationSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return Collections.emptyList();

        Map<String, List<CertificateExpirationSnapshot>> byFp = new LinkedHashMap<>();
        for (CertificateExpirationSnapshot s : snapshots) {
            if (s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.GOOD) continue;
            String key = s.getCertificateFingerprint() != null
                    ? s.getCertificateFingerprint()
                    : s.getAlias();
            byFp.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }

        List<AlertCertGroup> groups = new ArrayList<>();
        for (List<CertificateExpirationSnapshot> grp : byFp.values()) {
            groups.add(toAlertCertGroup(grp));
        }
        groups.sort(Comparator.comparingInt(g -> g.daysUntilExpiry));
        return groups;
    }

    /**
     * Builds a two-level map of channel id to certificate key to snapshots, and channelNames keeps
     * the first name seen for each channel id.
     */
    private List<ChannelGroup> buildChannelGroups(List<CertificateExpirationSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return Collections.emptyList();

        Map<String, String> channelNames = new LinkedHashMap<>();
        Map<String, Map<String, List<CertificateExpirationSnapshot>>> channelFpMap = new LinkedHashMap<>();

        for (CertificateExpirationSnapshot s : snapshots) {
            if (s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.GOOD) continue;
            String fp = s.getCertificateFingerprint() != null
                    ? s.getCertificateFingerprint()
                    : s.getAlias();
            // Unlike dedupConnectors, this loop has no null guard, so each non-GOOD snapshot must
            // carry a non-null usage list. A certificate with no usages adds no channel entry, and
            // one used by several connectors of a channel is added to it once.
            for (CertificateExpirationSnapshot.ConnectorCertUsage u : s.getAffectedConnectorUsages()) {
                String chId = u.getChannelId();
                channelNames.putIfAbsent(chId, u.getChannelName());
                List<CertificateExpirationSnapshot> grp = channelFpMap.computeIfAbsent(chId, k -> new LinkedHashMap<>())
                            .computeIfAbsent(fp, k -> new ArrayList<>());
                // The contains check stops a snapshot whose several connectors sit in the same
                // channel from being added to that channel's group twice.
                if (!grp.contains(s)) {
                    grp.add(s);
                }
            }
        }

        List<ChannelGroup> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<CertificateExpirationSnapshot>>> e
                : channelFpMap.entrySet()) {
            String chId = e.getKey();
            ChannelGroup cg = new ChannelGroup();
            cg.channelId   = chId;
            cg.channelName = channelNames.get(chId);
            for (List<CertificateExpirationSnapshot> grp : e.getValue().values()) {
                // Passing the channel id keeps only that channel's connectors in each store usage.
                cg.certs.add(toAlertCertGroup(grp, chId));
            }
            cg.certs.sort(Comparator.comparingInt(g -> g.daysUntilExpiry));
            // Every channel entry exists only because a usage added a snapshot, so certs is never
            // empty here and the fallback status is not reached.
            cg.worstStatus = cg.certs.stream()
                    .map(g -> g.status)
                    .max(Comparator.comparingInt(CertAlertsDashboardDialog::statusRank))
                    .orElse(CertificateExpirationSnapshot.ExpirationStatus.EXPIRING);
            result.add(cg);
        }
        // Channels with expired certificates come first because the rank is negated, and ties are
        // ordered by channel name.
        result.sort(Comparator.<ChannelGroup>comparingInt(cg -> -statusRank(cg.worstStatus))
                .thenComparing(cg -> cg.channelName));
        return result;
    }

    private AlertCertGroup toAlertCertGroup(List<CertificateExpirationSnapshot> grp) {
        return toAlertCertGroup(grp, null);
    }

    /**
     * Header fields come from the first snapshot and the status from the worst of all of them.
     * Each snapshot yields one store usage, kept only when connectors remain after deduplication
     * and the optional channel filter, but every snapshot still counts toward the status.
     */
    private AlertCertGroup toAlertCertGroup(List<CertificateExpirationSnapshot> grp,
                                             String filterChannelId) {
        CertificateExpirationSnapshot first = grp.get(0);
        AlertCertGroup g = new AlertCertGroup();
        g.fingerprint    = first.getCertificateFingerprint();
        g.commonName     = extractCN(first.getCertificateSubject());
        g.subject        = first.getCertificateSubject();
        g.issuer         = first.getCertificateIssuer();
        g.expirationDate = first.getExpirationDate();
        g.daysUntilExpiry = first.getDaysUntilExpiry();
        g.status         = worstStatus(grp);

        for (CertificateExpirationSnapshot s : grp) {
            AlertCertGroup.StoreUsage su = new AlertCertGroup.StoreUsage();
            su.storeName = s.getStoreName();
            su.storeType = s.getStoreType();
            su.alias     = s.getAlias();

            List<CertificateExpirationSnapshot.ConnectorCertUsage> connectors =
                    dedupConnectors(s.getAffectedConnectorUsages());
            if (filterChannelId != null) {
                connectors = connectors.stream()
                        .filter(u -> filterChannelId.equals(u.getChannelId()))
                        .collect(Collectors.toList());
            }
            if (!connectors.isEmpty()) {
                su.connectors = connectors;
                g.storeUsages.add(su);
            }
        }
        return g;
    }

    private JPanel makeScrollContent() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(getBackground());
        return p;
    }

    /**
     * With no horizontal scroll bar, content wider than the viewport is cut off at its right edge.
     */
    private JScrollPane wrapScroll(JPanel content) {
        JScrollPane sp = new JScrollPane(content);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getViewport().setBackground(content.getBackground());
        return sp;
    }

    /**
     * Icon and color follow the same expired/expiring choice as the status header, at the smaller
     * card font size.
     */
    private JLabel statusIcon(boolean expired) {
        JLabel lbl = UIUtil.createEmojiLabel(expired ? "🔴" : "⚠️");
        lbl.setForeground(expired ? COLOR_EXPIRED : COLOR_EXPIRING);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 13f));
        return lbl;
    }

    private JLabel emptyLabel() {
        JLabel lbl = new JLabel("No certificate expiration alerts");
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        return lbl;
    }

    /**
     * A null type shows "Unknown", and any other constant not listed shows its enum name.
     */
    private static String certTypeLabel(CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType t) {
        if (t == null) return "Unknown";
        switch (t) {
            case SERVER:     return "Server";
            case CLIENT:     return "Client";
            case TRUSTSTORE: return "Truststore";
            default:         return t.name();
        }
    }

    /**
     * Picks the highest-ranked status (EXPIRED, then EXPIRING, then the rest); the fallback
     * applies only to an empty list.
     */
    private static CertificateExpirationSnapshot.ExpirationStatus worstStatus(
            List<CertificateExpirationSnapshot> grp) {
        return grp.stream()
                .map(CertificateExpirationSnapshot::getExpirationStatus)
                .max(Comparator.comparingInt(CertAlertsDashboardDialog::statusRank))
                .orElse(CertificateExpirationSnapshot.ExpirationStatus.EXPIRING);
    }

    /**
     * The numeric order used to pick worst statuses and to sort channels, with expired highest.
     */
    private static int statusRank(CertificateExpirationSnapshot.ExpirationStatus s) {
        switch (s) {
            case EXPIRED:  return 2;
            case EXPIRING: return 1;
            default:       return 0;
        }
    }

    /**
     * Keys each usage by channel id and metadata id joined with "|". The first usage for a key is
     * kept and input order is preserved, so two usages keyed "c1|0" reduce to the first.
     */
    private static List<CertificateExpirationSnapshot.ConnectorCertUsage> dedupConnectors(
            List<CertificateExpirationSnapshot.ConnectorCertUsage> usages) {
        if (usages == null) return Collections.emptyList();
        Map<String, CertificateExpirationSnapshot.ConnectorCertUsage> seen = new LinkedHashMap<>();
        for (CertificateExpirationSnapshot.ConnectorCertUsage u : usages) {
            seen.putIfAbsent(u.getChannelId() + "|" + u.getMetaDataId(), u);
        }
        return new ArrayList<>(seen.values());
    }

    /**
     * Returns the text after the first part that starts with "CN=", ignoring case. "O=Example,
     * CN=host" gives "host", a DN with no CN part comes back whole, and null gives an empty
     * string.
     */
    private static String extractCN(String dn) {
        if (dn == null) return "";
        for (String part : dn.split(",")) {
            String t = part.trim();
            if (t.toUpperCase().startsWith("CN=")) return t.substring(3);
        }
        return dn;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Counts of 1 and 3 give "[1] certificate expired and [3] certificates expiring soon"; with
     * one count zero only the other phrase is returned.
     */
    private static String buildAlertCountText(int expired, int expiring) {
        String expiredText = expired  > 0 ? "[" + expired  + "] certificate" + (expired  == 1 ? "" : "s") + " expired"           : null;
        String expiringText = expiring > 0 ? "[" + expiring + "] certificate" + (expiring == 1 ? "" : "s") + " expiring soon" : null;
        if (expiredText != null && expiringText != null) return expiredText + " and " + expiringText;
        return expiredText != null ? expiredText : expiringText;
    }

    /**
     * This modal dialog is disposed before the inventory dialog is shown in its place.
     */
    private void openInventoryDialog() {
        dispose();
        new CertificateInventoryDialog(parent).setVisible(true);
    }

    /**
     * loadAlerts is passed as a method reference, and each time it runs it fetches the data again
     * and rebuilds every view.
     */
    private void performCheckNow() {
        new CertCheckNowDialog(this, client, this::loadAlerts).execute();
    }

    /**
     * One certificate as shown in a card or row, with one store usage per snapshot (store and
     * alias) that still has connectors.
     */
    private static class AlertCertGroup {
        String fingerprint;
        String commonName;
        String subject;
        String issuer;
        Date   expirationDate;
        int    daysUntilExpiry;
        CertificateExpirationSnapshot.ExpirationStatus status;
        List<StoreUsage> storeUsages = new ArrayList<>();

        static class StoreUsage {
            String storeName;
            String alias;
            CertificateExpirationSnapshot.StoreType storeType;
            List<CertificateExpirationSnapshot.ConnectorCertUsage> connectors = new ArrayList<>();
        }
    }

    /**
     * One channel's card: its certificate groups sorted by days, plus the worst status among them,
     * which drives the icon and the sort order.
     */
    private static class ChannelGroup {
        String channelId;
        String channelName;
        CertificateExpirationSnapshot.ExpirationStatus worstStatus;
        List<AlertCertGroup> certs = new ArrayList<>();
    }
}
