/*
 * Registers the TwinColumn component as "twinColumn" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TwinColumn;

@ForComponent(classes = TwinColumn.class, name = "twinColumn")
public class TwinColumnModel extends ComponentModel {

}
