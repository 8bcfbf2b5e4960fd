/*
 * Table model for picking which tables to map, with a checkbox column and selection that follows
 * dependencies. Besides the row list it keeps dataMap, which finds a row by table name, and
 * dependenciesMap, which links each table to the rows that list it as a dependent table. Every
 * setData and addRow rebuilds the dependency index. refreshDependencies uses both maps to spread a
 * checkbox change to related rows.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class MappingTablesModel extends CubaAbstractTableModel<MappingEntityTableView> {

    /**
     * Starts empty and mutable, so addRow works before any setData.
     */
    private Map<String, MappingEntityTableView> dataMap = new HashMap<>();
    /**
     * Key is a table name; values are the other rows whose dependent tables contain that name.
     */
    private Multimap<String, MappingEntityTableView> dependenciesMap;

    public MappingTablesModel() {
        init();
    }

    @Override
    protected List<ColumnMetaInfo<MappingEntityTableView, ?>> createColumnMetaInfo() {
        // The first column is an editable checkbox with an empty header, bound to each row's
        // selected flag.
        return ImmutableList.of(
                new EditableColumnMetaInfo<>("", MappingEntityTableView::isSelected, MappingEntityTableView::setSelected, Boolean.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("SelectTablesForMappingPanel.table"),
                        MappingEntityTableView::getTable, String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("SelectTablesForMappingPanel.dependentTables"),
                        MappingEntityTableView::getDependentTablesFormatted, String.class)
        );
    }

    @Override
    public void setData(@NotNull MappingEntityTableView[] data) {
        super.setData(data);
        // StreamEx toMap throws IllegalStateException if two rows share a table name.
        dataMap = StreamEx.of(data).toMap(MappingEntityTableView::getTable, e -> e);
        updateDependencies();
    }

    @Override
    public void setData(@NotNull Collection<MappingEntityTableView> newData) {
        super.setData(newData);
        dataMap = StreamEx.of(newData).toMap(MappingEntityTableView::getTable, e -> e);
        updateDependencies();
    }

    @Override
    public void addRow(@NotNull MappingEntityTableView tableView) {
        super.addRow(tableView);
        // A row whose table name already exists replaces the earlier map entry, while both rows
        // stay in the table data.
        dataMap.put(tableView.getTable(), tableView);
        updateDependencies();
    }

    public void setSelectedAll(boolean selection) {
        changeSelection(selection);
    }

    /**
     * Only rows whose table name is among the arguments change; unknown names are ignored, and no
     * arguments changes nothing.
     */
    public void setSelected(boolean selection, String... tables) {
        changeSelection(selection, tables);
    }

    public List<MappingEntity> getSelectedEntities() {
        return StreamEx.of(data)
                .filter(MappingEntityTableView::isSelected)
                .map(MappingEntityTableView::getMappingEntity)
                .collect(ImmutableList.toImmutableList());
    }

    public boolean hasSelectedEntities() {
        return data.stream().anyMatch(MappingEntityTableView::isSelected);
    }

    public boolean hasUnselectedEntities() {
        return data.stream().anyMatch(entity -> !entity.isSelected());
    }

    /**
     * Selecting pulls in, transitively, every row that lists this row's table as dependent;
     * deselecting clears each listed dependent table and that table's own dependents, so it goes
     * two levels deep. Example: A lists [B] and B lists [C]; deselecting A clears B and C. The
     * row's own checkbox is not touched here.
     */
    public void refreshDependencies(int row, boolean selection) {
        MappingEntityTableView entity = getData().get(row);
        if (selection) {
            for (MappingEntityTableView dependedEntity : dependenciesMap.get(entity.getTable())) {
                setDependencySelected(dependedEntity);
            }
        } else {
            for (String table : entity.getDependentTables()) {
                MappingEntityTableView dependentTable = dataMap.get(table);
                if (dependentTable != null) {
                    setDependencyDeselected(dependentTable);
                }
            }
        }
    }

    private void changeSelection(boolean selection, String... tables) {
        Set<String> tablesSet = Arrays.stream(tables).collect(Collectors.toSet());
        for (int i = 0; i < data.size(); i++) {
            MappingEntityTableView tableView = data.get(i);
            if (tablesSet.contains(tableView.getTable())) {
                tableView.setSelected(selection);
                fireTableRowsUpdated(i, i);
            }
        }
    }

    private void changeSelection(boolean selection) {
        for (MappingEntityTableView tableView : data) {
            tableView.setSelected(selection);
        }
        fireTableRowsUpdated(0, data.size() - 1);
    }

    /**
     * Pairwise scan over all rows; the identity check keeps a row that lists its own table from
     * being indexed as its own dependent.
     */
    private void updateDependencies() {
        dependenciesMap = ArrayListMultimap.create();
        for (MappingEntityTableView rootEntity : rawData) {
            for (MappingEntityTableView dependedEntity : rawData) {
                if (dependedEntity != rootEntity
                        && dependedEntity.getDependentTables().contains(rootEntity.getTable())) {
                    dependenciesMap.put(rootEntity.getTable(), dependedEntity);
                }
            }
        }
    }

    /**
     * The selected set also acts as the visited set: filter(selected::add) drops rows already
     * seen, so dependency cycles end the loop.
     */
    private void setDependencySelected(@NotNull MappingEntityTableView entity) {
        Set<MappingEntityTableView> selected = new HashSet<>();

        // Collect entities level by level until no new ones are found
        Set<MappingEntityTableView> tail = Collections.singleton(entity);
        while (!tail.isEmpty()) {
            tail = StreamEx.of(tail)
                    .filter(selected::add)
                    .flatMap(this::getDependedEntitiesStream)
                    .toSet();
        }

        // Flags are set only after traversal, and the starting entity is included.
        selected.forEach(e -> e.setSelected(true));
    }

    /**
     * Goes only one level into the entity's dependent tables; names with no row in dataMap are
     * skipped.
     */
    private void setDependencyDeselected(@NotNull MappingEntityTableView entity) {
        entity.setSelected(false);
        StreamEx.of(entity.getDependentTables())
                .map(dataMap::get)
                .nonNull()
                .forEach(t -> t.setSelected(false));
    }

    @NotNull
    private StreamEx<MappingEntityTableView> getDependedEntitiesStream(@NotNull MappingEntityTableView entity) {
        return StreamEx.of(dependenciesMap.get(entity.getTable()));
    }
}
