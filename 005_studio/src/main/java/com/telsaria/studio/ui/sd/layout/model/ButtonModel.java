/*
 * Maps Button to the button XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Button;

@ForComponent(classes = Button.class, 
        name = "button")
public class ButtonModel extends ComponentModel {

}
