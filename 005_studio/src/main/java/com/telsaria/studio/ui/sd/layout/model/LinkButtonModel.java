/*
 * Binds LinkButton to the "linkButton" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.LinkButton;

@ForComponent(classes = LinkButton.class, name = "linkButton")
public class LinkButtonModel extends ComponentModel {
}
