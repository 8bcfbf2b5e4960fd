/*
 * Maps ButtonsPanel to the buttonsPanel XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;

@ForComponent(classes = ButtonsPanel.class, 
        name = "buttonsPanel")
public class ButtonsPanelModel extends ComponentModel {

}
