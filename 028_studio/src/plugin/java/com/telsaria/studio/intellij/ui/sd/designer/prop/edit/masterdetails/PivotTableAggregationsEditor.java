/*
 * Edits a pivot table's aggregations in a master-details dialog: a table lists one row per
 * aggregation by caption, and the selected row gets a form with caption, mode, custom and function
 * fields. activate loads the existing PivotTableAggregation children into the table model,
 * creating an empty container when there is none, and puts a combo box for the container's default
 * mode at the top of the panel. buildValue writes the rows back into that same container by
 * clearing its children and adding each row's item in table order. Both field factories take their
 * mode choices from the names of the PivotTableAggregation.Mode enum.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.AggregationsModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;
import com.intellij.util.ui.JBUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PivotTableAggregationsEditor extends ObjectPropertyMasterDetailsEditor<AggregationsModel> {

    public PivotTableAggregationsEditor(Project project) {
        super(project);
        setTitle("Aggregations");
        init();
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<AggregationsModel> createPropertiesForm(AggregationsModel newItem) {
        PivotTableAggregationsEditor.AggregationsFormFieldFactory factory = new PivotTableAggregationsEditor.AggregationsFormFieldFactory(this);
        SimplePropertyForm<AggregationsModel> form = new SimplePropertyForm<>(factory);

        // Only these four property ids get a field, and each one is passed to
        // AggregationsFormFieldFactory.createComponent, so a new id here needs a matching branch
        // there or it gets no component.
        form.setBeanDataSource(newItem, Arrays.asList("caption", "mode", "custom", "function"));
        return form;
    }

    @NotNull
    @Override
    protected AggregationsModel createNewItem() {
        // A new row wraps a fresh PivotTableAggregation, and buildValue later adds that object to
        // the container through getItem.
        return new AggregationsModel(new PivotTableAggregation());
    }

    @Override
    protected List<ColumnMetaInfo<AggregationsModel, ?>> createColumnMetaInfo() {
        // The table has a single caption column, which the caption field's
        // UpdateTableIdColumnListener refreshes as the text is edited.
        return ImmutableList.of(
                new ColumnMetaInfo<>("caption", AggregationsModel::getCaption, String.class)
        );
    }

    @Override
    protected List<String> getKnownAttributes() {
        return null;
    }

    @Override
    protected void activate() {
        // With no existing value, an empty container is made here so that the ValueModelBean and
        // the loop below have an object to work on; buildValue then reuses this same instance.
        if (value == null) {
            value = new PivotTableAggregations();
        }

        PivotTableAggregationsEditor.DefaultFormFieldFactory formFieldFactory = new PivotTableAggregationsEditor.DefaultFormFieldFactory(this);
        ValueModelPropertyForm<ValueModelBean> modelFn = new ValueModelPropertyForm<>(formFieldFactory);

        modelFn.setBeanDataSource(new ValueModelBean(value), Collections.singletonList("default"));
        modelFn.setBorder(JBUI.Borders.emptyBottom(5));

        // Index 0 puts the form ahead of the table already in mainPanel; wrap ends the row and
        // growX with 100% width stretches it across the dialog.
        mainPanel.add(modelFn, new CC().wrap().growX().width("100%"), 0); // add before table


        List<AggregationsModel> aggregationsModels = new ArrayList<>();
        // Children of any other type get no row, and because buildValue clears all children before
        // re-adding the rows, they are not in the saved value.
        for (ValueModel child : value.getChildren()) {
            if (child instanceof PivotTableAggregation) {
                aggregationsModels.add(new AggregationsModel(((PivotTableAggregation) child)));
            }
        }

        model.setData(aggregationsModels);
    }

    @Override
    protected ValueModel buildValue() {
        // The instance from activate is reused through the cast, so what the "default" form wrote
        // to the container is kept and only its children are replaced.
        final PivotTableAggregations aggregations = value == null ? new PivotTableAggregations() : (PivotTableAggregations) this.value;

        aggregations.setAncestorModel(ancestorValue);
        // The children are cleared and then re-added in table order, so a deleted or moved row is
        // reflected; for example, three rows with one deleted leave two children.
        aggregations.getChildren().clear();

        for (AggregationsModel aggregationsModel : model.getData()) {
            aggregations.getChildren().add(aggregationsModel.getItem());
        }

        return aggregations;
    }

    final List<String> getModeOptions() {
        // Enum constants become their names in declaration order; this one list feeds both the row
        // form's mode combo and the default combo.
        return StreamEx.of(PivotTableAggregation.Mode.values()).map(Enum::name).toList();
    }

    class AggregationsFormFieldFactory implements FormFieldFactory<AggregationsModel> {
        /**
         * Kept so the caption field's table listener can be given this editor.
         */
        private final PivotTableAggregationsEditor editor;

        AggregationsFormFieldFactory(PivotTableAggregationsEditor editor) {
            this.editor = editor;
        }

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<AggregationsModel> formPresentationModel, String fieldId) {
            FormValueModel model = formPresentationModel.getModel(fieldId);
            com.jgoodies.binding.value.ValueModel triggerChannel = formPresentationModel.getTriggerChannel();
            // Committing after each change pushes edits into the bean as they happen instead of
            // waiting for a separate commit.
            Runnable afterChangeHandler = formPresentationModel::triggerCommit;

            if ("caption".equals(fieldId)) {
                // The field is built with the enclosing editor's project and screen.
                LocMessageField locMessageField = new ScreenLocMessageField(project, screen);

                // Add update table listener because row title contains value from this field
                model.addModelValueChangeListener(new UpdateTableIdColumnListener(editor, table));
                JFormHelper.bind(locMessageField.getTextField(), model, triggerChannel, afterChangeHandler);

                return locMessageField;
            }

            if ("mode".equals(fieldId)) {
                return JFormHelper.createComboBox(model, getModeOptions(), true, true);
            }

            if ("custom".equals(fieldId)) {
                return JFormHelper.createCheckBox(model);
            }

            if ("function".equals(fieldId)) {
                // findLanguageByID returns null when no JavaScript language is registered, and the
                // field then falls back to plain text.
                Language lang = Language.findLanguageByID("JavaScript");

                // This local variable hides the editor field inside this branch; the customization
                // adds five extra lines so the field opens taller than a single line.
                EditorTextField editor = EditorTextFieldProvider.getInstance()
                        .getEditorField(lang != null ? lang : PlainTextLanguage.INSTANCE, project,
                                Collections.singleton((EditorCustomization) editor1 -> editor1.getSettings().setAdditionalLinesCount(5)));

                JFormHelper.bindAndInit(editor, model, afterChangeHandler);
                return editor;
            }

            // Any other field id gets no component.
            return null;
        }
    }

    /**
     * Ignores the field id and always returns the mode combo box; activate passes only the
     * "default" id to the form that uses it.
     */
    private class DefaultFormFieldFactory implements FormFieldFactory<ValueModelBean> {
        private final PivotTableAggregationsEditor editor;

        DefaultFormFieldFactory(PivotTableAggregationsEditor editor) {
            this.editor = editor;
        }

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<ValueModelBean> formPresentationModel, String fieldId) {
            FormValueModel model = formPresentationModel.getModel(fieldId);

            return JFormHelper.createComboBox(model, editor.getModeOptions(), true, true);
        }
    }
}
