/*
 * Registers an empty component model for TableColumns under the name columns; TableColumnModel
 * checks for this type as a column's parent.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;

@ForComponent(
    classes = {TableColumns.class},
    name = "columns"
)
public class TableColumnsModel extends ComponentModel {

}
