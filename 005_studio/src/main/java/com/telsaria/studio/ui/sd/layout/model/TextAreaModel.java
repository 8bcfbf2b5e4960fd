/*
 * Registers the TextArea component as "textArea" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;

@ForComponent(classes = TextArea.class, name = "textArea")
public class TextAreaModel extends ComponentModel {

}
