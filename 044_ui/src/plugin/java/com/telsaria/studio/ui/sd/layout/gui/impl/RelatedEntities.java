/*
 * A designer element for a related-entities button that builds on PopupButton with table-button
 * settings. These are the target table, an exclusion string, an open type and a properties object,
 * all kept as plain values for their getters. The element reports the for-table property as
 * required and rejects every component offered as a child.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("relatedEntities")
public class RelatedEntities extends PopupButton
        implements ActionsNotSupported, HasRequiredProperties, TableButton {

    /**
     * The property that getRequiredProperties reports as required.
     */
    private String forTable;
    private String exclude;
    private String openType;
    private String componentStyleName;

    private String css;
    /**
     * Null until setProperties is called; it is returned exactly as it was given.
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
        // Collections.singletonList returns an immutable one-element list, so a caller that tries
        // to add to it gets UnsupportedOperationException.
        return Collections.singletonList(GuiComponentProperties.TABLE_BUTTON_FOR_TABLE);
    }

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public boolean canContain(Component component) {
        // Returns false for every argument, including null, so no component is accepted as a
        // child.
        return false;
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed name that does not depend on any instance state.
        return "com.telsaria.cuba.gui.components.RelatedEntities";
    }
}
