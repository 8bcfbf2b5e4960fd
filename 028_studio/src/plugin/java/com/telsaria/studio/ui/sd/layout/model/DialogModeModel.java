/*
 * Binds the dialogMode tag to DialogMode through NoGuiComponentModel, adding nothing of its own.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.model.nogui.NoGuiComponentModel;

@ForComponent(classes = DialogMode.class, name = "dialogMode")
public class DialogModeModel extends NoGuiComponentModel {
}
