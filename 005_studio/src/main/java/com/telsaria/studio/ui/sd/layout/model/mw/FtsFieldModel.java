/*
 * Model for the FtsField component named ftsField, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FtsField;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = FtsField.class, name = "ftsField")
public class FtsFieldModel extends MainWindowComponentModel { }
