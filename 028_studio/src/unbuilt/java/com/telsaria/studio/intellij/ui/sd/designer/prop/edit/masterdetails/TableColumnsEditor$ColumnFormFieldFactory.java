package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.MainResourceBundle;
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.TableColumnModel;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Builds the editor component for each column attribute and returns null for any name it does not
 * handle. The form is set later through setForm, and the listeners read it when an event fires.
 */
class TableColumnsEditor$ColumnFormFieldFactory implements FormFieldFactory<TableColumnModel> {

    final TableColumnsEditor editor;
    SimplePropertyForm<TableColumnModel> form;

    TableColumnsEditor$ColumnFormFieldFactory(TableColumnsEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<TableColumnModel> model, String fieldName) {
        FormValueModel<String> valueModel = model.getModel(fieldName);
        ValueModel triggerChannel = model.getTriggerChannel();
        Runnable commitCallback = model::triggerCommit;
        // Built for every field, but only the required validators below use it.
        String requiredMsg = MainResourceBundle.message("fieldRequiredMsg", fieldName);
        JComponent field = null;

        if ("id".equals(fieldName)) {
            // A data grid id may be empty when property is given, so it gets a plain field with no
            // RequiredValidator. A table id is required and completes from entity attributes.
            if (editor.dataGrid) {
                // Keeps the id column (index 0) of the list in step with edits.
                valueModel.addModelValueChangeListener(new ObjectPropertyMasterDetailsEditor$UpdateTableIdColumnListener(editor, editor.table));
                field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            } else {
                EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project,
                        new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils));
                valueModel.addValidator(new RequiredValidator(requiredMsg, entField));
                valueModel.addModelValueChangeListener(new ObjectPropertyMasterDetailsEditor$UpdateTableIdColumnListener(editor, editor.table));
                JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
                field = entField;
            }
            ObjectPropertyHelper.disableInheritanceField(fieldName, model, field);
        } else if ("align".equals(fieldName)) {
            field = JFormHelper.createComboBox(valueModel, Arrays.asList("LEFT", "CENTER", "RIGHT"), true, true);
        } else if ("caption".equals(fieldName) || "description".equals(fieldName)) {
            field = new ScreenLocMessageField(editor.project, editor.screen);
            JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
        } else if ("collapsed".equals(fieldName) || "collapsible".equals(fieldName)
                || "group".equals(fieldName) || "visible".equals(fieldName)
                || "aggregationEditable".equals(fieldName) || "resizable".equals(fieldName) || "sortable".equals(fieldName)) {
            field = JFormHelper.createCheckBox(valueModel);
        } else if ("editable".equals(fieldName)) {
            field = JFormHelper.createCheckBox(valueModel);
            valueModel.addModelValueChangeListener(new TableColumnsEditor$ColumnFormFieldFactory$UpdateEditableListener(this));
        } else if ("optionsContainer".equals(fieldName) || "optionsDatasource".equals(fieldName)) {
            // Only collection datasources are offered, listed by component id. Both options
            // attributes use the same list.
            List<String> dataSources = ModelHelper.findRootWindowNN(editor.component).getAllDataDatasources().stream()
                    .filter(AbstractDataDatasource::isCollection)
                    .map(datasource -> datasource.getComponentId())
                    .collect(Collectors.toList());
            // A change here points captionProperty completion at the chosen options data.
            valueModel.addModelValueChangeListener(new TableColumnsEditor$ColumnFormFieldFactory$UpdateOptionsDataListener(this));
            field = JFormHelper.createComboBox(valueModel, dataSources,true, true);
        } else if ("captionProperty".equals(fieldName)) {
            EntityAttributeTextCompletionProvider completionProvider =
                    new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils);
            // captionProperty does not complete against the component's own datasource.
            // UpdateOptionsDataListener supplies the datasource id instead.
            completionProvider.setUseComponentDs(false);
            EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project, completionProvider);
            JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
            field = entField;
        } else if ("formatter".equals(fieldName)) {
            LinkLabel linkLabel = new LinkLabel("edit", null);
            TableColumnModel columnModel = model.getBean();
            // With no bean, the link does nothing.
            if (columnModel != null) {
                linkLabel.setListener((linkLabel1, linkPressed) -> {
                    FormatterPropertyEditor propertyEditor = new FormatterPropertyEditor(editor.project);
                    propertyEditor.setScreen(editor.screen);
                    propertyEditor
                            .editProperty(columnModel.getFormatter(),
                                    newValue -> columnModel.setFormatter((FormatterValue) newValue));
                }, null);
            }
            field = linkLabel;
        } else if ("expandRatio".equals(fieldName) || "width".equals(fieldName) || "maximumWidth".equals(fieldName)
                || "minimumWidth".equals(fieldName) || "maxTextLength".equals(fieldName)) {
            field = JFormHelper.createIntegerField(valueModel);
        } else if ("aggregationStrategyClass".equals(fieldName)) {
            field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
        } else if ("generator".equals(fieldName)) {
            NavigateTextField navigateTextField = new NavigateTextField(editor.codeNavigator);
            // This captures the form as it is now. createPropertiesForm calls setForm before
            // setBeanDataSource, so the form is already set when fields are created.
            navigateTextField.setAction(new TableColumnsEditor$GeneratorNavigateAction(editor, navigateTextField, form, commitCallback));
            JFormHelper.bind(navigateTextField.getTextField(), valueModel, triggerChannel, commitCallback);
            field = navigateTextField;
        } else if ("link".equals(fieldName)) {
            field = JFormHelper.createCheckBox(valueModel);
            valueModel.addModelValueChangeListener(new TableColumnsEditor$ColumnFormFieldFactory$UpdateLinkListener(this));
        } else if ("linkInvoke".equals(fieldName)) {
            // Navigating commits this field and then the whole editor, so the value is saved
            // before code opens.
            NavigateTextField navigateTextField = new LinkInvokeNavigateField(editor.project, editor.codeNavigator, () -> {
                commitCallback.run();
                editor.commit();
            });
            JFormHelper.bind(navigateTextField.getTextField(), valueModel, triggerChannel, commitCallback);
            field = navigateTextField;
        } else if ("linkScreen".equals(fieldName)) {
            List<String> windows = new ArrayList<>();
            // Offers the ids of every screen in the project.
            for (Screen screen : ScreenDesignHelper.getAllScreens(editor.studioProject)) {
                windows.add(screen.getId());
            }
            field = JFormHelper.createComboBox(valueModel, windows, true, true);
        } else if ("linkScreenOpenType".equals(fieldName)) {
            field = JFormHelper.createComboBox(valueModel, Arrays.asList(OpenType.values()), true, true);
        } else if ("aggregation".equals(fieldName)) {
            field = JFormHelper.createCheckBox(valueModel);
            valueModel.addModelValueChangeListener(new TableColumnsEditor$ColumnFormFieldFactory$UpdateAggregationListener(this));
        } else if ("aggregationType".equals(fieldName)) {
            field = JFormHelper.createComboBox(valueModel,
                    Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX"),
                    true, true);
        } else if ("aggregationValueDescription".equals(fieldName)) {
            field = new ScreenLocMessageField(editor.project, editor.screen);
            JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
        } else if ("collapsingToggleCaption".equals(fieldName)) {
            field = new ScreenLocMessageField(editor.project, editor.screen);
            JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
        } else if ("property".equals(fieldName)) {
            EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project,
                    new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils));
            valueModel.addValidator(new RequiredValidator(requiredMsg, entField));
            // Index 1 is the property column that createColumnMetaInfo adds only for data grids.
            valueModel.addModelValueChangeListener(new ObjectPropertyMasterDetailsEditor$UpdateTableIdColumnListener(editor, editor.table, 1));
            JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
            ObjectPropertyHelper.disableInheritanceField(fieldName, model, entField);
            field = entField;
        }
        return field;
    }

    public void setForm(SimplePropertyForm<TableColumnModel> form) {
        this.form = form;
    }
}
