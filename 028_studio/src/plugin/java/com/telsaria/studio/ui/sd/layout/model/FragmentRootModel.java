/*
 * Maps FragmentRoot to fragment tags, keeping RootWindowModel behavior unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;

@ForComponent(classes = FragmentRoot.class, name = "fragment")
public class FragmentRootModel extends RootWindowModel {
}
