/*
 * Select property align on TableColumn with choices LEFT, CENTER and RIGHT and default LEFT, whose
 * getter and setter names are redirected to getColumnAlign and setColumnAlign.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;

public class ColumnAlignComponentProperty extends SelectComponentProperty {

  public ColumnAlignComponentProperty() {
    super("align", "LEFT", new String[] {"LEFT", "CENTER", "RIGHT"}, true, false, TableColumn.class);
  }

  @Override
  public String getGetterName() {
    return "getColumnAlign";
  }

  @Override
  public String getSetterName() {
    return "setColumnAlign";
  }
}
