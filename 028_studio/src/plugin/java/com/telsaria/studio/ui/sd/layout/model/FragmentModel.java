/*
 * Maps Fragment to fragment tags, adding nothing to ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;

@ForComponent(classes = Fragment.class, name = "fragment")
public class FragmentModel extends ComponentModel {
}
