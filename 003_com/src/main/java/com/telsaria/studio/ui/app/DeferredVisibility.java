package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.FtsToggleEvent;

/**
 * Applies the FTS toggle event's visibility to the other tab. It is run through the app lock, and it
 * skips the change when that tab is absent.
 */
class DeferredVisibility implements Runnable {
    final FtsToggleEvent event;
    final Navigator navigator;

    DeferredVisibility(Navigator navigator, FtsToggleEvent event) {
        this.navigator = navigator;
        this.event = event;
    }

    @Override
    public void run() {
        if (navigator.otherTab != null)
            navigator.otherTab.setVisible(event.isInclude());
    }
}
