/*
 * Model for the TimeZoneIndicator component named timeZoneIndicator, written with the main prefix
 * by MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.TimeZoneIndicator;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = TimeZoneIndicator.class, name = "timeZoneIndicator")
public class TimeZoneIndicatorModel extends MainWindowComponentModel { }
