/*
 * Wraps one MappingEntity as a table row and adds a checkbox flag that starts unchecked. The table
 * name and the dependent tables are read from the entity on each call.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.backend.model.MappingEntity;

import java.util.Set;

public class MappingEntityTableView {

  private boolean selected = false;

  private MappingEntity mappingEntity;

  public MappingEntityTableView(MappingEntity mappingEntity) {
    this.mappingEntity = mappingEntity;
  }

  public MappingEntity getMappingEntity() {

    return mappingEntity;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public String getTable() {
    return mappingEntity.getTable();
  }

  public Set<String> getDependentTables() {
    return mappingEntity.getDependentTables();
  }

  public String getDependentTablesFormatted() {
    // Joins the names in the set's iteration order; for example, a set of a and b gives "a, b",
    // and an empty set gives an empty string.
    return String.join(", ",mappingEntity.getDependentTables());
  }

}
