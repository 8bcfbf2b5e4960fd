package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.vaadin.ui.Component;

import java.util.Objects;
import java.util.Set;

/**
 * One conversion target of the plug-in's component hierarchy (its "Convert to" menu): the model
 * and component class to convert to, allowed only for components whose exact class is one of
 * validBaseClasses. The plug-in's screen is checked through the datasources of the designed
 * window, which the plug-in keeps as components of the root window.
 */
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
     * A null component or a null set of base classes never allows the conversion.
     */
    public boolean isValid(Component component, Screen screen) {
        if (component == null || validBaseClasses == null) {
            return false;
        }

        // Tree table targets also need the source to be a Table bound to a hierarchical
        // datasource.
        if (TreeTableModel.class.isAssignableFrom(castToModelClass)) {
            if (!checkHierarchicalDatasource(component)) {
                return false;
            }
        }

        // Classes must match exactly; a subclass of a listed base class is not accepted.
        for (Class<? extends com.vaadin.ui.Component> validBaseClass : validBaseClasses) {
            if (validBaseClass == component.getClass()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkHierarchicalDatasource(Component component) {
        if (!(component instanceof Table)) return false;

        Table table = (Table) component;
        String datasource = table.getDatasource();
        RootWindow rootWindow = ModelHelper.findRootWindow(component);
        if (rootWindow == null) return false;
        // The first datasource whose id equals the table's datasource decides the result; no match
        // gives false.
        for (AbstractDataDatasource modelDatasource : rootWindow.getAllDataDatasources()) {
            if (Objects.equals(datasource, modelDatasource.getComponentId())) {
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
