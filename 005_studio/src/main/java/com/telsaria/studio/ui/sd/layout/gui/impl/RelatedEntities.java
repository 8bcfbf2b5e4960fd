/*
 * Specializes PopupButton for a related-entities button that belongs to a table. It adds the
 * table-button settings as plain fields and reports the forTable property as required. Listing and
 * popup handling are inherited unchanged.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;

import java.util.Collections;
import java.util.List;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("relatedEntities")
public class RelatedEntities extends PopupButton implements TableButton, ActionsNotSupported, HasRequiredProperties {

    private String forTable;
    private String exclude;
    private String openType;
    /**
     * Separate from PopupButton's private field of the same name; the accessors here read and
     * write only this one.
     */
    private String componentStyleName;
    /**
     * Stored only; this class does not read it.
     */
    private RelatedEntitiesProperties properties;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public String getForTable() {
        return forTable;
    }

    @Override
    public void setForTable(String forTable) {
        this.forTable = forTable;
    }

    @Override
    public String getExclude() {
        return exclude;
    }

    @Override
    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    @Override
    public String getOpenType() {
        return openType;
    }

    @Override
    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public RelatedEntitiesProperties getProperties() {
        return properties;
    }

    public void setProperties(RelatedEntitiesProperties properties) {
        this.properties = properties;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Returns an immutable one-element list, so callers cannot add to it.
        return Collections.singletonList(GuiComponentProperties.TABLE_BUTTON_FOR_TABLE);
    }
}
