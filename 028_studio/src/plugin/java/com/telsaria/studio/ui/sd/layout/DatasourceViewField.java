/*
 * Bridges a view value and a combo box in both directions. A user pick goes through toValue and
 * becomes the field value, with the inline key swapped for the datasource's View. A value set by
 * code goes through setInternalValue back into the combo box, with a View shown as the inline key.
 * The updatingComboBox flag stops that write-back from looping into setValue.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;

import java.util.Map;

/**
 * Field of a datasource's view: a combo box of the view names the view property offers, where a
 * name may also be typed. An inline view (a View the datasource holds) shows as
 * DatasourceViewComponentProperty.INLINE_VIEW_KEY, and choosing that key keeps the datasource's
 * inline view as the value.
 */
public class DatasourceViewField extends CustomField<Object> {

    private final ComboBox comboBox = new ComboBox();
    private final Component component;
    /**
     * This is true only while setInternalValue writes into the combo box.
     */
    private boolean updatingComboBox;

    public DatasourceViewField(Map<Object, String> options, Component component, Project project, MainUi app) {
        this.component = component;
        comboBox.setWidth("100%");
        comboBox.setImmediate(true);
        comboBox.setNewItemsAllowed(true);
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        for (Map.Entry<Object, String> option : options.entrySet()) {
            comboBox.addItem(option.getKey());
            comboBox.setItemCaption(option.getKey(), option.getValue());
        }
        comboBox.addValueChangeListener(event -> {
            // Combo changes made by setInternalValue are skipped, so only user picks reach
            // setValue.
            if (!updatingComboBox) {
                setValue(toValue(comboBox.getValue()));
            }
        });
    }

    private Object toValue(Object selected) {
        if (DatasourceViewComponentProperty.INLINE_VIEW_KEY.equals(selected)
                && component instanceof NoGuiComponent.HasDatasourceView) {
            Object viewObject = ((NoGuiComponent.HasDatasourceView) component).getViewObject();
            // When the component holds no View, the inline key itself stays the value.
            if (viewObject instanceof View) {
                return viewObject;
            }
        }
        return selected;
    }

    @Override
    protected void setInternalValue(Object newValue) {
        super.setInternalValue(newValue);
        // A View can't be a combo item, so it is shown as the inline key.
        Object itemId = newValue instanceof View ? DatasourceViewComponentProperty.INLINE_VIEW_KEY : newValue;
        updatingComboBox = true;
        boolean wasReadOnly = comboBox.isReadOnly();
        // Read-only is lifted for the write because a read-only combo box rejects setValue, and
        // the finally block restores it.
        comboBox.setReadOnly(false);
        try {
            // A value missing from the options, such as a typed name, is added as an item so it
            // can be selected.
            if (itemId != null && !comboBox.containsId(itemId)) {
                comboBox.addItem(itemId);
            }
            comboBox.setValue(itemId);
        } finally {
            comboBox.setReadOnly(wasReadOnly);
            updatingComboBox = false;
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        comboBox.setReadOnly(readOnly);
    }

    @Override
    protected Component initContent() {
        return comboBox;
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }
}
