package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;

/**
 * GUI entity's field component editor class.
 */
public interface GuiField extends GuiComponent, AttributeDataAware, GuiComponent.Editable, GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon, GuiComponent.HasRequirements, GuiComponent.HasContextHelp {

    /**
     * Validator for the field. Binding, editing, caption and requirement come from the listed
     * interfaces.
     */
    ValidatorValue getValidator();

    void setValidator(ValidatorValue validator);

    ValidatorsValue getValidatorsValue();

    void setValidatorsValue(ValidatorsValue validatorsValue);
}
