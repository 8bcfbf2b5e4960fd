/*
 * Renders each chooser row as an XML icon and the file name, bold when the file's module is the
 * highlight module, followed by the module name in gray when the file has one.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.module.Module;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JList;

public class ConfigurationFileListCellRenderer extends ColoredListCellRenderer {
    private final Module highlightModule;

    public ConfigurationFileListCellRenderer(Module highlightModule) {
        this.highlightModule = highlightModule;
    }

    @Override
    protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        Color foreground = UIUtil.getListForeground();
        setIcon(AllIcons.FileTypes.Xml);
        ConfigurationFileListElement file = (ConfigurationFileListElement) value;
        Module fileModule = file.module;

        // This is a reference comparison, so when both the highlight module and the file's module
        // are null the name is still drawn bold.
        boolean highlightFile = fileModule == highlightModule;

        SimpleTextAttributes attributes = new SimpleTextAttributes(
                highlightFile ? Font.BOLD : Font.PLAIN,
                foreground);
        append(file.file.getName(), attributes);
        // Files outside any module show only their name.
        if (fileModule != null) {
            append(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES);
            append(fileModule.getName(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
        }
    }
}
