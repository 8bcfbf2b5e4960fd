/*
 * Combo-box cell editor whose choices are the keys of a map, shown through a renderer that
 * displays each key's mapped caption. The collection constructor builds an identity map so plain
 * strings show as themselves.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class SelectCellEditor extends DefaultCellEditor {
    public SelectCellEditor(Map<String, String> captionsByItems) {
        // Choices appear in the map's key iteration order.
        super(new ComboBox(captionsByItems.keySet().toArray(new String[0])));
        if(this.editorComponent instanceof ComboBox){
            ((ComboBox) this.editorComponent).setRenderer(new ColoredListCellRenderer<String>() {
                @Override
                protected void customizeCellRenderer(@NotNull JList<? extends String> list, String value, int index, boolean selected, boolean hasFocus) {
                    // The caption falls back to the key itself when unmapped or empty, then to "".
                    // For example, key "" with no caption renders as an empty row.
                    String caption = StringUtil.defaultIfEmpty(StringUtil.defaultIfEmpty(captionsByItems.get(value), value), "");
                    append(caption, SimpleTextAttributes.REGULAR_ATTRIBUTES);
                }
            });
        }
    }

    public SelectCellEditor(Collection<String> items) {
        // The LinkedHashMap keeps the collection's order. A repeated string, as in ["a", "a"],
        // throws IllegalStateException instead of being merged.
        this(items.stream().collect(Collectors.<String, String, String, LinkedHashMap<String, String>>toMap(Object::toString, s -> s, (u, v) -> {
            throw new IllegalStateException(String.format("Duplicate key %s", u));
        }, LinkedHashMap::new)));
    }
}
