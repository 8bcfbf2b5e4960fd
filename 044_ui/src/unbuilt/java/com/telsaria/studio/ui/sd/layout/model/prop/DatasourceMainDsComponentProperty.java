/*
 * Supplies the choices for the "mainDs" property of RuntimePropsDatasourceComponent. It lists the
 * ids of the non-collection datasources registered in the same DsContext as the target, in the
 * order that context returns them. Targets of any other type, or ones without a context, get no
 * choices.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatasourceMainDsComponentProperty extends StringComponentProperty {

    public DatasourceMainDsComponentProperty() {
        super("mainDs", null, RuntimePropsDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // getOptions can be called with any component, so the cast below is guarded.
        if (!(target instanceof RuntimePropsDatasourceComponent)) {
            return Collections.emptyMap();
        }

        RuntimePropsDatasourceComponent runtimePropsCmp = (RuntimePropsDatasourceComponent) target;
        Collection<DatasourceComponent> allDs = getAllDatasourceComponent(runtimePropsCmp);

        // A LinkedHashMap keeps the context order, and no blank placeholder is added here.
        Map<Object, String> res = new LinkedHashMap<>();
        for (DatasourceComponent dsCmp : allDs) {
            String id = dsCmp.getComponentId();
            // Collection datasources and datasources with a blank id are skipped; a repeated id
            // keeps its first position in the map.
            if (dsCmp instanceof CollectionDatasourceComponent || StringUtils.isBlank(id)) {
                continue;
            }
            res.put(id, id);
        }
        return res;
    }

    /**
     * Returns an empty list when the component has no DsContext. Otherwise it keeps only entries
     * that are DatasourceComponent instances and drops other AbstractDatasourceComponent kinds.
     */
    private Collection<DatasourceComponent> getAllDatasourceComponent(AbstractDatasourceComponent dsCmp) {
        List<DatasourceComponent> res = new ArrayList<>();
        DsContext rootDsCtx = dsCmp.getDsContext();
        if (rootDsCtx != null) {
            for (AbstractDatasourceComponent ds : rootDsCtx.getDatasources()) {
                if (ds instanceof DatasourceComponent) {
                    res.add((DatasourceComponent) ds);
                }
            }
        }
        return res;
    }
}
