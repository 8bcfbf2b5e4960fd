package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;

import java.util.Map;

/**
 * A component that carries its own InheritanceState plus a map of states keyed by string.
 */
public interface Inheritable extends Modeled {
    InheritanceState getInheritanceState();

    void setInheritanceState(InheritanceState inheritanceState);

    Map<String, InheritanceState> getInheritanceMap();

    void setInheritanceMap(Map<String, InheritanceState> inheritanceMap);
}
