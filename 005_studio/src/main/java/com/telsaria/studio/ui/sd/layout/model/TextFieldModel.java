/*
 * Registers the TextField component as "textField" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;

@ForComponent(classes = TextField.class, name = "textField")
public class TextFieldModel extends ComponentModel {

}
