/*
 * Maps Form to form tags, adding nothing to ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Form;

@ForComponent(classes = Form.class, name = "form")
public class FormModel extends ComponentModel {
}
