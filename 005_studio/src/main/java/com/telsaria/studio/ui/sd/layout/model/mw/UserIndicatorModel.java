/*
 * Model for the UserIndicator component named userIndicator, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserIndicator;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = UserIndicator.class, name = "userIndicator")
public class UserIndicatorModel extends MainWindowComponentModel {
}
