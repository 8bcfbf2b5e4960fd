/*
 * Suggests data containers for the "onContainerItemChanged" property of item-changed load
 * triggers. It leaves out the container that the trigger's own loader fills, and keeps only String
 * options.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ContainerItemChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

public class OnContainerItemChangedProperty extends StringComponentProperty {
    public OnContainerItemChangedProperty() {
        super("onContainerItemChanged", null, ContainerItemChangedLoadTrigger.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // select(String.class) drops any option that isn't a String, and the rest are collected
        // into a List in the same order.
        return StreamEx.of(ComponentPropertyHelper.getDataContainerPropertyOptions(component, dataContainer -> {
            // The filter requires the component to be a ContainerItemChangedLoadTrigger, because
            // the cast runs for each container tested.
            String loader = ((ContainerItemChangedLoadTrigger) component).getLoader();
            // If no loader is set, every container is kept.
            if (StringUtils.isBlank(loader)) {
                return true;
            }
            // Drops the container whose loader id equals the trigger's loader. For example, loader
            // "customersDl" removes the container with loader id "customersDl".
            return !Objects.equals(dataContainer.getLoaderId(), loader);
        })).select(String.class).collect(Collectors.toList());
    }
}
