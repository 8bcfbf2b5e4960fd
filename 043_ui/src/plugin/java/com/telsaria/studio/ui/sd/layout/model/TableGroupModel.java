/*
 * Registers an empty component model for TableGroup under the name group, adding no behaviour of
 * its own.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;

@ForComponent(
    classes = {TableGroup.class},
    name = "group"
)
public class TableGroupModel extends ComponentModel {

}
