package com.telsaria.studio.intellij.util.swing;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model over a list of row objects, one column per ColumnMetaInfo that the subclass gives in
 * createColumnMetaInfo() (subclasses call init() once their own fields are set). A filter and a
 * sorter, when set, decide which rows of the whole list data shows and in what order.
 */
public abstract class CubaAbstractTableModel<T> extends AbstractTableModel {

    protected List<T> data = new ArrayList<>();
    protected List<ColumnMetaInfo<T, ?>> columnMetaInfo = new ArrayList<>();

    private final List<T> allData = new ArrayList<>();
    @Nullable
    private Comparator<T> sorter;
    @Nullable
    private Predicate<T> filter;

    public CubaAbstractTableModel() {
    }

    public CubaAbstractTableModel(@NotNull Collection<T> data) {
        this(data, null);
    }

    public CubaAbstractTableModel(@NotNull Collection<T> data, @Nullable Comparator<T> sorter) {
        this.sorter = sorter;
        this.allData.addAll(data);
        refresh();
    }

    protected void init() {
        columnMetaInfo = new ArrayList<>(createColumnMetaInfo());
        fireTableStructureChanged();
    }

    protected abstract List<ColumnMetaInfo<T, ?>> createColumnMetaInfo();

    public List<ColumnMetaInfo<T, ?>> getColumnMetaInfo() {
        return columnMetaInfo;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * All rows, before the filter and the sorter; a copy, so that it can be handed back to setData.
     */
    public List<T> getRawData() {
        return new ArrayList<>(allData);
    }

    public void setData(@NotNull Collection<T> newData) {
        allData.clear();
        allData.addAll(newData);
        refresh();
    }

    public void setData(@NotNull T[] newData) {
        setData(Arrays.asList(newData));
    }

    /**
     * Rereads the rows from where they come from; the base model holds them itself, so it only
     * redraws them.
     */
    public void forceUpdate() {
        fireTableDataChanged();
    }

    @Nullable
    public Comparator<T> getSorter() {
        return sorter;
    }

    public void setSorter(@Nullable Comparator<T> sorter) {
        this.sorter = sorter;
        refresh();
    }

    @Nullable
    public Predicate<T> getFilter() {
        return filter;
    }

    public void setFilter(@Nullable Predicate<T> filter) {
        this.filter = filter;
        refresh();
    }

    private void refresh() {
        List<T> rows = new ArrayList<>();
        for (T item : allData) {
            if (filter == null || filter.test(item)) {
                rows.add(item);
            }
        }
        if (sorter != null) {
            rows.sort(sorter);
        }
        data = rows;
        fireTableDataChanged();
    }

    public void addRow(@NotNull T item) {
        allData.add(item);
        refresh();
    }

    public void addRow(int index, @NotNull T item) {
        addRowAt(index, item);
    }

    public void addRowAt(int index, @NotNull T item) {
        int allIndex = index < data.size() ? allData.indexOf(data.get(index)) : allData.size();
        allData.add(allIndex < 0 ? allData.size() : allIndex, item);
        refresh();
    }

    public T removeRow(int row) {
        T item = data.get(row);
        allData.remove(item);
        refresh();
        return item;
    }

    public void removeRows(int[] rows) {
        List<T> items = new ArrayList<>();
        for (int row : rows) {
            items.add(data.get(row));
        }
        allData.removeAll(items);
        refresh();
    }

    public int indexOf(T item) {
        return data.indexOf(item);
    }

    public boolean isFirst(T item) {
        return !data.isEmpty() && data.get(0) == item;
    }

    public boolean isLast(T item) {
        return !data.isEmpty() && data.get(data.size() - 1) == item;
    }

    public int size() {
        return data.size();
    }

    public T getItem(int row) {
        return data.get(row);
    }

    public Color getRowColor(int row) {
        return getRowColor(data.get(row));
    }

    /**
     * The foreground of a row; the table's own foreground unless a subclass colours its rows.
     */
    public Color getRowColor(@NotNull T rowData) {
        return UIManager.getColor("Table.foreground");
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columnMetaInfo.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnMetaInfo.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnMetaInfo.get(column).getValueClass();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        ColumnMetaInfo<T, ?> metaInfo = columnMetaInfo.get(column);
        return metaInfo.isEditable() && metaInfo.isEnabled(data.get(row));
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columnMetaInfo.get(column).getValue(data.get(row));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(Object value, int row, int column) {
        ColumnMetaInfo<T, Object> metaInfo = (ColumnMetaInfo<T, Object>) columnMetaInfo.get(column);
        metaInfo.setValue(data.get(row), value);
        fireTableCellUpdated(row, column);
    }

    /**
     * A column: its header, how a row gives its value (and takes a new one, when a setter is
     * given), the class of its cells.
     */
    public static class ColumnMetaInfo<T, V> {
        private final String name;
        private final Function<T, V> getter;
        @Nullable
        private final BiConsumer<T, V> setter;
        private final Class<V> valueClass;
        @Nullable
        private final Comparator<V> comparator;

        public ColumnMetaInfo(String name, Function<T, V> getter, Class<V> valueClass) {
            this(name, getter, null, valueClass);
        }

        /**
         * A read-only column that a table's row sorter sorts with the given comparator.
         */
        public ColumnMetaInfo(String name, Function<T, V> getter, Class<V> valueClass, @Nullable Comparator<V> comparator) {
            this(name, getter, null, valueClass, comparator);
        }

        public ColumnMetaInfo(String name, Function<T, V> getter, @Nullable BiConsumer<T, V> setter, Class<V> valueClass) {
            this(name, getter, setter, valueClass, null);
        }

        private ColumnMetaInfo(String name, Function<T, V> getter, @Nullable BiConsumer<T, V> setter, Class<V> valueClass,
                               @Nullable Comparator<V> comparator) {
            this.name = name;
            this.getter = getter;
            this.setter = setter;
            this.valueClass = valueClass;
            this.comparator = comparator;
        }

        public String getName() {
            return name;
        }

        public Class<V> getValueClass() {
            return valueClass;
        }

        public V getValue(T rowObject) {
            return getter.apply(rowObject);
        }

        public void setValue(T rowObject, V value) {
            if (setter != null) {
                setter.accept(rowObject, value);
            }
        }

        public boolean isEditable() {
            return setter != null;
        }

        public boolean isEnabled(T rowObject) {
            return true;
        }

        @Nullable
        public Comparator<V> getComparator() {
            return comparator;
        }

        /**
         * True when the column was given a comparator to sort by.
         */
        public boolean isColumnSortAvailable() {
            return comparator != null;
        }
    }

    /**
     * A column whose cells are edited in the table.
     */
    public static class EditableColumnMetaInfo<T, V> extends ColumnMetaInfo<T, V> {
        public EditableColumnMetaInfo(String name, Function<T, V> getter, BiConsumer<T, V> setter, Class<V> valueClass) {
            super(name, getter, setter, valueClass);
        }
    }
}
