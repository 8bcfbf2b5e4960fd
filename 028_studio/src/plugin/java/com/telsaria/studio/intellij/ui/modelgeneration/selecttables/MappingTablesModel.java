/*
 * Table model with one view per mapping entity and a checkbox column. Every setData and addRow
 * rebuilds two indexes: dataMap, from table name to row, and dependenciesMap, a reverse index from
 * a table to the rows that list it as a dependent table. Checking a row through
 * refreshDependencies walks the reverse index transitively. Unchecking clears only two levels
 * through dataMap. The bulk setters fire row-update events, while refreshDependencies changes
 * flags without firing events.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.DbFirstResourceBundle.message;

public class MappingTablesModel extends CubaAbstractTableModel<MappingEntityTableView> {

  /**
   * Keyed by table name, so lookups by name go through this map instead of scanning the rows.
   */
  private Map<String, MappingEntityTableView> dataMap = new HashMap<>();

  /**
   * Key T maps to every other row whose dependent tables contain T; it is rebuilt wholesale, never
   * patched.
   */
  private Multimap<String, MappingEntityTableView> dependenciesMap;

  public MappingTablesModel() {
    init();
  }

  @Override
  protected List<ColumnMetaInfo<MappingEntityTableView, ?>> createColumnMetaInfo() {
    // Column order here sets the column indexes; index 0 must stay the Boolean checkbox, because
    // MappingEntityTable installs its editor on column 0.
    return ImmutableList.of(
        new EditableColumnMetaInfo<>("", MappingEntityTableView::isSelected, MappingEntityTableView::setSelected, Boolean.class),
        new ColumnMetaInfo<>(message("SelectTablesForMappingPanel.table"), MappingEntityTableView::getTable, String.class),
        new ColumnMetaInfo<>(message("SelectTablesForMappingPanel.dependentTables"), MappingEntityTableView::getDependentTablesFormatted, String.class));
  }

  @Override
  public void setData(@NotNull MappingEntityTableView[] data) {
    super.setData(data);
    // StreamEx toMap rejects duplicate keys, so two rows with the same table name make this call
    // throw.
    dataMap = StreamEx.of(data).toMap(MappingEntityTableView::getTable, Function.identity());
    updateDependencies();
  }

  @Override
  public void setData(@NotNull Collection<MappingEntityTableView> newData) {
    super.setData(newData);
    dataMap = StreamEx.of(newData).toMap(MappingEntityTableView::getTable, Function.identity());
    updateDependencies();
  }

  @Override
  public void addRow(@NotNull MappingEntityTableView newData) {
    super.addRow(newData);

    // A row whose table name is already present replaces the old entry in dataMap, while both rows
    // stay in the row data.
    dataMap.put(newData.getTable(), newData);
    // The full rebuild compares every pair of rows, so each added row costs time quadratic in the
    // row count.
    updateDependencies();
  }

  public void setSelectedAll(boolean select) {
    changeSelection(select);
  }

  public void setSelected(boolean select, String... entityTables) {
    changeSelection(select, entityTables);
  }

  public List<MappingEntity> getSelectedEntities() {
    return StreamEx.of(data).filter(MappingEntityTableView::isSelected)
        .map(MappingEntityTableView::getMappingEntity)
        .collect(ImmutableList.toImmutableList());
  }

  public boolean hasSelectedEntities() {
    return data.stream().anyMatch(MappingEntityTableView::isSelected);
  }

  public boolean hasUnselectedEntities() {
    return data.stream().anyMatch(e -> !e.isSelected());
  }

  /**
   * Checking a row checks the rows that list it, and the rows that list those in turn. Unchecking
   * clears the tables it lists and the tables those list, skipping tables that are not among the
   * rows.
   */
  public void refreshDependencies(int row, boolean selected) {
    MappingEntityTableView selectedView = getData().get(row);
    if (selected) {
      // A Guava Multimap returns an empty collection for an absent key, so a table that no row
      // lists triggers no changes here.
      for (MappingEntityTableView dependentTable : dependenciesMap.get((selectedView.getTable()))) {
        setDependencySelected(dependentTable);
      }
    } else {
      // Tables this row lists that are not among the rows come back null from dataMap and are
      // skipped below.
      for (String dependentTable : selectedView.getDependentTables()) {
        MappingEntityTableView dependentView = dataMap.get(dependentTable);
        if (dependentView != null) {
          setDependencyDeselected(dependentView);
        }
      }
    }
  }

  private void changeSelection(boolean select, String... entityTables) {
    // Names that match no row are ignored, and an empty argument list changes nothing.
    Set<String> changeTables = Arrays.stream(entityTables)
        .collect(Collectors.toSet());

    for (int i = 0; i < data.size(); i++) {
      MappingEntityTableView view = data.get(i);
      if (changeTables.contains(view.getTable())) {
        view.setSelected(select);
        // Fires one event per matched row, so rows that did not change are not repainted.
        fireTableRowsUpdated(i, i);
      }
    }
  }

  private void changeSelection(boolean select) {
    for (MappingEntityTableView view : data) {
      view.setSelected(select);
    }
    // One event covers the whole range because every row was changed.
    fireTableRowsUpdated(0, data.size() - 1);
  }

  private void updateDependencies() {
    dependenciesMap = ArrayListMultimap.create();
    for (MappingEntityTableView table : getRawData()) {
      for (MappingEntityTableView nestedTable : getRawData()) {
        // The identity check keeps a row that lists its own table out of its own entry; for
        // example, if B lists A, then key A gets row B.
        if (nestedTable != table && nestedTable.getDependentTables().contains(table.getTable())) {
          dependenciesMap.put(table.getTable(), nestedTable);
        }
      }
    }
  }

  /**
   * Walks outward level by level. dependencies::add lets each row through once, so cycles still
   * end. Example: from R, every row listing R is added, then every row listing one of those.
   */
  private void setDependencySelected(@NotNull MappingEntityTableView entity) {
    Set<MappingEntityTableView> dependencies = new HashSet<>();
    // The frontier starts at the entry row, so that row is itself checked at the end.
    Set<MappingEntityTableView> current = Collections.singleton(entity);


    while (!current.isEmpty()) {
      // dependencies::add returns false for a row already seen, which drops it before its
      // dependents are expanded.
      current = StreamEx.of(current)
          .filter(dependencies::add)
          .flatMap(this::getDependedEntitiesStream)
          .toSet();
    }

    // Flags are set only after the walk ends, so the walk never reads a partly updated state.
    dependencies.forEach(e -> e.setSelected(true));
  }

  private void setDependencyDeselected(@NotNull MappingEntityTableView entity) {
    entity.setSelected(false);

    // Goes only one level down; for example, if A lists B and B lists C, clearing A also clears B
    // but leaves C checked.
    StreamEx.of(entity.getDependentTables())
        .map(dataMap::get)
        .nonNull()
        .forEach(e -> e.setSelected(false));
  }

  @NotNull
  private StreamEx<MappingEntityTableView> getDependedEntitiesStream(@NotNull MappingEntityTableView entity) {
    // Returns the rows that list this entity's table, which is one step outward in the walk.
    return StreamEx.of(dependenciesMap.get(entity.getTable()));
  }
}
