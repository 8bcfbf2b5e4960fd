/*
 * Lets a component expose the list of actions it holds.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.common.model.Action;

import java.util.List;

public interface GuiComponent$ActionsHolder {
    List<Action> getActions();
}
