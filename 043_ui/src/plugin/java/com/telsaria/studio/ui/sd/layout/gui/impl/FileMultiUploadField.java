/*
 * Holds the property values of a multi-file upload component and shows them as one fixed Upload
 * button with an upload icon. The constructor builds that button once. After that, most setters
 * only store a value for the matching getter. Enabled, visible, caption, alignment and expand
 * ratio are also pushed to the displayed component, while style name, icon, CSS and the
 * inheritance data stay in fields. Nothing here receives files or reacts to clicks.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time multiUpload field, previewed as an upload button.
 */
@VaadinComponent(com.vaadin.ui.Upload.class)
@DisplayName("multiUpload")
public class FileMultiUploadField extends CustomComponent implements GuiComponent,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns non-null until setInheritanceMap is given
     * null. The setter keeps the caller's own map object, so later changes the caller makes to it
     * show up here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Both flags start true, like a new Vaadin component, so the getters and the displayed state
     * agree before either setter is called.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;

    /**
     * The preview is a plain button; nothing is uploaded at design time.
     */
    public FileMultiUploadField() {
        // The label and icon are fixed here; setComponentCaption and setIconString change neither
        // of them.
        com.vaadin.ui.Button button = new com.vaadin.ui.Button("Upload");
        button.setIcon(FontAwesome.UPLOAD);
        setCompositionRoot(button);
        // An undefined size lets this wrapper shrink to the button's own size instead of
        // stretching to fill its slot.
        setSizeUndefined();
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // The field is written before Vaadin's own flag is set. isComponentEnabled reads only the
        // field, so it reflects the last call here and not a direct setEnabled on this component.
        this.componentEnabled = componentEnabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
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

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption stays in the field for the getter. The visible caption is whatever
        // ModelHelper.captionLocalized returns for that caption and this component's data object,
        // so the two can differ.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Only stored: the button keeps its fixed upload icon whatever string is set here.
        this.icon = icon;
    }

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The alignment is stored first and then handed, with this component, to ComponentHelper,
        // so getAlign returns the new value even if the helper applies nothing.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // The ratio is always stored, even before any ordered layout holds this component. In that
        // case this call applies nothing, and the value is only returned by the getter. A ratio of
        // 0, the default, leaves the component at its natural size in Vaadin's ordered layouts.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A constant name, the same for every instance and not derived from this class's own name.
        return "com.telsaria.cuba.gui.components.FileMultiUploadField";
    }
}
