/*
 * Data-load coordinator trigger keyed by a screen event: it stores the event as a plain string and
 * reports the two properties that must be set for it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.Arrays;
import java.util.List;

@DisplayName("onScreenEvent")
public class ScreenEventLoadTrigger extends DataLoadCoordinatorTrigger {

    private String onScreenEvent;

    public String getOnScreenEvent() {
        return onScreenEvent;
    }

    public void setOnScreenEvent(String onScreenEvent) {
        this.onScreenEvent = onScreenEvent;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Arrays.asList gives a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException; the loader property comes first, followed by the screen
        // event property.
        return Arrays.asList(NoGuiComponentProperties.DLC_TRIGGER_LOADER,
                NoGuiComponentProperties.SCREEN_EVENT_TRIGGER);
    }
}
