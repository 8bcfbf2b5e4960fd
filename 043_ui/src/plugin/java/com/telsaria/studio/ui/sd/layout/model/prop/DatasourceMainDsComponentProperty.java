/*
 * Suggests values for the mainDs property of a runtime-properties datasource component. The
 * choices are the ids of the other datasources in the same datasource context. getOptions checks
 * the component type and pulls every DatasourceComponent out of the component's DsContext through
 * getAllDatasourceComponent. It then keeps only those that are not collection datasources and have
 * a non-blank id. Free text is still allowed because the options type is non-strict.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.RuntimePropsDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DatasourceMainDsComponentProperty extends StringComponentProperty {

    public DatasourceMainDsComponentProperty() {
        // No default value. The property applies only to RuntimePropsDatasourceComponent and its
        // subclasses.
        super("mainDs", null, RuntimePropsDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Any other component type gets an empty, immutable set instead of a cast failure.
        if (!(component instanceof RuntimePropsDatasourceComponent)) {
            return Collections.emptySet();
        }

        RuntimePropsDatasourceComponent collectionDatasourceComponent =
                (RuntimePropsDatasourceComponent) component;

        Collection<DatasourceComponent> allDatasourceComponent =
                getAllDatasourceComponent(collectionDatasourceComponent);

        // A LinkedHashSet keeps the context's order and drops repeated ids.
        Set<Object> options = new LinkedHashSet<>();
        for (DatasourceComponent ds : allDatasourceComponent) {
            String componentId = ds.getComponentId();
            // For example, a context holding collection datasource "itemsDs", plain datasource
            // "itemDs" and a plain datasource with a blank id yields only "itemDs".
            if (!(ds instanceof CollectionDatasourceComponent)
                    && StringUtils.isNotBlank(componentId)) {
                options.add(componentId);
            }
        }
        return options;
    }

    /**
     * Returns an empty list when the component has no DsContext. Context entries that are not
     * DatasourceComponent instances are skipped.
     */
    private Collection<DatasourceComponent> getAllDatasourceComponent(AbstractDatasourceComponent ds) {
        List<DatasourceComponent> datasourceComponents = new ArrayList<>();
        DsContext dsContext = ds.getDsContext();
        if (dsContext != null) {
            Collection<AbstractDatasourceComponent> datasources = dsContext.getDatasources();
            for (AbstractDatasourceComponent datasource : datasources) {
                if (datasource instanceof DatasourceComponent) {
                    datasourceComponents.add((DatasourceComponent) datasource);
                }
            }
        }
        return datasourceComponents;
    }
}
