/*
 * An image placeholder for the layout designer: a vertical layout holding one centred HTML label
 * that reads "image", with the real image settings kept as data. Scale mode, resource, alternate
 * text, data source, property, caption, style name and inheritance data are stored in fields and
 * returned as given. Unlike the other components in this package shown here, setComponentEnabled
 * and setComponentVisible only record the flag and leave the Vaadin component's own state alone.
 * ScaleMode.parse maps a stored name back to an enum constant.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@DisplayName("image")
public class Image extends VerticalLayout implements ResourceView, GuiComponent, GuiComponent.HasCaption, DataAware {

    private String id;
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String componentCaption;
    /**
     * Defaults to NONE, the same constant that parse returns for an unknown name.
     */
    private ScaleMode scaleMode = ScaleMode.NONE;
    private Resource resource;
    private String alternateText;
    private String datasource;
    private String property;

    /**
     * Built at field declaration, so it exists before the constructor body runs; the constructor
     * replaces the "image" text with HTML markup.
     */
    protected InternalLabel label = new InternalLabel("image");

    public Image() {
        // HTML mode is needed because the value set below is a span with inline styles; in text
        // mode Vaadin would show the markup literally.
        label.setContentMode(ContentMode.HTML);
        label.addStyleName("layout-image-component");
        label.setValue("<span style='display: block; text-align: center;'>image</span>");
        // An undefined size lets the label shrink to its content, so the MIDDLE_CENTER alignment
        // can actually centre it within the layout.
        label.setSizeUndefined();
        addComponent(label);
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String componentId) {
        this.id = componentId;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        // Only the field changes; setVisible is not called, so the placeholder stays shown in the
        // designer whatever the flag says.
        this.componentVisible = visible;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        inheritanceState = state;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        inheritanceMap = map;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        // As with visibility, only the stored flag changes and setEnabled is not called.
        componentEnabled = enabled;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        componentCaption = caption;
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

    public enum ScaleMode {
        FILL,
        CONTAIN,
        SCALE_DOWN,
        NONE;

        /**
         * A linear scan over the four constants using StringUtils.equals, which is case-sensitive
         * and null-safe. "FILL" yields FILL, while "fill", null or any unknown name falls through
         * to NONE instead of throwing as valueOf would.
         */
        public static ScaleMode parse(String name) {
            for (ScaleMode scaleMode : values()) {
                if (StringUtils.equals(name, scaleMode.name()))
                    return scaleMode;
            }
            return NONE;
        }
    }
}
