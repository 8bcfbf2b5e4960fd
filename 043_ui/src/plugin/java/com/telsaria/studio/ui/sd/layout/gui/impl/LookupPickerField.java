/*
 * Designer model of a picker field whose inner editor is a combo box, adding options-source,
 * null-option, filter-mode, validator and expand-ratio settings. It overrides PickerField hooks to
 * supply the inner combo box through createField and the action ids "lookup" and "open" through
 * getDefaultActionIds. The input-prompt methods forward to the inherited field member, and of the
 * added setters only setBoxExpandRatio does more than store its value.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.components.InternalComboBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.ComboBox;

import java.util.Arrays;
import java.util.Collection;

@VaadinComponent(ComboBox.class)
@DisplayName("lookupPickerField")
public class LookupPickerField extends PickerField implements HasInputPrompt, HasOptionsDatasource {
    private String optionsDatasource;
    private String nullName;
    private String filterMode = "CONTAINS";
    private ValidatorValue validator;
    private boolean nullOptionVisible = true;
    private String optionsContainer;
    private float boxExpandRatio;

    @Override
    protected Collection<? extends String> getDefaultActionIds() {
        // Arrays.asList gives a fixed-size list, so adding or removing ids on the returned
        // collection throws UnsupportedOperationException.
        return Arrays.asList("lookup", "open");
    }

    @Override
    protected AbstractField createField() {
        return new InternalComboBox();
    }

    @Override
    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    @Override
    public void setOptionsDatasource(String optionsDatasource) {
        this.optionsDatasource = optionsDatasource;
    }

    @Override
    public String getOptionsContainer() {
        return optionsContainer;
    }

    @Override
    public void setOptionsContainer(String optionsContainer) {
        this.optionsContainer = optionsContainer;
    }

    public String getNullName() {
        return nullName;
    }

    public void setNullName(String nullName) {
        this.nullName = nullName;
    }

    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    @Override
    public ValidatorValue getValidator() {
        return validator;
    }

    @Override
    public void setValidator(ValidatorValue validator) {
        this.validator = validator;
    }

    public boolean isNullOptionVisible() {
        return nullOptionVisible;
    }

    public void setNullOptionVisible(boolean nullOptionVisible) {
        this.nullOptionVisible = nullOptionVisible;
    }

    @Override
    public String getInputPrompt() {
        // Returns null whenever the inner field does not implement HasInputPrompt, including when
        // it is null.
        if (field instanceof HasInputPrompt) {
            return ((HasInputPrompt) field).getInputPrompt();
        }
        return null;
    }

    /**
     * The cast requires the inner field to be a ComboBox; any other type makes this throw
     * ClassCastException, and a null field a NullPointerException.
     */
    @Override
    public void setInputPrompt(String s) {
        ((ComboBox) field).setInputPrompt(s);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Takes effect at once only under an AbstractOrderedLayout parent; otherwise the ratio is
        // just stored for getBoxExpandRatio.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this field corresponds to, not this class's
        // own name.
        return "com.telsaria.cuba.gui.components.LookupPickerField";
    }
}
