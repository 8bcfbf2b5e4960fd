/*
 * Describes one table column over ThemeVariable rows. It holds a header name, a function that
 * reads the cell value, an optional function that writes it back, the value's class and whether
 * the cell may be edited. The table model looks up one of these per column index for every cell it
 * handles.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

class ColumnMetaInfo<T> {
    private String columnName;
    private Function<ThemeVariable, T> valueExtractor;
    private BiConsumer<ThemeVariable, T> valueSetter;
    private Class<T> valueClass;
    private boolean editable;

    public ColumnMetaInfo(String columnName, Function<ThemeVariable, T> valueExtractor,
                          @Nullable BiConsumer<ThemeVariable, T> valueSetter,
                          Class<T> valueClass, boolean editable) {
        this.columnName = columnName;
        this.valueExtractor = valueExtractor;
        this.valueSetter = valueSetter;
        this.valueClass = valueClass;
        this.editable = editable;
    }

    public String getColumnName() {
        return columnName;
    }

    public T getValue(ThemeVariable themeVariable) {
        return valueExtractor.apply(themeVariable);
    }

    /**
     * With a null setter the write is dropped without error, so the column's value stays unchanged
     * even if it was marked editable.
     */
    public void setValue(ThemeVariable themeVariable, T value) {
        if (valueSetter != null) {
            valueSetter.accept(themeVariable, value);
        }
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public boolean isEditable() {
        return editable;
    }
}
