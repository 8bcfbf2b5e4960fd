/*
 * Edits a pivot table's derived properties in a master-details dialog: a table lists one row per
 * property by caption, and the selected row gets a form with a caption field and a function
 * editor. activate fills the table from the PivotTableDerivedProperty children of the current
 * value, or with no rows when there is none. buildValue always makes a new container holding the
 * rows' items with the ancestor link set, so nothing else from the old value carries over.
 * doValidateAll adds a required-field error for each row with a form whose caption is blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.DerivedPropertiesModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PivotTableDerivedPropertiesEditor extends ObjectPropertyMasterDetailsEditor<DerivedPropertiesModel> {

    public PivotTableDerivedPropertiesEditor(Project project) {
        super(project);
        setTitle("Derived Properties");
        init();
    }

    @Override
    protected List<String> getKnownAttributes() {
        return null;
    }

    @Override
    protected void activate() {
        if (value == null) {
            // With no value the table starts empty; buildValue never reads value, so saving from
            // this state still yields an empty container.
            model.setData(Collections.emptyList());
            return;
        }

        List<DerivedPropertiesModel> items = new ArrayList<>();
        for (ValueModel child : value.getChildren()) {
            if (child instanceof PivotTableDerivedProperty) {
                // Children that are not PivotTableDerivedProperty are skipped and so are absent
                // from the value buildValue makes.
                items.add(new DerivedPropertiesModel(child));
            }
        }

        model.setData(items);
    }

    @Override
    protected ValueModel buildValue() {
        // A fresh container is built on every call, unlike the aggregations editor, which reuses
        // its existing value.
        final PivotTableDerivedProperties derivedProperties = new PivotTableDerivedProperties();
        derivedProperties.setAncestorModel(ancestorValue);

        for (DerivedPropertiesModel derivedPropertiesModel : model.getData()) {
            derivedProperties.getChildren().add(derivedPropertiesModel.getItem());
        }

        return derivedProperties;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // The superclass result is copied into a new list so the caption errors can be appended to
        // it.
        List<ValidationInfo> infos = new ArrayList<>(super.doValidateAll());

        // The loop variable hides the model field, but the getData call in the loop header is
        // outside its scope and still reads the table model.
        for (DerivedPropertiesModel model : model.getData()) {
            // A row with no form yet returns null and is skipped, so a blank caption on it is not
            // reported.
            AbstractPropertyForm<DerivedPropertiesModel> form = findFormByValue(model);
            if (form != null) {
                // isBlank counts null, empty and whitespace-only text as missing, so a caption of
                // "  " fails; the error is tied to the caption field so the dialog can point at
                // it.
                if (StringUtils.isBlank(model.getCaption())) {
                    infos.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "caption"), form.getField("caption")));
                }
            }
        }

        return infos;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<DerivedPropertiesModel> createPropertiesForm(DerivedPropertiesModel newItem) {
        DerivedFormFieldFactory formFieldFactory = new DerivedFormFieldFactory(this);
        SimplePropertyForm<DerivedPropertiesModel> form = new SimplePropertyForm<>(formFieldFactory);
        // Only caption and function get fields, each built by
        // DerivedFormFieldFactory.createComponent.
        form.setBeanDataSource(newItem, Arrays.asList("caption", "function"));

        return form;
    }

    @NotNull
    @Override
    protected DerivedPropertiesModel createNewItem() {
        // A new row wraps a fresh PivotTableDerivedProperty, which buildValue adds to the
        // container through getItem.
        return new DerivedPropertiesModel(new PivotTableDerivedProperty());
    }

    @Override
    protected List<ColumnMetaInfo<DerivedPropertiesModel, ?>> createColumnMetaInfo() {
        // The single caption column is refreshed by the caption field's
        // UpdateTableIdColumnListener while the caption is typed.
        return ImmutableList.of(
                new ColumnMetaInfo<>("caption", DerivedPropertiesModel::getCaption, String.class)
        );
    }

    class DerivedFormFieldFactory implements FormFieldFactory<DerivedPropertiesModel> {

        /**
         * Kept so the caption field's table listener can be given this editor.
         */
        private final PivotTableDerivedPropertiesEditor editor;

        DerivedFormFieldFactory(PivotTableDerivedPropertiesEditor editor) {
            this.editor = editor;
        }

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<DerivedPropertiesModel> formPresentationModel, String field) {
            FormValueModel model = formPresentationModel.getModel(field);
            com.jgoodies.binding.value.ValueModel triggerChannel = formPresentationModel.getTriggerChannel();
            // Committing after each change pushes edits into the bean as they happen instead of
            // waiting for a separate commit.
            Runnable afterChangeHandler = formPresentationModel::triggerCommit;

            if ("caption".equals(field)) {
                // The field is built with the enclosing editor's project and screen.
                LocMessageField locMessageField = new ScreenLocMessageField(project, screen);

                // Add update table listener because row title contains value from this field
                model.addModelValueChangeListener(new UpdateTableIdColumnListener(editor, table));
                JFormHelper.bind(locMessageField.getTextField(), model, triggerChannel, afterChangeHandler);

                return locMessageField;
            }

            if ("function".equals(field)) {
                // findLanguageByID returns null when no JavaScript language is registered, and the
                // field then falls back to plain text.
                Language lang = Language.findLanguageByID("JavaScript");

                // This local variable hides the editor field inside this branch; the customization
                // adds five extra lines so the function editor opens taller than a single line.
                EditorTextField editor = EditorTextFieldProvider.getInstance()
                        .getEditorField(lang != null ? lang : PlainTextLanguage.INSTANCE, project,
                                Collections.singleton((EditorCustomization) editor1 -> editor1.getSettings().setAdditionalLinesCount(5)));

                JFormHelper.bindAndInit(editor, model, afterChangeHandler);
                return editor;
            }
            // Any field id other than caption or function gets no component.
            return null;
        }
    }
}
