/*
 * Draws each string entry of a Swing list with its first character upper-cased, so "java" shows as
 * "Java".
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.intellij.ui.ColoredListCellRenderer;

import javax.swing.JList;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class LanguageCellRenderer extends ColoredListCellRenderer<String> {
    final ScreenCreationForm form;

    LanguageCellRenderer(ScreenCreationForm form) {
        this.form = form;
    }

    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends String> list, String value, int index, boolean selected, boolean hasFocus) {
        // One renderer component is reused for every cell, so earlier text is dropped first; a
        // null value therefore leaves the cell empty.
        clear();
        if (value != null) {
            append(StringUtils.capitalize(value));
        }
    }
}
