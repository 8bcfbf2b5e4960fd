/*
 * Builds the Swing editor for each field-group field property, choosing by property name.
 * Attributes and datasources get completion fields, generator and link-invoke methods get
 * navigation fields, fixed choices get combo boxes, and the rest get localized-message, text,
 * integer or check box fields. Some editors get property-change listeners that keep the dialog in
 * step: the property and the id refresh the tree node, the property toggles type-specific fields,
 * the datasource retargets attribute completion and the link box shows or hides the link fields.
 * Actions and listeners reach the form through the form field, which the editor sets right after
 * construction.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.LinkInvokeNavigateField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ValidatorPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.bind;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.bindAndInit;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.createCheckBox;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.createComboBox;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.createIntegerField;
import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.createTextField;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_INVOKE;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_SCREEN;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_SCREEN_OPEN_TYPE;
import static java.util.Arrays.asList;

class FieldFormFieldFactory implements FormFieldFactory<FieldGroupFieldModel> {

    /**
     * Form this factory fills; the editor sets it before binding the bean, and the update
     * listeners read it when events fire.
     */
    SimplePropertyForm<FieldGroupFieldModel> form;
    final FieldGroupEditor editor;

    FieldFormFieldFactory(FieldGroupEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<FieldGroupFieldModel> presentationModel, String propName) {
        FormValueModel model = presentationModel.getModel(propName);
        ValueModel valueModel = presentationModel.getTriggerChannel();
        Runnable commit = presentationModel::triggerCommit;

        JComponent component = null;
        if ("property".equals(propName)) {
            // Attribute completion uses a provider built over the editor's data-aware utils;
            // UpdateDatasourceListener later sets its datasource.
            EntityAttributeAutoCompletionField autoCompletionField =
                    new EntityAttributeAutoCompletionField(editor.project, new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils));

            model.addModelValueChangeListener(new UpdateTreeNodeListener(editor));
            // Two listeners on the same model: one repaints the tree node, and one shows the mask,
            // date or string options that suit the new attribute's type.
            model.addModelValueChangeListener(new UpdatePropertyListener(this));

            // Applies the helper's inheritance rule to the property editor, as the id branch does
            // for its text field.
            ObjectPropertyHelper.disableInheritanceField(propName, presentationModel, autoCompletionField);
            // The completion field wraps an EditorTextField, and that inner field is what gets
            // bound to the model.
            bindAndInit(((EditorTextField) autoCompletionField.getChildComponent()), model, commit);

            component = autoCompletionField;
        } else if ("datasource".equals(propName)) {
            STextFieldWithAutoCompletionWithPopup field = new STextFieldWithAutoCompletionWithPopup(editor.project, message("FieldGroupEditor.selectDatasource.description"));
            // false lists every data datasource, not only collections.
            field.setAutoCompletionItems(editor.getAllDataDatasource(false));

            // Changing the datasource re-points attribute completion at it.
            model.addModelValueChangeListener(new UpdateDatasourceListener(this));

            bindAndInit(((EditorTextField) field.getField()), model, commit);
            component = field;
        } else if ("generator".equals(propName)) {
            NavigateTextField field = new NavigateTextField(editor.codeNavigator);
            // The navigate action may fill in a generated method name and commits before
            // navigating; it captures form now, so the form must already be set.
            field.setAction(new FieldGeneratorNavigateAction(editor, field, form, commit));
            bind(field.getTextField(), model, valueModel, commit);
            component = field;
        } else if (LINK_INVOKE.equals(propName)) {
            // Before navigating to the invoke method, the form and then the whole dialog are
            // committed; the dialog commit closes the dialog when OK is enabled.
            NavigateTextField field = new LinkInvokeNavigateField(editor.project, editor.codeNavigator, () -> {
                commit.run();
                editor.commit();
            });
            bind(field.getTextField(), model, valueModel, commit);
            component = field;
        } else if (LINK_SCREEN.equals(propName)) {
            List<String> screenIds = new ArrayList<>();
            // Offers the id of each screen in the project.
            for (Screen scr : ScreenDesignHelper.getAllScreens(editor.studioProject)) {
                screenIds.add(scr.getId());
            }
            component = createComboBox(model, screenIds, true, true);
        } else if (LINK_SCREEN_OPEN_TYPE.equals(propName)) {
            // The choices are the ScreenOpenType constants themselves.
            component = createComboBox(model, asList(ScreenOpenType.values()), true, true);
        } else if ("optionsDatasource".equals(propName)) {
            STextFieldWithAutoCompletionWithPopup field = new STextFieldWithAutoCompletionWithPopup(editor.project, message("FieldGroupEditor.selectDatasource.description"));
            // Options datasources are limited to collections, and the create action makes a new
            // one from the chosen property.
            field.setAutoCompletionItems(editor.getAllDataDatasource(true));
            field.addAction(new CreateOptionDsAction(editor, form, field));
            bindAndInit(((EditorTextField) field.getField()), model, commit);
            component = field;
        } else if ("resolution".equals(propName)) {
            component = createComboBox(model, asList("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR"), true, true);
        } else if ("valueMode".equals(propName)) {
            component = createComboBox(model, asList("clear", "masked"), true, true);
        } else if ("width".equals(propName)) {
            component = createTextField(model, valueModel, commit);
        } else if ("validator".equals(propName)) {
            LinkLabel linkLabel = new LinkLabel("edit", null);
            FieldGroupFieldModel bean = presentationModel.getBean();
            // Without a bean the label gets no listener, and clicking it does nothing.
            if (bean != null) {
                linkLabel.setListener((aSource, aLinkData) -> {
                    ValidatorPropertyEditor validatorEditor = new ValidatorPropertyEditor(editor.project);
                    validatorEditor.setScreen(editor.screen);
                    // The validator editor starts from the bean's current validator and writes its
                    // result straight back into the bean, not through the form model.
                    validatorEditor.editProperty(bean.getValidator(), (value) -> bean.setValidator(((ValidatorValue) value)));
                }, null);
            }
            component = linkLabel;
        } else if (asList("caption", "contextHelpText", "dateFormat", "description", "inputPrompt").contains(propName)) {
            LocMessageField field = new ScreenLocMessageField(editor.project, editor.screen);
            bind(field.getTextField(), model, valueModel, commit);
            component = field;
        } else if (asList("id", "mask",
                "requiredMessage").contains(propName)) {
            component = createTextField(model, valueModel, commit);
            // Only id also repaints the tree node and follows the inheritance rule; mask and
            // requiredMessage stay plain text fields.
            if ("id".equals(propName)) {
                model.addModelValueChangeListener(new UpdateTreeNodeListener(editor));
                ObjectPropertyHelper.disableInheritanceField(propName, presentationModel, component);
            }
        } else if (asList("cols", "maxLength", "rows", "tabIndex").contains(propName)) {
            // cols, maxLength, rows and tabIndex take whole numbers.
            component = createIntegerField(model);
        } else if (asList("contextHelpTextHtmlEnabled",
                "custom", "editable", "enable", LINK,
                "required", "showSeconds", "visible").contains(propName)) {
            component = createCheckBox(model);
            if (LINK.equals(propName)) {
                // Toggling link shows or hides linkScreen, linkInvoke and linkScreenOpenType, and
                // clears them when it is turned off.
                model.addModelValueChangeListener(new UpdateLinkListeners(this));
            }
        }
        // Null for any property name not matched above.
        return component;
    }

    /**
     * The editor calls this right after construction, so actions and listeners created later see
     * the form.
     */
    public void setForm(SimplePropertyForm<FieldGroupFieldModel> form) {
        this.form = form;
    }
}
