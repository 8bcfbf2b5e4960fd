package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.intellij.ui.TextAccessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

class TableColumnsEditor$ColumnFormFieldFactory$UpdateLinkListener implements PropertyChangeListener {

    final TableColumnsEditor$ColumnFormFieldFactory factory;

    TableColumnsEditor$ColumnFormFieldFactory$UpdateLinkListener(TableColumnsEditor$ColumnFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Unboxing assumes a non-null Boolean. The link target fields are shown only while the
        // link box is checked.
        boolean link = (boolean) evt.getNewValue();
        String[] fieldNames = new String[] {
                "linkScreen", "linkInvoke", "linkScreenOpenType"
        };
        for (String s : fieldNames) {
            factory.form.setVisibleField(s, link);
            JComponent field = factory.form.getField(s);
            // instanceof is false for a missing field, so no null check is needed. Only text
            // fields are cleared on unlink.
            if (field instanceof TextAccessor) {
                if (!link) {
                    ((TextAccessor) field).setText(null);
                }
            }
        }

    }
}
