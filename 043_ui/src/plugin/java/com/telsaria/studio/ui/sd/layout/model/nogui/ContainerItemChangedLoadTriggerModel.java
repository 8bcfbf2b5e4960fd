/*
 * Models the container-item-changed load trigger under the annotation name refresh, which the
 * screen, fragment and component trigger models also use, and reports onContainerItemChanged as
 * its fixed property through the trigger-model interface.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ContainerItemChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = ContainerItemChangedLoadTrigger.class, name = "refresh")
public class ContainerItemChangedLoadTriggerModel extends NoGuiComponentModel
        implements DataLoadCoordinatorTriggerModel {
    @Override
    public String getProperty() {
        return "onContainerItemChanged";
    }
}
