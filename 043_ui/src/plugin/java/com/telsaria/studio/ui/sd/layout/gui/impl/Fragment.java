/*
 * Represents a fragment on the layout canvas as an editable vertical layout. It stores designer
 * properties such as id, caption, icon, css, alignment, enablement, visibility, expand ratio and
 * inheritance state in its own fields. Some setters also push the value onto the live Vaadin
 * component. The constructor puts a centred label first in the child list, and setComponentId
 * keeps that label's text in step with the id. getProperties scans the children for the
 * FragmentProperties container that holds the fragment's property entries.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

@DisplayName("fragment")
public class Fragment extends EditableVerticalLayout implements GuiComponent,
                                                                GuiComponent.HasCaptionAndDescription64,
                                                                GuiComponent.HasIcon64,
                                                                Initializable,
                                                                WidthNotSupported {

    private InheritanceState inheritanceState;
    /**
     * Starts empty and is replaced as a whole by setInheritanceMap, which stores the given map
     * itself.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    protected String id;
    protected String screen;
    protected InternalLabel label;

    /**
     * Kept apart from Vaadin's own enabled and visible flags; the setters update both, and the
     * getters return these fields.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    /**
     * Stays 0 until setBoxExpandRatio is called.
     */
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * Margin is switched on and the label becomes the first child, so components added later come
     * after it in iteration order.
     */
    public Fragment() {
        setMargin(true);
        label = new InternalLabel("frame");
        addComponent(label);
        setComponentAlignment(label , Alignment.MIDDLE_CENTER);
    }

    @Override
    public void addComponent(Component c) {
        // The child is added before it is hidden, so an UnknownComponent stays in the child list
        // and is seen by iteration, but it is not shown.
        super.addComponent(c);
        if (c instanceof UnknownComponent) {
            c.setVisible(false);
        }
    }

    @Nullable
    public FragmentProperties getProperties() {
        // Walks the children in order and returns the first FragmentProperties. It returns null
        // when there is none, and any later ones are ignored.
        return StreamEx.of(iterator())
                .select(FragmentProperties.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void initialize(@Nullable Project project) {
        // The project argument is not used; initialisation only makes the fragment full width.
        setWidth("100%");
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // A null or empty id shows "frame", so setComponentId("header") shows "header" and
        // setComponentId(null) brings back "frame".
        this.label.setValue(Strings.isNullOrEmpty(id)? "frame":id);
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
        this.componentEnabled = componentEnabled;
        // The designer flag is stored first and then applied to the Vaadin component, so the
        // getter and the rendered state agree.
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

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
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
    }


    @Override
    public String getIconString() {
        return icon;
    }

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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The value is stored before ComponentHelper applies it, so getAlign returns it even when
        // the parent has no alignment to set.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Passed to Vaadin first and then kept here; getDescription is overridden to return this
        // field.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; with any other parent it
        // is only stored.
        if( getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Every instance reports this same fixed class name.
        return "com.telsaria.cuba.gui.components.Fragment";
    }
}
