/*
 * Describes one possible conversion of a designer component: the model class to cast to, the
 * component class to cast to, and the exact component classes the conversion accepts. isValid
 * decides whether a given component on a given screen may take this conversion, and the two
 * getters supply the target classes once it may.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ConvertComponentInfo {
    private Class<? extends ComponentModel> castToModelClass;
    private Class<? extends Component> castToComponentClass;
    private Set<Class<? extends com.vaadin.ui.Component>> validBaseClasses;

    public ConvertComponentInfo(Class<? extends ComponentModel> castToModelClass,
                                Class<? extends Component> castToComponentClass,
                                Set<Class<? extends com.vaadin.ui.Component>> validBaseClasses) {
        this.castToModelClass = castToModelClass;
        this.castToComponentClass = castToComponentClass;
        this.validBaseClasses = validBaseClasses;
    }

    /**
     * Returns false for a null component or a null set of base classes. When the target model is a
     * tree-table model, the component must also pass the hierarchical-datasource check. Only then
     * is its runtime class matched against the set.
     */
    public boolean isValid(Component component, Screen screen) {
        if (component == null || validBaseClasses == null) {
            return false;
        }

        // The screen is read only in this branch, so for other model classes the check does not
        // depend on it.
        if (TreeTableModel.class.isAssignableFrom(castToModelClass)) {
            if (!checkHierarchicalDatasource(component, screen)) {
                return false;
            }
        }

        for (Class<? extends com.vaadin.ui.Component> validBaseClass : validBaseClasses) {
            // The match uses identity, not assignability, so a subclass of a listed class is
            // rejected unless it is listed itself.
            if (validBaseClass == component.getClass()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean checkHierarchicalDatasource(Component component, Screen screen) {
        // Only a Table carries a datasource id here, so any other component fails at once.
        if (!(component instanceof Table)) return false;

        Table table = (Table) component;
        String datasource = table.getDatasource();
        // The first datasource whose id equals the table's decides the result. Objects.equals
        // makes a null table datasource match a datasource with a null id; if no id matches, the
        // check fails.
        for (Datasource modelDatasource : (List<Datasource>) (List) screen.getAllDatasources()) {
            if (Objects.equals(datasource, modelDatasource.getId())) {
                return modelDatasource.isHierarchical();
            }
        }

        return false;
    }

    public Class<? extends ComponentModel> getCastToModelClass() {
        return castToModelClass;
    }

    public Class<? extends Component> getCastToComponentClass() {
        return castToComponentClass;
    }
}
