/*
 * Maps CssLayout to the cssLayout XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;

@ForComponent(classes = CssLayout.class, 
        name = "cssLayout")
public class CssLayoutModel extends ComponentModel {

}
