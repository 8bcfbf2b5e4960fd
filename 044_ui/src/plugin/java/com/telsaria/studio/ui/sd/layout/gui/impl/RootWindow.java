/*
 * The root of the designer's screen tree. It is a vertical layout whose direct children include
 * the screen's layout, actions, datasource context and data container, and each of these is found
 * by type on demand rather than held in a field. Screen-level attributes are kept as plain
 * strings: controller class, messages pack, focus and lookup component, datasource and extends.
 * The datasource context and the data container are combined into one list of datasources, and a
 * missing section counts as empty. setTools must run before getDesignerComponentProcessor, which
 * dereferences the tools.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.EditorTools;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Root window
 */

@DisplayName("window")
public class RootWindow extends EditableVerticalLayout
        implements Container, HasCaption, HasIcon, MarginNotSupported, XmlTagOwner {

    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null, and the getter returns this same map, so callers share it.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String componentCaption;
    private String icon;
    private String clazz;
    private String messagesPack;
    private String focusComponent;
    private String lookupComponent;
    private String datasource;
    private String extends_;

    /**
     * Null until setTools is called; only the designer processor lookup depends on it.
     */
    private EditorTools tools;

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // Walks only the direct children. A GuiComponent child is added itself, and a Layout child
        // also contributes its own components. A child that is both appears once, followed by its
        // contents; nesting below that depends on the Layout's own getOwnComponents.
        List<GuiComponent> items = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                items.add((GuiComponent) component);
            }
            if (component instanceof Layout) {
                Collection<GuiComponent> itemsOfNode = ((Layout) component).getOwnComponents();
                items.addAll(itemsOfNode);
            }
        }
        return items;
    }

    @NotNull
    public static RootWindow getInstance(Component component) {
        // Delegates the search to ModelHelper; the annotation declares that a non-null window is
        // returned.
        return ModelHelper.findRootWindowNN(component);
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

    public Actions getActions() {
        // Returns the first direct child of type Actions, or null if there is none; any later
        // Actions children are ignored.
        return StreamEx.of(components)
                .select(Actions.class)
                .findFirst()
                .orElse(null);
    }

    public Layout getLayout() {
        // The same first-match-or-null lookup, for the Layout child.
        return StreamEx.of(components)
                .select(Layout.class)
                .findFirst()
                .orElse(null);
    }

    public DsContext getDsContext() {
        // The same first-match-or-null lookup; getAllDatasources relies on the null result.
        return StreamEx.of(components)
                .select(DsContext.class)
                .findFirst()
                .orElse(null);
    }

    public Data getDataContainer() {
        // The same first-match-or-null lookup; getAllDataSet relies on the null result.
        return StreamEx.of(components)
                .select(Data.class)
                .findFirst()
                .orElse(null);
    }

    public Collection<Component> getComponents() {
        // Returns a new list, so changing it does not add or remove children.
        return new ArrayList<>(components);
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        // Only stored; unlike the other captioned elements, no Vaadin caption is set here.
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

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
        this.messagesPack = messagesPack;
    }

    public String getFocusComponent() {
        return focusComponent;
    }

    public void setFocusComponent(String focusComponent) {
        this.focusComponent = focusComponent;
    }

    public String getLookupComponent() {
        return lookupComponent;
    }

    public void setLookupComponent(String lookupComponent) {
        this.lookupComponent = lookupComponent;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public Collection<AbstractDatasourceComponent> getAllDatasources() {
        DsContext dsContext = getDsContext();
        // A missing datasource context yields an empty list instead of null.
        return dsContext == null ? Collections.emptyList() : dsContext.getAllDatasources();
    }

    public Collection<AbstractData> getAllDataSet() {
        Data dataContainer = getDataContainer();
        return dataContainer == null ? Collections.emptyList() : dataContainer.getAllDataSet();
    }

    public Collection<AbstractDataDatasource> getAllDataDatasources() {
        // Datasources come first, then data sets. For example, 2 datasources and 1 data set give a
        // 3-element list in that order. An absent source adds nothing because the two helpers
        // return empty lists.
        return Stream.<AbstractDataDatasource>concat(getAllDatasources().stream(), getAllDataSet().stream())
                .collect(Collectors.toList());
    }

    public String getExtends() {
        return extends_;
    }

    public void setExtends(String extends_) {
        this.extends_ = extends_;
    }

    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    public EditorTools getTools() {
        return tools;
    }

    public DesignerComponentProcessor getDesignerComponentProcessor() {
        // Dereferences tools and its component hierarchy, so setTools must be called first.
        return tools.getComponentHierarchy().componentProcessor;
    }
}
