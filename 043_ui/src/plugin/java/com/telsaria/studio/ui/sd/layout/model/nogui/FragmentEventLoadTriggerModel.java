/*
 * Models the fragment-event load trigger under the annotation name refresh, which the other
 * trigger models also use, and reports onFragmentEvent as its fixed property through the
 * trigger-model interface.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.FragmentEventLoadTrigger;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = FragmentEventLoadTrigger.class, name = "refresh")
public class FragmentEventLoadTriggerModel extends NoGuiComponentModel
        implements DataLoadCoordinatorTriggerModel {
    @Override
    public String getProperty() {
        return "onFragmentEvent";
    }
}
