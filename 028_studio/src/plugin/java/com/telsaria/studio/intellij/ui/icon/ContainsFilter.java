/*
 * Keeps a table row when the icon info in the given column has preview text that contains the
 * pattern, ignoring case.
 */
package com.telsaria.studio.intellij.ui.icon;

import javax.swing.RowFilter;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ContainsFilter extends RowFilter<Object, Object> {

    private int column;
    private String pattern;

    public ContainsFilter(@NotNull String pattern, int column) {
        this.column = column;
        this.pattern = pattern.toUpperCase();
    }

    @Override
    public boolean include(Entry<?, ?> entry) {
        CubaIconInfo iconInfo = (CubaIconInfo) entry.getValue(column);

        // A blank pattern, or a row with no preview text, is always shown.
        if (StringUtils.isBlank(iconInfo.getIconPreview()) || StringUtils.isBlank(pattern))
            return true;

        return iconInfo.getIconPreview().toUpperCase().contains(pattern);
    }
}
