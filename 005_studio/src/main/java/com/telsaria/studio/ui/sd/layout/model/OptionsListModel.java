/*
 * Binds OptionsList to the "optionsList" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.OptionsList.class, name = "optionsList")
public class OptionsListModel extends ComponentModel {
}
