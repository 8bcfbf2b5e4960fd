/*
 * Maps ColorPicker to the colorPicker XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.ColorPicker;

@ForComponent(classes = ColorPicker.class,
        name = "colorPicker")
public class ColorPickerModel extends ComponentModel {

}
