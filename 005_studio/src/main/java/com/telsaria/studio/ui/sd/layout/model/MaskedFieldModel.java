/*
 * Binds MaskedField to the "maskedField" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField.class, name = "maskedField")
public class MaskedFieldModel extends ComponentModel {

}
