/*
 * Invisible vertical layout that groups datasource components: canContain admits only
 * AbstractDatasourceComponent children, and getAllDatasources gathers them, with every nested
 * datasource, into one ordered set. Alongside this tree it stores descriptor data supplied by
 * callers: a class name, XML text, an internal UUID, a component id, an inheritance state for
 * itself, and a map of inheritance states by key.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import one.util.streamex.StreamEx;

@DisplayName("dsContext")
public class DsContext extends EditableVerticalLayout implements Identifiable, NoGuiComponent, SelectiveContainer {

    private String clazz;

    private String xml;

    private UUID internalId;

    private String id;

    public UUID getInternalId() {
        return internalId;
    }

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

    public DsContext() {
        // The context starts hidden, so it is not drawn in the layout unless something makes it
        // visible later.
        setVisible(false);
    }

    private InheritanceState inheritanceState;

    /**
     * Starts as an empty map rather than null; the getter hands out this map itself, so changes
     * made by callers land here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    @Override
    public boolean canContain(Component component) {
        // Any component that is not a datasource is refused; null also fails the instanceof test
        // and is refused.
        return component instanceof AbstractDatasourceComponent;
    }

    public Collection<AbstractDatasourceComponent> getDatasources() {
        return StreamEx.of(components).select(AbstractDatasourceComponent.class).toList();
    }

    public Collection<AbstractDatasourceComponent> getAllDatasources() {
        // The LinkedHashSet keeps the order in which datasources are first met and drops a
        // datasource reached a second time.
        Set<AbstractDatasourceComponent> result = new LinkedHashSet<>();
        for (AbstractDatasourceComponent component : getDatasources()) {
            result.add(component);
            collectChildrenDatasource(result, component);
        }
        return result;
    }

    /**
     * Adds all direct children of the component before descending into each of them. Example:
     * top-level A with children B and C, where B holds D, yields A, B, C, D.
     */
    private void collectChildrenDatasource(Set<AbstractDatasourceComponent> result, AbstractDatasourceComponent component) {
        result.addAll(component.getDatasources());
        for (AbstractDatasourceComponent component1 : component.getDatasources()) {
            collectChildrenDatasource(result, component1);
        }
    }
}
