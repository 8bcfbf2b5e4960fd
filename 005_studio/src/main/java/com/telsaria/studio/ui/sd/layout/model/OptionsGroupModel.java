/*
 * Binds OptionsGroup to the "optionsGroup" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup.class, name = "optionsGroup")
public class OptionsGroupModel extends ComponentModel {

}
