/*
 * Data-load coordinator trigger keyed by a fragment event: it stores the event as a plain string
 * and reports the two properties that must be set for it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.Arrays;
import java.util.List;

@DisplayName("onFragmentEvent")
public class FragmentEventLoadTrigger extends DataLoadCoordinatorTrigger {

    private String onFragmentEvent;

    public String getOnFragmentEvent() {
        return onFragmentEvent;
    }

    public void setOnFragmentEvent(String onFragmentEvent) {
        this.onFragmentEvent = onFragmentEvent;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Arrays.asList gives a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException; the loader property comes first, followed by the fragment
        // event property.
        return Arrays.asList(NoGuiComponentProperties.DLC_TRIGGER_LOADER,
                NoGuiComponentProperties.FRAGMENT_EVENT_TRIGGER);
    }
}
