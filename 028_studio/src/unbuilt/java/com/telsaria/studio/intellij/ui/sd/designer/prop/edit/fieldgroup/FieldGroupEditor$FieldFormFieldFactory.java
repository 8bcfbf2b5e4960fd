/*
 * Builds the Swing editor for each property of a field group field, choosing a widget by field id
 * and binding it to that field's value model from the presentation model. Most editors commit
 * through the model's trigger channel or triggerCommit, and some register listeners that update
 * the editor's tree node, property, datasource or link state. The form reference is passed to the
 * generator and options-datasource actions when their components are created, so setForm has to be
 * called before createComponent for those ids. An unrecognised field id yields null.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.LinkInvokeNavigateField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ValidatorPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.intellij.structuralsearch.plugin.ui.TextFieldWithAutoCompletionWithBrowseButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

class FieldGroupEditor$FieldFormFieldFactory implements FormFieldFactory<FieldGroupFieldModel> {
    /**
     * Read when the generator and options-datasource components are built; it stays null until
     * setForm is called.
     */
    SimplePropertyForm<FieldGroupFieldModel> form;
    final FieldGroupEditor fieldGroupEditor;

    FieldGroupEditor$FieldFormFieldFactory(FieldGroupEditor fieldGroupEditor) {
        this.fieldGroupEditor = fieldGroupEditor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<FieldGroupFieldModel> model, String fieldId) {
        JComponent fieldComponent = null;
        FormValueModel fieldPropertyValueModel = model.getModel(fieldId);
        // Channel used by bind and createTextField to decide when an edited value is committed to
        // the model.
        ValueModel commitTriggerChannel = model.getTriggerChannel();
        // Commits the form's buffered values to the bean; several widgets below call it
        // themselves.
        Runnable commitTrigger = model::triggerCommit;

        // The attribute path field gets two listeners, one refreshing the editor's tree node and
        // one reacting to the property change, and inheritance is disabled for this field id.
        if ("property".equals(fieldId)) {
            EntityAttributeAutoCompletionField textField = new EntityAttributeAutoCompletionField(fieldGroupEditor.project, new EntityAttributeTextCompletionProvider(fieldGroupEditor.project, fieldGroupEditor.dataAwarePropertyUtils));
            fieldPropertyValueModel.addModelValueChangeListener(new FieldGroupEditor$UpdateTreeNodeListener(fieldGroupEditor));
            fieldPropertyValueModel.addModelValueChangeListener(new FieldGroupEditor$FieldFormFieldFactory$UpdatePropertyListener(this));
            ObjectPropertyHelper.disableInheritanceField(fieldId, model, textField);
            JFormHelper.bindAndInit(textField.getChildComponent(), fieldPropertyValueModel, commitTrigger);
            fieldComponent = textField;
        } else if ("datasource".equals(fieldId)) {
            TextFieldWithAutoCompletionWithBrowseButton textField = new STextFieldWithAutoCompletionWithPopup(fieldGroupEditor.project);
            // Completion items are taken once, when the component is built, from
            // getAllDataDatasource(false); datasources created later are not added here.
            textField.setAutoCompletionItems(fieldGroupEditor.getAllDataDatasource(false));
            fieldPropertyValueModel.addModelValueChangeListener(new FieldGroupEditor$FieldFormFieldFactory$UpdateDatasourceListener(this));
            JFormHelper.bindAndInit(textField.getChildComponent(), fieldPropertyValueModel, commitTrigger);
            fieldComponent = textField;
        } else if ("generator".equals(fieldId)) {
            NavigateTextField navigateField = new NavigateTextField(fieldGroupEditor.codeNavigator);
            // The navigate action receives the form and the commit trigger so it can work with the
            // current generator value.
            navigateField.setAction(new FieldGroupEditor$FieldGeneratorNavigateAction(fieldGroupEditor, navigateField, form, commitTrigger));
            JFormHelper.bind(navigateField.getTextField(), fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
            fieldComponent = navigateField;
        } else if ("linkInvoke".equals(fieldId)) {
            // Clicking the link first commits the form and then the whole editor, so the editor
            // commit sees the latest field values.
            NavigateTextField navigateField = new LinkInvokeNavigateField(fieldGroupEditor.project, fieldGroupEditor.codeNavigator, () -> {
                commitTrigger.run();
                fieldGroupEditor.commit();
            });
            JFormHelper.bind(navigateField.getTextField(), fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
            fieldComponent = navigateField;
        } else if ("linkScreen".equals(fieldId)) {
            List<String> properties = new ArrayList<>();
            // Screen ids are collected once from every screen of the project and used as the combo
            // box choices.
            List<Screen> screens = ScreenDesignHelper.getAllScreens(fieldGroupEditor.studioProject);
            for (Screen screen : screens) {
                properties.add(screen.getId());
            }
            fieldComponent = JFormHelper.createComboBox(fieldPropertyValueModel, properties, true, true);
        } else if ("linkScreenOpenType".equals(fieldId)) {
            fieldComponent = JFormHelper.createComboBox(fieldPropertyValueModel, Arrays.asList(OpenType.values()), true, true);
        } else if ("optionsDatasource".equals(fieldId)) {
            // The plain text field is wrapped with two actions that share the wrapper: select
            // picks from the datasources listed at build time, and create reads this form's
            // "property" field and refreshes the select list afterwards.
            JBTextField textField = JFormHelper.createTextField(fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
            SFieldWithActions<JBTextField> fieldWithActions = new SFieldWithActions<>(textField);
            fieldWithActions.addAction(new FieldGroupEditor$SelectDsAction(fieldGroupEditor, fieldWithActions, fieldGroupEditor.getAllDataDatasource(true)));
            fieldWithActions.addAction(new FieldGroupEditor$CreateOptionDsAction(fieldGroupEditor, form, fieldWithActions));
            fieldComponent = fieldWithActions;
        } else if ("resolution".equals(fieldId)) {
            // Fixed set of time resolution values offered in the combo box.
            fieldComponent = JFormHelper.createComboBox(fieldPropertyValueModel, Arrays.asList("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR"), true, true);
        } else if ("valueMode".equals(fieldId)) {
            fieldComponent = JFormHelper.createComboBox(fieldPropertyValueModel, Arrays.asList("clear", "masked"), true, true);
        } else if ("width".equals(fieldId)) {
            fieldComponent = JFormHelper.createTextField(fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
        } else if ("validator".equals(fieldId)) {
            LinkLabel label = new LinkLabel("edit", null);
            // The bean is captured now; when it is null the link is left without a listener and
            // clicking it does nothing.
            FieldGroupFieldModel fieldBeanValue = model.getBean();
            if (fieldBeanValue != null) {
                label.setListener((linkLabel, linkData) -> {
                    ValidatorPropertyEditor validatorEditor = new ValidatorPropertyEditor(fieldGroupEditor.project);
                    validatorEditor.setScreen(fieldGroupEditor.screen);
                    // The edited validator is written straight to the bean through setValidator
                    // instead of through the form's value model.
                    validatorEditor.editProperty(fieldBeanValue.getValidator(), value -> fieldBeanValue.setValidator((ValidatorValue) value));
                }, null);
            }
            fieldComponent = label;
        } else if (Arrays.asList("caption", "contextHelpText", "dateFormat", "description", "inputPrompt").contains(fieldId)) {
            LocMessageField textField = new ScreenLocMessageField(fieldGroupEditor.project, fieldGroupEditor.screen);
            JFormHelper.bind(textField.getTextField(), fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
            fieldComponent = textField;
        } else if (Arrays.asList("id", "mask", "requiredMessage").contains(fieldId)) {
            fieldComponent = JFormHelper.createTextField(fieldPropertyValueModel, commitTriggerChannel, commitTrigger);
            // Of these three, only "id" also refreshes the tree node and has inheritance disabled.
            if ("id".equals(fieldId)) {
                fieldPropertyValueModel.addModelValueChangeListener(new FieldGroupEditor$UpdateTreeNodeListener(fieldGroupEditor));
                ObjectPropertyHelper.disableInheritanceField(fieldId, model, fieldComponent);
            }
        } else if (Arrays.asList("cols", "maxLength", "rows", "tabIndex").contains(fieldId)) {
            // Numeric properties get an integer field bound directly to the value model, without
            // the commit channel.
            fieldComponent = JFormHelper.createIntegerField(fieldPropertyValueModel);
        } else if (Arrays.asList("contextHelpTextHtmlEnabled", "custom",
                "editable", "enable", "link", "required",
                "showSeconds", "visible").contains(fieldId)) {
            fieldComponent = JFormHelper.createCheckBox(fieldPropertyValueModel);
            // Among the boolean properties only "link" gets a listener, which reacts to the link
            // flag changing.
            if ("link".equals(fieldId)) {
                fieldPropertyValueModel.addModelValueChangeListener(new FieldGroupEditor$FieldFormFieldFactory$UpdateLinkListeners(this));
            }
        }
        return fieldComponent;
    }

    /**
     * Must be called before createComponent for "generator" and "optionsDatasource", because those
     * ids pass the current form into their actions.
     */
    public void setForm(SimplePropertyForm<FieldGroupFieldModel> form) {
        this.form = form;
    }
}
