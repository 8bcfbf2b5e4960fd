/*
 * Data load coordinator trigger for container item changes, holding the onContainerItemChanged
 * source and param as plain strings.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.Arrays;
import java.util.List;

@DisplayName("onContainerItemChanged")
public class ContainerItemChangedLoadTrigger extends DataLoadCoordinatorTrigger {

    private String onContainerItemChanged;
    private String param;

    /**
     * The empty constructor still runs the base one, so the trigger starts hidden.
     */
    public ContainerItemChangedLoadTrigger() {}

    public String getOnContainerItemChanged() {
        return onContainerItemChanged;
    }

    public void setOnContainerItemChanged(String onContainerItemChanged) {
        this.onContainerItemChanged = onContainerItemChanged;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Requires the shared trigger loader property and the container item-changed trigger
        // property, in a fixed-size list.
        return Arrays.asList(NoGuiComponentProperties.DLC_TRIGGER_LOADER,
                NoGuiComponentProperties.CONTAINER_ITEM_CHANGED_TRIGGER);
    }
}
