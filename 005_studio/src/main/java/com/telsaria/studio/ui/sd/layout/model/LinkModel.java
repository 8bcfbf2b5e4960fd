/*
 * Binds Link to the "link" tag with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Link;

@ForComponent(classes = Link.class, name = "link")
public class LinkModel extends ComponentModel {

}
