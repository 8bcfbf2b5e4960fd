/*
 * Describes a lookup picker for the design-time preview. createField supplies a ComboBox as the
 * picker's text part. The setters keep the designer's values in fields for the getters, and
 * null-selection and input-prompt changes are also pushed straight into that combo box. The
 * options datasource, filter mode and null name are only held and read back.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.ComboBox;

/**
 * Design-time lookupPickerField: a picker field whose text part is a combo box filled from an
 * options datasource.
 */
@VaadinComponent(ComboBox.class)
@DisplayName("lookupPickerField")
public class LookupPickerField extends PickerField implements HasOptionsDatasource, HasInputPrompt {

    private String optionsDatasource;
    /**
     * Kept as the given string; nothing here checks it against a fixed set of modes, and it is not
     * applied to the combo box.
     */
    private String filterMode = "CONTAINS";
    private String nullName;
    private boolean nullOptionVisible = true;

    /**
     * Reads nullOptionVisible at the moment it runs, so the new combo box starts with whatever
     * value the flag holds then.
     */
    @Override
    protected AbstractField createField() {
        ComboBox comboBox = new ComboBox();
        comboBox.setNullSelectionAllowed(nullOptionVisible);
        return comboBox;
    }

    @Override
    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    public void setOptionsDatasource(String optionsDatasource) {
        this.optionsDatasource = optionsDatasource;
    }

    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    public String getNullName() {
        return nullName;
    }

    public void setNullName(String nullName) {
        this.nullName = nullName;
    }

    public boolean isNullOptionVisible() {
        return nullOptionVisible;
    }

    /**
     * Updates the flag and the live combo box together; the cast throws ClassCastException if
     * field holds anything other than a ComboBox.
     */
    public void setNullOptionVisible(boolean nullOptionVisible) {
        this.nullOptionVisible = nullOptionVisible;
        ((ComboBox) field).setNullSelectionAllowed(nullOptionVisible);
    }

    /**
     * The prompt is not stored in this class; it lives only in the combo box, so both the getter
     * and the setter go through the cast.
     */
    @Override
    public String getInputPrompt() {
        return ((ComboBox) field).getInputPrompt();
    }

    @Override
    public void setInputPrompt(String inputPrompt) {
        ((ComboBox) field).setInputPrompt(inputPrompt);
    }
}
