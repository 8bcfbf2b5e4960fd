/*
 * Edits a pivot table aggregation in a dialog that puts a property form above a one-column table
 * of named properties. activate makes sure a value exists, binds the form to an
 * AggregationValueModelBean wrapping that value, and loads its PivotTableProperty children into
 * the table. buildValue writes the rows back into that same value object and keeps its
 * PivotTableFunction child. The form's "function" field is not a plain property: it is stored as a
 * PivotTableFunction child, which both the bean and buildValue find through findFunctionModel.
 * Each row with an empty name adds a validation message.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableColumn;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.JComponent;

public class PivotTableAggregationEditor extends ObjectPropertyEditableTableEditor {

    public PivotTableAggregationEditor(Project project) {
        super(project);

        setResizable(true);
        setTitle("Aggregation");
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // no stored dimensions, a fixed initial size is used instead
        setSize(500, 500);
        return null;
    }

    @Override
    protected ValueModelBean createNewItem() {
        // New rows wrap a fresh PivotTableProperty, the same type activate filters children by, so
        // added rows and loaded rows are handled alike.
        return new ValueModelBean<>(new PivotTableProperty());
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        // The single editable string column is bound to "name" and becomes column 0, which
        // activate gives a localized message cell editor.
        return ContainerUtil.immutableList(
                createStringEditableColumn("name")
        );
    }

    @Override
    protected void activate() {
        // Column 0 is the "name" column from createColumnMetaInfo, and its cells are edited
        // through a localized message field tied to the current project and screen.
        TableColumn captionColumn = table.getColumnModel().getColumn(0);

        captionColumn.setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));

        // The fresh aggregation goes into the field rather than a local, so the form bean and
        // buildValue work on the same object.
        if (value == null) {
            this.value = new PivotTableAggregation();
        }

        AggregationFormFieldFactory aggregationFormFieldFactory = new AggregationFormFieldFactory(this);
        ValueModelPropertyForm form = new ValueModelPropertyForm<>(aggregationFormFieldFactory);
        // The bean is given value itself, and its function setter adds and removes children
        // directly on that object.
        AggregationValueModelBean aggregationBean = new AggregationValueModelBean(value);
        // The factory builds components for these four names. "custom" exists only through the
        // extra property info the bean registers, and "function" is served by the bean's own
        // overrides.
        form.setBeanDataSource(aggregationBean, Arrays.asList("mode", "caption", "custom", "function"));
        form.setBorder(JBUI.Borders.emptyBottom(5));

        // Index 0 inserts the form before any component mainPanel already holds, and the
        // constraints wrap after it and let it fill the width.
        mainPanel.add(form, new CC().wrap().growX().width("100%").height("100%"), 0);

        // Only children that are PivotTableProperty instances become rows, and they keep their
        // child order.
        List data = StreamEx.of(value.getChildren())
                .select(PivotTableProperty.class)
                .map(ValueModelBean::new)
                .toList();
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        // Without a value an empty aggregation is returned and the table rows are not used.
        if (value == null) {
            return new PivotTableAggregation();
        }

        // The function child must be captured before the clear below, because clearing drops every
        // child.
        PivotTableFunction functionModel = findFunctionModel(value);

        // the function child is kept, the properties are replaced by the table rows
        value.getChildren().clear();
        // After the rebuild the function comes first, if there is one, then the rows in table
        // order, and any other children are gone. Example: children [property a, function,
        // property b] with table rows [a, b, c] become [function, a, b, c].
        if (functionModel != null) {
            value.getChildren().add(functionModel);
        }
        for (ValueModelBean vmb : model.getData()) {
            value.getChildren().add(vmb.getValueModel());
        }
        // The edited object itself is returned, whereas PivotTableColumnsEditor and
        // PivotTablePropertiesEditor build a new container.
        return value;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        // Each row with a null or empty name adds its own message, so two empty rows give two
        // identical entries. The index is only used to fetch the row.
        List<ValueModelBean> data = model.getData();
        for (int i = 0; i < data.size(); i++) {
            ValueModelBean bean = data.get(i);
            String name = (String) bean.getPropertyValue("name");

            if (StringUtil.isEmpty(name)) {
                info.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "name")));
            }
        }
    }

    @Nullable
    static PivotTableFunction findFunctionModel(ValueModel valueModel) {
        return StreamEx.of(valueModel.getChildren())
                .select(PivotTableFunction.class)
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the form's components by property name, and the editor reference supplies the project
     * and screen for the caption and function fields.
     */
    static class AggregationFormFieldFactory implements FormFieldFactory<ValueModelBean> {

        final PivotTableAggregationEditor editor;

        AggregationFormFieldFactory(PivotTableAggregationEditor editor) {
            this.editor = editor;
        }

        @javax.annotation.Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName) {
            // Any name other than the four handled below leaves component null, and null is
            // returned.
            FormValueModel model = formModel.getModel(propertyName);
            com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
            Runnable triggerCommit = formModel::triggerCommit;

            JComponent component = null;
            if ("mode".equals(propertyName)) {
                // The choices are the names of the PivotTableAggregation.Mode constants, offered
                // as strings.
                component = JFormHelper.createComboBox(
                        model,
                        new ArrayList<>(StreamEx.of(PivotTableAggregation.Mode.values()).map(Enum::name).toList()),
                        true,
                        true
                );

            }
            else if ("caption".equals(propertyName)) {
                LocMessageField field = new ScreenLocMessageField(editor.project, editor.screen);
                // Unlike the other fields, the caption text field is bound with both the trigger
                // channel and the commit callback.
                JFormHelper.bind(field.getTextField(), model, triggerChannel, triggerCommit);

                component = field;
            }
            else if ("custom".equals(propertyName)) {
                component = JFormHelper.createCheckBox(model);
            }
            else if ("function".equals(propertyName)) {
                // plain text editing when the JavaScript language is not available
                Language language = Language.findLanguageByID("JavaScript");

                // The customization gives the editor five additional lines, and the field is
                // created for the editor's project.
                EditorTextField editorTextField = EditorTextFieldProvider.getInstance()
                        .getEditorField(language == null ? PlainTextLanguage.INSTANCE : language, editor.project,
                                Collections.singleton((EditorCustomization) ex -> {
                                    EditorSettings settings = ex.getSettings();
                                    settings.setAdditionalLinesCount(5);
                                }));

                JFormHelper.bindAndInit(editorTextField, model, triggerCommit);
                component = editorTextField;

            }

            return component;
        }
    }

    static class AggregationValueModelBean extends ValueModelBean<ValueModel> {

        /**
         * "custom" is registered as an extra Boolean property that defaults to false, so the check
         * box created for it has a property to bind to.
         */
        public AggregationValueModelBean(ValueModel valueModel) {
            super(valueModel);

            additionalPropertyInfos.add(new ModelPropertyInfo("custom")
                    .defaultValue(false).typeClass(Boolean.class));
        }

        @Override
        public Object getPropertyValue(String propertyName) {
            // Reads the "function" entry of the PivotTableFunction child, so with no such child
            // the field shows null.
            if ("function".equals(propertyName)) {
                PivotTableFunction functionModel = PivotTableAggregationEditor.findFunctionModel(valueModel);

                return functionModel == null ? null : functionModel.getPropertyValue("function");
            }
            else {
                return super.getPropertyValue(propertyName);
            }
        }

        @Override
        public void setPropertyValue(String propertyName, Object propertyValue) {
            if ("function".equals(propertyName)) {
                // the function is stored as a PivotTableFunction child of the model
                PivotTableFunction functionModel = PivotTableAggregationEditor.findFunctionModel(valueModel);

                // The old child is dropped first so that at most one PivotTableFunction remains
                // after a set. When none exists, remove is called with null.
                valueModel.getChildren().remove(functionModel);

                // Only a non-empty String recreates the child, which is appended at the end of the
                // children. An empty string or null just clears the function. Example: setting ""
                // after a function was stored leaves no function child.
                if (propertyValue instanceof String && StringUtil.isNotEmpty((String)propertyValue)) {
                    functionModel = new PivotTableFunction("function");
                    functionModel.setPropertyValue("function", propertyValue);

                    valueModel.getChildren().add(functionModel);
                }
            }
            else {
                super.setPropertyValue(propertyName, propertyValue);
            }
        }
    }
}
