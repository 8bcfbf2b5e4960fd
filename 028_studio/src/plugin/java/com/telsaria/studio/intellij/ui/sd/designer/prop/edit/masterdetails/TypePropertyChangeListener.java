/*
 * Keeps an action's id in step with its type. When the type value changes outside form
 * construction, it may copy the new type into both the id text field and the id value model.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ActionModel;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.TextAccessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

class TypePropertyChangeListener implements PropertyChangeListener {
    private final AbstractPropertyForm<ActionModel> form;
    final ActionsEditor actionsEditor;

    TypePropertyChangeListener(ActionsEditor actionsEditor, AbstractPropertyForm<ActionModel> form) {
        this.actionsEditor = actionsEditor;
        this.form = form;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Ignored while ActionsEditor is building the form.
        if (actionsEditor.activate) return;

        TextAccessor idField = ObjectPropertyHelper.getTextAccessorField(form, "id");

        String currentId = idField.getText();
        Object value = evt.getNewValue();

        // copy the chosen type into the id if the id is empty, a prefix of the type or itself a known type
        if (value instanceof String) {
            // Because && binds tighter than ||, a non-empty type replaces an id that is empty, a
            // case-insensitive proper prefix of the type, or a known type. For example, id "ed"
            // with type "Edit" is replaced. Id "save" is kept unless "save" is itself a known
            // type.
            if (StringUtil.isNotEmpty((String) value)
                    && (StringUtil.isEmpty(currentId)
                    || StringUtil.startsWithIgnoreCase((String) value, currentId)
                    && !Objects.equals(value, currentId)
                    || actionsEditor.allActionTypes.contains(currentId))) {

                idField.setText((String) value);
                // Sets the value model as well as the text so the id is stored and not only
                // displayed.
                form.getValueModel("id").setValue(value);
            }
        }
    }
}
