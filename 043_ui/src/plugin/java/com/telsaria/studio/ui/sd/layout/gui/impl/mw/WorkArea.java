/*
 * Vertical-layout designer component for the main window's work area that keeps its designer
 * attributes in plain fields and holds at most one child. initialize builds a full-size
 * InitialLayout with id initialLayout and adds it through the overridden addComponent, which
 * clears the layout first and accepts only an InitialLayout. The enabled and visible setters also
 * push their value onto the Vaadin component. Alignment goes to helper code and the expand ratio
 * to the parent layout. The namespace, prefix and qualified class name are fixed strings.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(VerticalLayout.class)
@DisplayName("workArea")
public class WorkArea extends EditableVerticalLayout implements GuiComponent, Initializable, SelectiveContainer {

    private String id;
    /**
     * Both flags start true, so a new work area is enabled and shown; their setters keep the
     * Vaadin state in step.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String css;
    /**
     * Starts as TOP_LEFT, so getAlign has a value before any setAlign call; boxExpandRatio below
     * starts at 0.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    @Override
    public boolean canContain(Component component) {
        // Only an InitialLayout may be placed inside; everything else is refused.
        return component instanceof InitialLayout;
    }

    @Override
    public void initialize(@Nullable Project project) {
        InitialLayout layout = new InitialLayout();
        layout.setSizeFull();
        layout.setComponentId("initialLayout");
        // This call goes through the overridden addComponent, so calling initialize again replaces
        // the earlier InitialLayout rather than adding a second one.
        addComponent(layout);
    }

    @Override
    public void addComponent(Component component) {
        // Clearing first keeps the layout at one child; without it, repeated adds would stack
        // InitialLayouts.
        removeAllComponents();
        // Any other component is dropped, but the clear above has already run, so the work area
        // ends up empty.
        if (component instanceof InitialLayout)
            super.addComponent(component);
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
        // The stored value and the applied alignment are set together; ComponentHelper does the
        // applying.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return this.boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio reaches the parent only when the parent is an ordered layout; with no parent
        // or another kind of parent it is just stored, and this method does not reapply it later.
        if (getParent() instanceof AbstractOrderedLayout)
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
    }

    @Nullable
    @Override
    public String getXmlns() {
        // Always returns this fixed namespace, never null despite the annotation; it pairs with
        // the prefix main below.
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "main";
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.AppWorkArea";
    }
}
