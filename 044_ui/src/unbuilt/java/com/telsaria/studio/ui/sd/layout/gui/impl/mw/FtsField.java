/*
 * Presents a Vaadin text field as a GuiComponent with caption, description and icon
 * sub-interfaces, shown with a placeholder prompt from construction. Editor properties live in
 * fields beside the widget's own state. Enabled, visible and expand ratio settings are pushed into
 * the widget or parent layout, while caption, icon, style name and CSS are only recorded for their
 * getters.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.TextField;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@DisplayName("ftsField")
@VaadinComponent(TextField.class)
public class FtsField extends TextField implements GuiComponent,
        GuiComponent.HasCaptionAndDescription64,
        GuiComponent.HasIcon64 {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Shared by reference: getInheritanceMap exposes this map and setInheritanceMap swaps the
     * reference, including to null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    /**
     * Sets the prompt Vaadin shows while the field is empty; it does not become the field's value,
     * so getValue stays empty until the user types.
     */
    public FtsField() {
        setInputPrompt("Search...");
    }

    @Override
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Field and widget enabled state change together; the getter reads the field, not the widget.
     */
    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        setEnabled(enabled);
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
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    /**
     * Stores the caption only; the TextField's Vaadin caption is not set from it.
     */
    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    /**
     * Keeps the icon as a plain string; no icon resource is set on the widget here.
     */
    @Override
    public void setIconString(String icon) {
        this.icon = icon;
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

    /**
     * Applied to the layout only when the parent at call time is an AbstractOrderedLayout.
     * Example: ratios 2 and 1 on two children split spare space two thirds to one third.
     */
    @Override
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout parent = (AbstractOrderedLayout) getParent();
            parent.setExpandRatio(this, ratio);
        }
    }

    /**
     * Both namespace getters return constants, the second always "main".
     */
    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "main";
    }
}
