package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.backend.model.Action;

import java.util.List;

/**
 * Implemented by designer components that expose a list of actions.
 */
public interface GuiComponent$ActionsHolder {

    List<Action> getActions();

}
