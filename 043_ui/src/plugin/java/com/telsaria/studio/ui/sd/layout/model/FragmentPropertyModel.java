/*
 * Model for a single fragment property element; all behaviour comes from ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentProperty;

@ForComponent(classes = FragmentProperty.class, name = "property")
public class FragmentPropertyModel extends ComponentModel {
}
