package com.dorreto.ssl.client.util;

/**
 * Stateless static helpers that build small Swing components for the plugin UI.
 */
public class UIUtil {
    /**
     * Creates a JLabel with emoji support and appropriate styling.
     * Attempts to use emoji-compatible fonts for proper color emoji rendering.
     * Falls back gracefully if emoji fonts are not available.
     * 
     * @param text The text/emoji to display in the label
     * @return A configured JLabel instance with emoji-compatible font
     */
    public static javax.swing.JLabel createEmojiLabel(String text) {
        javax.swing.JLabel label = new javax.swing.JLabel(text);
        label.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        label.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
        
        // Try to use emoji-compatible fonts for color emoji rendering
        // Priority order: try platform-specific emoji fonts first, then fall back to available fonts
        java.awt.Font baseFont = label.getFont();
        java.awt.Font emojiFont = null;
        
        // Try emoji-compatible font names in order of preference
        String[] emojiFontNames = {
            "Segoe UI Emoji",      // Windows
            "Apple Color Emoji",   // macOS
            "Noto Color Emoji",    // Linux
            "DejaVu Sans"          // Fallback
        };
        
        // The array order sets precedence, so the first installed family wins. Style and size are
        // copied from the label's default font.
        for (String fontName : emojiFontNames) {
            try {
                java.awt.Font testFont = new java.awt.Font(fontName, baseFont.getStyle(), baseFont.getSize());
                // Check if the font was actually found (not replaced by default)
                // If font name doesn't match, Java uses a default font
                if (testFont.getFamily().equals(fontName)) {
                    emojiFont = testFont;
                    break;
                }
            } catch (Exception e) {
                // Font not available, try next
                continue;
            }
        }
        
        // If no emoji-compatible font found, use base font with slightly larger size
        if (emojiFont == null) {
            // The float overload changes only the size, so a 12pt default becomes 14pt. The int
            // overload would change the style instead.
            emojiFont = baseFont.deriveFont(baseFont.getSize() + 2.0f);
        }
        
        label.setFont(emojiFont);
        // This adds 2px above and below only, with no horizontal padding.
        label.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 0));
        return label;
    }
    
    public static javax.swing.JPanel createInfoBadgePanel(String text) {
        return createInfoBadgePanel(text, null);
    }
    
    public static javax.swing.JPanel createInfoBadgePanel(String text, java.awt.Component backgroundComponent) {
        // The path is resolved relative to Frame's package, so the image must sit in an images
        // folder beside that class.
        java.net.URL infoIconUrl = com.mirth.connect.client.ui.Frame.class.getResource(
                "images/information.png");
        javax.swing.JLabel infoIconLabel;
        if (infoIconUrl != null) {
            infoIconLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(infoIconUrl));
        } else {
            javax.swing.JLabel fallback = new javax.swing.JLabel("i", javax.swing.SwingConstants.CENTER);
            // The label must be opaque for the blue background to paint. It is fixed at 16x16 to
            // form a small square badge.
            fallback.setOpaque(true);
            fallback.setBackground(new java.awt.Color(0x1E88E5));
            fallback.setForeground(java.awt.Color.WHITE);
            fallback.setFont(fallback.getFont().deriveFont(java.awt.Font.BOLD));
            fallback.setPreferredSize(new java.awt.Dimension(16, 16));
            fallback.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
            infoIconLabel = fallback;
        }
        
        javax.swing.JLabel infoText = new javax.swing.JLabel(text);
        // The text is forced to black regardless of the look-and-feel foreground.
        infoText.setForeground(java.awt.Color.BLACK);
        
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
        if (backgroundComponent != null) {
            // The background is copied once, so later changes to the source component are not
            // followed.
            panel.setBackground(backgroundComponent.getBackground());
        } else {
            // Fallback to UIConstants background color
            panel.setBackground(com.mirth.connect.client.ui.UIConstants.BACKGROUND_COLOR);
        }
        panel.add(infoIconLabel);
        panel.add(infoText);
        return panel;
    }
}
