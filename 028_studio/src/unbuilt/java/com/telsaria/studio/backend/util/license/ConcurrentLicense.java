/*
 * Contract for tracking a current b value, with mode-switch factories that each return a
 * StateChange and a check for multiple mode.
 */
package com.telsaria.studio.backend.util.license;

import com.telsaria.studio.backend.um.b;

public interface ConcurrentLicense {

    boolean isMultipleMode();

    StateChange createStateChangeToDefaultMode();

    StateChange createStateChangeToPriorityMode();

    StateChange createStateChangeToManualLimitedMode();

    StateChange updateState(b currentState);

    b getCurrentState();

}
