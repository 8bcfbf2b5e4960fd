/*
 * Model for the InitialLayout component named initialLayout, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = InitialLayout.class, name = "initialLayout")
public class InitialLayoutModel extends MainWindowComponentModel { }
