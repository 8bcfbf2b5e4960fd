/*
 * Binds LookupField to the "lookupField" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.LookupField.class, name = "lookupField")
public class LookupFieldModel extends ComponentModel {

}
