/*
 * Binds RichTextArea to the "richTextArea" tag using only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.RichTextArea;

@ForComponent(classes = RichTextArea.class, name = "richTextArea")
public class RichTextAreaModel extends ComponentModel {

}
