/*
 * Maps BrowserFrame to the browserFrame XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;

@ForComponent(classes = BrowserFrame.class, 
        name = "browserFrame")
public class BrowserFrameModel extends ComponentModel {

}
