/*
 * Model for the WorkArea component named workArea, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.WorkArea;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = WorkArea.class, name = "workArea")
public class WorkAreaModel extends MainWindowComponentModel {
}
