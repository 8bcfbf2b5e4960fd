/*
 * Builds the Swing editor for each action property in the actions master-details form, choosing
 * the widget by field name and binding it to that field's value model with the form's trigger
 * channel and commit callback. The id and type fields register listeners that refresh the id
 * column of the editor's table, and the type field adds one that may copy the type into the id.
 * State read here, such as the screen, project, standard actions and known action types, comes
 * from the owning ActionsEditor. setForm must run before components are built, because the type
 * listener and the invoke navigation action capture the form reference when they are created.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ActionModel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.intellij.ui.EditorTextField;
import com.jgoodies.binding.value.ValueModel;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.swing.JComponent;

class ActionFormFieldFactory implements FormFieldFactory<ActionModel> {
    /**
     * Stays null until setForm is called; any listener or action created before that would hold
     * null.
     */
    private SimplePropertyForm<ActionModel> form;
    final ActionsEditor actionsEditor;

    ActionFormFieldFactory(ActionsEditor actionsEditor) {
        this.actionsEditor = actionsEditor;
    }

    @Override
    public @Nullable JComponent createComponent(FormPresentationModel<ActionModel> model, String fieldName) {
        FormValueModel valueModel = model.getModel(fieldName);
        ValueModel triggerChannel = model.getTriggerChannel();
        Runnable triggerCommit = model::triggerCommit;
        JComponent component = null;

        // New screens get a plain id field and type autocompletion; existing screens can
        // autocomplete the id from the standard actions.
        boolean newScreen = actionsEditor.screen.getType().isNew();

        if ("id".equals(fieldName)) {
            valueModel.addModelValueChangeListener(actionsEditor.new UpdateTableIdColumnListener(actionsEditor, actionsEditor.table));

            // Id autocompletion is offered only when a standard action list was supplied and the
            // screen is not new. Otherwise a plain text field bound through the trigger channel is
            // used.
            if (actionsEditor.standardActions != null && !newScreen) {
                STextFieldWithAutoCompletionWithPopup textFieldWithAutoCompletionWithPopup =
                        new STextFieldWithAutoCompletionWithPopup(actionsEditor.project,
                                SdResourceBundle.message("ActionsEditor.selectId.description"));
                textFieldWithAutoCompletionWithPopup.setAutoCompletionItems(Arrays.asList(actionsEditor.standardActions));
                // Binds the inner field rather than the popup wrapper; the cast throws if getField
                // returns anything other than an EditorTextField.
                JFormHelper.bindAndInit((EditorTextField) textFieldWithAutoCompletionWithPopup.getField(), valueModel, triggerCommit);
                component = textFieldWithAutoCompletionWithPopup;
            } else {
                component = JFormHelper.createTextField(valueModel, triggerChannel, triggerCommit);
            }

            ObjectPropertyHelper.disableInheritanceField(fieldName, model, component);
        } else if ("type".equals(fieldName)) {
            STextFieldWithAutoCompletionWithPopup textFieldWithAutoCompletionWithPopup =
                    new STextFieldWithAutoCompletionWithPopup(actionsEditor.project,
                            SdResourceBundle.message("ActionsEditor.selectType.description"));
            // Suggestions come from allActionTypes, which ActionsEditor.activate refreshes from a
            // project-wide action type search.
            textFieldWithAutoCompletionWithPopup.setAutoCompletionItems(actionsEditor.allActionTypes);

            valueModel.addModelValueChangeListener(actionsEditor.new UpdateTableIdColumnListener(actionsEditor, actionsEditor.table));
            // The form is read now, so it must already have been set through setForm.
            valueModel.addModelValueChangeListener(new TypePropertyChangeListener(actionsEditor, form));

            JFormHelper.bindAndInit((EditorTextField) textFieldWithAutoCompletionWithPopup.getField(), valueModel, triggerCommit);

            ActionModel actionModel = model.getBean();
            // Type stays editable unless this field's inheritance state on the action's value
            // model is PARENT.
            textFieldWithAutoCompletionWithPopup.setEnabled(ObjectPropertyHelper.getInheritanceState(fieldName, actionModel.getValueModel()) != InheritanceState.PARENT);

            component = textFieldWithAutoCompletionWithPopup;
        } else if ("invoke".equals(fieldName)) {
            NavigateTextField field = new NavigateTextField(actionsEditor.codeNavigator);
            field.setAction(new InvokeNavigationAction(actionsEditor, field, form, triggerCommit));
            JFormHelper.bind(field.getTextField(), valueModel, triggerChannel, triggerCommit);
            component = field;
        } else if ("caption".equals(fieldName) || "description".equals(fieldName)) {
            LocMessageField messageField = new ScreenLocMessageField(actionsEditor.project, actionsEditor.screen);
            JFormHelper.bind(messageField.getTextField(), valueModel, triggerChannel, triggerCommit);
            component = messageField;
        } else if ("openType".equals(fieldName)) {
            // The combo lists every ScreenOpenType constant in declaration order.
            component = JFormHelper.createComboBox(valueModel, Arrays.asList(ScreenOpenType.values()), true, true);
        } else if ("icon".equals(fieldName)) {
            LocMessageField locMessageField = new ScreenLocMessageField(actionsEditor.project, actionsEditor.screen);
            JFormHelper.bind(locMessageField.getTextField(), valueModel, triggerChannel, triggerCommit);

            // Wraps the message field so an extra button opens the icon picker, which writes the
            // chosen path back into the same text field.
            SFieldWithActions<LocMessageField> field = new SFieldWithActions<>(locMessageField);
            field.addAction(new IconSelectAction(actionsEditor, locMessageField));

            component = field;
        } else if ("shortcut".equals(fieldName)) {
            component = JFormHelper.createTextField(valueModel, triggerChannel, triggerCommit);
        } else if ("enable".equals(fieldName) || "visible".equals(fieldName)
                || "trackSelection".equals(fieldName)) {
            component = JFormHelper.createCheckBox(valueModel);
        }
        // Field names not matched above, including unknown ones, return null.
        return component;
    }

    public void setForm(SimplePropertyForm<ActionModel> form) {
        this.form = form;
    }
}
