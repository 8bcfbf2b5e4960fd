/*
 * Model for the NewWindowButton component named newWindowButton, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = NewWindowButton.class, name = "newWindowButton")
public class NewWindowButtonModel extends MainWindowComponentModel { }
