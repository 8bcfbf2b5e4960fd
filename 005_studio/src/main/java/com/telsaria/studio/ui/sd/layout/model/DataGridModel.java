/*
 * Maps DataGrid to the dataGrid XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;

@ForComponent(classes = DataGrid.class,
        name = "dataGrid")
public class DataGridModel extends ComponentModel {}
