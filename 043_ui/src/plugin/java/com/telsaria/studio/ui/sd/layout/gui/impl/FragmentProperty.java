/*
 * A single name, value and ref entry of a fragment, kept inside FragmentProperties. It extends
 * Vaadin's Label but keeps its value in its own field. The overridden setValue does not call
 * Label's setter, so the text Label holds is not changed by it. Most designer properties are fixed
 * stubs: css, alignment, id and style name read as null, enablement and visibility as false, and
 * the expand ratio as 0. Their setters do nothing. Only the internal id and the inheritance state
 * and map are actually stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VisibilityNotSupported;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("property")
public class FragmentProperty extends com.vaadin.ui.Label implements AlignNotSupported,
                                                       CssNotSupported,
                                                       EnableNotSupport,
                                                       GuiComponent,
                                                       IdNotSupported,
                                                       MarginNotSupported,
                                                       ResponsiveNotSupported,
                                                       SizeNotSupported,
                                                       StyleNameNotSupported,
                                                       VisibilityNotSupported{
    protected UUID internalId;

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Name, value and ref are plain fields with no checks, and each may be null.
     */
    private String name;
    private String value;
    private String ref;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored field and not Label's own content.
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Label's setValue is not called, so what Label would render stays as it was.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    @Override
    public String getCss() {
        return null;
    }

    @Override
    public void setCss(String s) {

    }

    @Override
    public Alignment getAlign() {
        return null;
    }

    @Override
    public void setAlign(Alignment alignment) {

    }

    @Override
    public String getClassQualifiedName() {
        // Every instance reports this same fixed class name.
        return "com.telsaria.cuba.gui.sys.UiControllerProperty";
    }

    @Override
    public boolean isComponentEnabled() {
        // Always false, whatever was passed to setComponentEnabled.
        return false;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {

    }

    @Override
    public void setBoxExpandRatio(float v) {

    }

    @Override
    public float getBoxExpandRatio() {
        return 0;
    }


    @Override
    public String getComponentStyleName() {
        return null;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {

    }

    /**
     * Stands in for the id, because getComponentId always returns null and setComponentId ignores
     * its argument.
     */
    @Override
    public String getInsteadOfIdValue() {
        return "property";
    }

    @Override
    public String getComponentId() {
        return null;
    }

    @Override
    public void setComponentId(String id) {

    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    /**
     * Always false for designer purposes; this does not change Vaadin's own visibility of the
     * label.
     */
    @Override
    public boolean isComponentVisible() {
        return false;
    }

    @Override
    public void setComponentVisible(boolean visible) {

    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * The given map is stored as it is, replacing the initial empty one.
     */
    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }
}
