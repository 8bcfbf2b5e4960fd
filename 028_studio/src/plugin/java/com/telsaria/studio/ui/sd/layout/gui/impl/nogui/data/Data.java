/*
 * Top-level container for data components that accepts only AbstractData children. It can list
 * either its direct children or every nested one, which it finds by walking each child's
 * getDataSet. Ids and inheritance data are plain fields set by callers.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import one.util.streamex.StreamEx;

@DisplayName("data")
public class Data extends EditableVerticalLayout implements NoGuiComponent, SelectiveContainer {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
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
    public boolean canContain(Component component) {
        // Only AbstractData instances pass; anything else, null included, is refused.
        return component instanceof AbstractData;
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

    public java.util.Collection<AbstractData> getDataSet() {
        return StreamEx.of(components).select(AbstractData.class).toList();
    }

    public java.util.Collection<AbstractData> getAllDataSet() {
        // A LinkedHashSet drops a component met twice and keeps the order of first insertion.
        // Siblings are added before their subtrees are walked: with direct child A holding A1 and
        // A2, and A1 holding A11, the result is A, A1, A2, A11.
        Set<AbstractData> set = new LinkedHashSet<>();
        for (AbstractData data : getDataSet()) {
            set.add(data);
            collectChildrenDatasource(set,data);
        }
        return set;
    }

    private void collectChildrenDatasource(Set<AbstractData> set, AbstractData data) {
        // Adds this whole level first, then recurses into each child, and stops when a child's
        // getDataSet is empty.
        java.util.Collection<AbstractData> dataSet = data.getDataSet();
        set.addAll(dataSet);
        for (AbstractData child : dataSet) {
            collectChildrenDatasource(set,child);
        }
    }
}
