package com.dorreto.ssl.client.util;

import com.mirth.connect.client.ui.Frame;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Save chooser for exported files. It starts in the remembered directory and remembers the one
 * chosen.
 */
public class FileChooser {

    /**
     * Returns the chosen file, with the extension (given without its dot) added when missing, or
     * null when cancelled.
     */
    public File createFileForExport(Frame parent, String defaultName, String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase() + " files", extension));
        File currentDir = new File(Frame.userPreferences.get("currentDirectory", ""));
        if (currentDir.isDirectory()) chooser.setCurrentDirectory(currentDir);
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));

        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        File file = chooser.getSelectedFile();
        Frame.userPreferences.put("currentDirectory", file.getAbsoluteFile().getParent());
        return file.getName().toLowerCase().endsWith("." + extension.toLowerCase()) ? file
                : new File(file.getPath() + "." + extension);
    }
}
