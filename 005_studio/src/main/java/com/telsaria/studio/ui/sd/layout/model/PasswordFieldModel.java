/*
 * Binds PasswordField to "passwordField" with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.PasswordField.class, name = "passwordField")
public class PasswordFieldModel extends ComponentModel {

}
