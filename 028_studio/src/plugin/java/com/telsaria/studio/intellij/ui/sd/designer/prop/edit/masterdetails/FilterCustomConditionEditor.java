/*
 * Edits a filter's custom conditions as a master-details list. activate wraps each
 * FilterCustomItem child of the current value in a ValueModelBean and loads the beans into the
 * table model. The form for the selected row edits one bean's properties, and buildValue collects
 * the beans' items into a fresh FilterCustomCondition. Children of any other type are skipped on
 * load, so they do not appear in the rebuilt value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Master-details editor of a filter's custom conditions: the table lists each condition's name,
 * the form below edits its name, caption, parameter class, join and where clause.
 */
public class FilterCustomConditionEditor extends ObjectPropertyMasterDetailsEditor<ValueModelBean<FilterCustomItem>> {

    /**
     * The same list is returned as the known attributes and bound as each row form's fields, in
     * this order.
     */
    private static final List<String> PROPERTIES = Arrays.asList(FilterCustomItem.NAME, FilterCustomItem.CAPTION,
            FilterCustomItem.PARAM_CLASS, FilterCustomItem.JOIN, FilterCustomItem.WHERE);

    public FilterCustomConditionEditor(Project project) {
        super(project);
        setTitle("Custom");
        init();
    }

    @Override
    protected List<String> getKnownAttributes() {
        return PROPERTIES;
    }

    @Override
    protected void activate() {
        List<ValueModelBean<FilterCustomItem>> items = new ArrayList<>();
        // A null value leaves the table empty, because an empty list is still passed to setData.
        if (value != null) {
            for (ValueModel child : value.getChildren()) {
                if (child instanceof FilterCustomItem) {
                    items.add(new ValueModelBean<>((FilterCustomItem) child));
                }
            }
        }
        model.setData(items);
    }

    @Override
    protected ValueModel buildValue() {
        // The conditions follow the table's order.
        FilterCustomCondition condition = new FilterCustomCondition();
        // A new condition object is built on every call, so its ancestor link has to be set
        // explicitly here.
        condition.setAncestorModel(ancestorValue);
        for (ValueModelBean<FilterCustomItem> item : model.getData()) {
            condition.getChildren().add(item.getValueModel());
        }
        return condition;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<ValueModelBean<FilterCustomItem>> createPropertiesForm(ValueModelBean<FilterCustomItem> item) {
        ValueModelPropertyForm<ValueModelBean<FilterCustomItem>> form = new ValueModelPropertyForm<>(new CustomFormFieldFactory());
        // Each row gets its own form bound to that row's bean, with one field per entry of
        // PROPERTIES made by CustomFormFieldFactory.
        form.setBeanDataSource(item, PROPERTIES);
        return form;
    }

    @NotNull
    @Override
    protected ValueModelBean<FilterCustomItem> createNewItem() {
        // A new row starts from an empty FilterCustomItem, so its name is blank until typed, and
        // the name field's required validator flags it.
        return new ValueModelBean<>(new FilterCustomItem());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean<FilterCustomItem>, ?>> createColumnMetaInfo() {
        // The table has a single column, which reads each bean's name as a String.
        return ImmutableList.of(
                new ColumnMetaInfo<>(FilterCustomItem.NAME, item -> item.getStringValue(FilterCustomItem.NAME), String.class)
        );
    }

    class CustomFormFieldFactory implements FormFieldFactory<ValueModelBean<FilterCustomItem>> {

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<ValueModelBean<FilterCustomItem>> formModel, String property) {
            FormValueModel model = formModel.getModel(property);
            com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
            Runnable commit = formModel::triggerCommit;

            // The caption gets a localized-message field tied to the current screen and is bound
            // through its inner text field. The early return means it gets no validator.
            if (FilterCustomItem.CAPTION.equals(property)) {
                LocMessageField locMessageField = new ScreenLocMessageField(project, screen);
                JFormHelper.bind(locMessageField.getTextField(), model, triggerChannel, commit);
                return locMessageField;
            }
            // Every other property, including the parameter class, join and where clause, becomes
            // a plain text field.
            JComponent field = JFormHelper.createTextField(model, triggerChannel, commit);
            if (FilterCustomItem.NAME.equals(property)) {
                // the table shows the name, and a condition without one is not saved
                model.addModelValueChangeListener(new UpdateTableIdColumnListener(FilterCustomConditionEditor.this, table));
                // The message is built from the property id rather than from a localized caption.
                model.addValidator(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", property), field));
            }
            return field;
        }
    }
}
