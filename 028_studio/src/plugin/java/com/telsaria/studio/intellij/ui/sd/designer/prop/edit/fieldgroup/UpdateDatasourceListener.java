/*
 * Property-change listener on a field form's datasource. It passes the new datasource id to the
 * completion provider of the form's property field, so attribute suggestions follow that
 * datasource.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.intellij.util.textCompletion.TextCompletionProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

class UpdateDatasourceListener implements PropertyChangeListener {

    final FieldFormFieldFactory factory;

    UpdateDatasourceListener(FieldFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The new value is a String or null, and null is passed on unchanged.
        String datasource = ((String) e.getNewValue());
        JComponent optionsField = factory.form.getField("property");
        // Acts only on a visible attribute completion field whose provider is the entity-attribute
        // one; any other case is ignored.
        if (optionsField instanceof EntityAttributeAutoCompletionField && optionsField.isVisible()) {
            TextCompletionProvider provider = ((EntityAttributeAutoCompletionField) optionsField).getProvider();
            if (!(provider instanceof EntityAttributeTextCompletionProvider)) return;
            ((EntityAttributeTextCompletionProvider) provider).setDsId(datasource);
        }
    }
}
