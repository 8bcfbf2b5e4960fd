/*
 * Combo box of inheritance types whose renderer shows a null entry as a gray default label naming
 * the type set by setDefaultType.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.jgoodies.binding.value.ValueModel;

import java.util.List;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class InheritanceField extends FormComboBox<InheritanceType> {

    /**
     * Read only by the renderer when a cell is painted, so a later setDefaultType call changes the
     * label without rebuilding the list.
     */
    InheritanceType defaultType = InheritanceType.SINGLE_TABLE;


    public InheritanceField(List<InheritanceType> items, ValueModel model) {
        super(items, model);
        setRenderer(new EmptyTextListCellRenderer());
    }

    public void setDefaultType(InheritanceType defaultType) {
        this.defaultType = defaultType;
    }

    class EmptyTextListCellRenderer extends ColoredListCellRenderer<InheritanceType> {

        @Override
        protected void customizeCellRenderer(@NotNull JList<? extends InheritanceType> list, InheritanceType value, int index, boolean selected, boolean hasFocus) {
            // Null stands for no explicit choice; with the initial default, the text is Default
            // followed by SINGLE_TABLE's string form in parentheses.
            if (value == null) {
                append(String.format("Default (%s)", defaultType), SimpleTextAttributes.GRAY_ATTRIBUTES);
            }
            else {
                append(value.toString());
            }
        }
    }
}
