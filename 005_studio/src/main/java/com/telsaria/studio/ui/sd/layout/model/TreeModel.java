/*
 * Registers the Tree component as "tree" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;

@ForComponent(classes = Tree.class, name = "tree")
public class TreeModel extends ComponentModel {

}
