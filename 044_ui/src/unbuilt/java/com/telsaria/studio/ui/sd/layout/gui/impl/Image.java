/*
 * Represents an image in the layout editor as a vertical layout holding one centered HTML label
 * that reads image. The image's own settings (resource, scale mode, alternate text, data binding,
 * caption, style, css, inheritance state) are kept as plain fields for other code to read and
 * write. Only the box expand ratio reaches the Vaadin layout: setting it also updates the parent
 * when that parent is an ordered layout. The enabled and visible flags are only stored and do not
 * change the Vaadin component's own state.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("image")
public class Image extends VerticalLayout implements DataAware, GuiComponent, GuiComponent.HasCaption, ResourceView {
    private String id;
    private UUID internalId;
    /**
     * Both flags start true and are only stored; unlike the Label class, setting them here does
     * not call setEnabled or setVisible.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private InheritanceState inheritanceState;
    /**
     * An empty map by default, so the getter is non-null unless null is set; the getter returns
     * this same map, so changes made through it change this component.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String componentCaption;

    /**
     * Defaults to NONE, so a new image reports no scaling until a scale mode is set.
     */
    private ScaleMode scaleMode = ScaleMode.NONE;
    private Resource resource;
    private String alternateText;
    private String datasource;
    private String property;
    private String dataContainer;
    private String css;
    private float boxExpandRatio;

    /**
     * Created when the field is initialised, before the constructor body runs, so the constructor
     * can configure it; it is protected, so subclasses reach the same label.
     */
    protected InternalLabel label = new InternalLabel("image");

    public Image() {
        label.setContentMode(ContentMode.HTML);
        label.addStyleName("layout-image-component");
        label.setValue("<span style='display: block; text-align: center;'>image</span>");
        // An undefined size lets the label shrink to its text, which lets MIDDLE_CENTER center it
        // in this layout instead of stretching it across.
        label.setSizeUndefined();
        addComponent(label);

        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return this.id;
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
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    @Override
    public String getAlternateText() {
        return alternateText;
    }

    @Override
    public void setAlternateText(String alternateText) {
        this.alternateText = alternateText;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is always stored, but it reaches Vaadin only when the parent is an ordered
        // layout at the time of the call; if the image is not attached yet, the value is only kept
        // for the getter. Example: a ratio of 1.0 in a VerticalLayout whose other children have 0
        // gives this image all the spare height.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }
}
