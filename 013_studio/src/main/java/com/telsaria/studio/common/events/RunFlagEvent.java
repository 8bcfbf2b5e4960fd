/*
 * Carries one running flag. The flag is fixed at construction by a final field and exposed through
 * a getter only.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

@MarkerAnnotation
public class RunFlagEvent {

    private final boolean running;

    public RunFlagEvent(boolean running) {
        this.running = running;
    }

    public boolean getRunning() {
        return running;
    }
}
