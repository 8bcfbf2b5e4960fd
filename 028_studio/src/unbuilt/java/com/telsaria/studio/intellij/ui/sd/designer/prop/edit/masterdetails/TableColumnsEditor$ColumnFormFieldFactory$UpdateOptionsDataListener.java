package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.intellij.util.textCompletion.TextCompletionProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

class TableColumnsEditor$ColumnFormFieldFactory$UpdateOptionsDataListener implements PropertyChangeListener {
    final TableColumnsEditor$ColumnFormFieldFactory factory;

    TableColumnsEditor$ColumnFormFieldFactory$UpdateOptionsDataListener(TableColumnsEditor$ColumnFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Clearing the combo box gives null, and that null is passed on to the provider unchanged.
        String dsId = (String) evt.getNewValue();

        JComponent field = factory.form.getField("captionProperty");
        // Applies only while captionProperty is visible, that is while the column is editable. A
        // change made while it is hidden is not replayed when it reappears.
        if (field instanceof EntityAttributeAutoCompletionField && field.isVisible()) {
            TextCompletionProvider provider = ((EntityAttributeAutoCompletionField) field).getProvider();
            // Only the entity attribute provider can take a datasource id. Any other provider
            // leaves completion unchanged.
            if (!(provider instanceof EntityAttributeTextCompletionProvider)) {
                return;
            }
            ((EntityAttributeTextCompletionProvider) provider).setDsId(dsId);
        }
    }
}
