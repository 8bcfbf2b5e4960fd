/*
 * Defines a contract for data-bound, editable fields with a caption and description. It adds a
 * required flag, the message shown for that flag, and a validator value.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;

public interface GuiField extends AttributeDataAware, GuiComponent, GuiComponent$Editable, GuiComponent$HasCaption, GuiComponent$HasDescription {

    boolean isRequired();
    void setRequired(boolean isRequired);

    String getRequiredMessage();
    void setRequiredMessage(String requiredMessage);

    ValidatorValue getValidator();
    void setValidator(ValidatorValue validator);
}
