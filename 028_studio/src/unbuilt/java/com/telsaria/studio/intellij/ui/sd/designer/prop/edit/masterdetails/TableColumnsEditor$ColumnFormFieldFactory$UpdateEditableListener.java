package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.intellij.ui.TextAccessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

class TableColumnsEditor$ColumnFormFieldFactory$UpdateEditableListener implements PropertyChangeListener {
    final TableColumnsEditor$ColumnFormFieldFactory factory;

    TableColumnsEditor$ColumnFormFieldFactory$UpdateEditableListener(TableColumnsEditor$ColumnFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Unboxing assumes a non-null Boolean; a null new value would throw NullPointerException.
        boolean editable = (boolean) evt.getNewValue();
        String[] toShow = new String[]{
                "optionsDatasource",
                "optionsContainer",
                "captionProperty"
        };
        for (String s : toShow) {
            factory.form.setVisibleField(s, editable);
            JComponent field = factory.form.getField(s);
            if (field != null) {
                // Hidden fields that implement TextAccessor are cleared. Other fields, such as the
                // combo boxes, keep their value.
                if (!editable) {
                    if (field instanceof TextAccessor) {
                        ((TextAccessor) field).setText(null);
                    }
                }
            }
        }
    }
}
