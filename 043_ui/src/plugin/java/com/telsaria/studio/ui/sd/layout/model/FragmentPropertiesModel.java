/*
 * Model for a fragment's properties element; all behaviour comes from ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentProperties;

@ForComponent(classes = FragmentProperties.class, name = "properties")
public class FragmentPropertiesModel extends ComponentModel {
}
