/*
 * A grouped combo box over arbitrary values that wraps each value in a ListItem held in a JGoodies
 * ArrayListModel. A ConverterValueModel translates between the bound ValueModel, which holds the
 * raw value, and the ListItem the combo selects, so a selected separator never puts anything new
 * into the model. Entities are grouped and sorted by their SGroupEntityCombo group, enum captions
 * show full names when simple names clash, and captions are cut to MAX_CAPTION_LENGTH. The element
 * methods compare by wrapped value, and the no-argument constructor sets no model, so setModel
 * must run before them.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.ui.ComboboxSpeedSearch;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.BindingConverter;
import com.jgoodies.binding.value.ConverterValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.common.collect.ArrayListModel;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class FormTypeComboBox<T> extends SGroupCombo<T> {
    private static final Integer MAX_CAPTION_LENGTH = 50;

    /**
     * Null until setModel runs.
     */
    private ArrayListModel<ListItem<T>> listModel;

    public FormTypeComboBox() {
        super(FormTypeComboBox::getGroup);

        // Lets the user type while the list has focus to jump to a matching caption.
        new ComboboxSpeedSearch(this);
    }

    public FormTypeComboBox(List<T> items, ValueModel valueModel) {
        this(items, valueModel, true);
    }

    public FormTypeComboBox(List<T> items, ValueModel valueModel, boolean shouldGroup) {
        super(FormTypeComboBox::getGroup, shouldGroup);

        setModel(items, valueModel);

        new ComboboxSpeedSearch(this);
    }

    public void setModel(List<T> items, ValueModel valueModel) {
        // Each call replaces the list and adapter, so items added earlier are dropped.
        listModel = new ArrayListModel<>(StreamEx.of(items)
                .map(ListItem::new)
                .toList());

        setModel(new ComboBoxAdapter(listModel, new ConverterValueModel(valueModel, new BindingConverter() {
            @Override
            public Object targetValue(Object sourceValue) {
                // Reuses the list's own wrapper for a value when one exists; a value not in the
                // list is still wrapped so it can show as the selection.
                ListItem<T> item = getItem((T) sourceValue);
                return item != null ? item : new ListItem<>((T) sourceValue);
            }

            @Override
            public Object sourceValue(Object targetValue) {
                return sourceValue((ListItem<T>) targetValue);
            }

            public Object sourceValue(ListItem<T> item) {
                if (item != null) {
                    // Picking a separator returns the model's current value, so the model keeps
                    // its selection; an item that is neither a separator nor valid maps to null.
                    if (item.isSeparator()) {
                        return valueModel.getValue();
                    } else if (item.isValid()) {
                        return item.getValue();
                    }
                }
                return null;
            }
        })));

        updateList();
    }

    private static String getGroup(Object item) {
        // Entities take their group from SGroupEntityCombo; anything else has the empty group.
        return item instanceof Entity ? SGroupEntityCombo.getGroup((Entity) item) : "";
    }

    @Override
    protected void clear() {
        listModel.clear();
    }

    @Override
    protected List sortItems(List<T> items) {
        // Only a list whose first item is an Entity is sorted, and select drops any non-Entity
        // items from it; other lists come back in their given order.
        if (items.size() > 0 && items.get(0) instanceof Entity) {
            // Order: entities outside the group named other come first, then those that are not
            // BaseEntity, then by group name, then by class name; an entity in group app precedes
            // one in group other whatever their names.
            return StreamEx.of(items)
                    .select(Entity.class)
                    .sorted((meta1, meta2) ->
                            ComparisonChain.start()
                                    .compareFalseFirst(getGroup(meta1).equals("other"), getGroup(meta2).equals("other"))
                                    .compareFalseFirst(meta1 instanceof BaseEntity, meta2 instanceof BaseEntity)
                                    .compare(getGroup(meta1), getGroup(meta2))
                                    .compare(meta1.getClassName(), meta2.getClassName())
                                    .result())
                    .toList();
        }

        return items;
    }

    @Override
    protected String getCellText(Object value, int index) {
        String prefix = "";

        String cellText;
        // Identity rather than equals marks the other enum, so two distinct enums both named
        // Status show full names while a lone one shows its simple name.
        if (value instanceof Enum) {
            // show the full name when another enum in the list has the same simple name
            boolean hasControversial = StreamEx.of(listModel).map(ListItem::getValue)
                    .nonNull()
                    .filter(o ->
                            ObjectUtils.equals(((Enum) o).getClassName(), ((Enum) value).getClassName()))
                    .anyMatch((o ->
                            o != value));

            cellText = hasControversial ? ((Enum) value).getFqn() : ((Enum) value).getClassName();
        } else if (value instanceof Entity){
            Entity entity = (Entity) value;
            cellText = prefix + entity.getClassName();
            // Index -1 is the closed combo's own display, so only the selected entity gets its
            // name in brackets; popup rows show class names only.
            if (index == -1 && entity.getName() != null) {
                cellText += " [" + entity.getName() + "]";
            }
        } else {
            cellText = value.toString();
        }

        // abbreviate counts the ellipsis within the limit, so a 60-character caption becomes its
        // first 47 characters plus three dots.
        return StringUtils.abbreviate(cellText, MAX_CAPTION_LENGTH);
    }

    @Override
    protected void addElement(T item, boolean updateList) {
        // Null values are ignored, and a value already in the list is not added twice.
        if (item == null) {
            return;
        }

        if (getItem(item) == null) {
            addItem(new ListItem<>(item));
        }

        // Passing false lets callers add many items and refresh once.
        if (updateList) {
            updateList();
        }
    }

    @Override
    public void addItem(ListItem<T> item) {
        // Each added item resets grouping, so grouping follows the value type of the most recent
        // addition.
        shouldGroup = item.getValue() instanceof Entity;
        listModel.add(item);
    }

    public boolean removeElement(T item) {
        // Only the first wrapper holding an equal value is removed.
        ListItem<T> listItem = StreamEx.of(listModel)
                .findFirst(li -> Objects.equals(li.getValue(), item))
                .orElse(null);
        return listItem != null && listModel.remove(listItem);
    }

    public void removeAllElements() {
        listModel.clear();
    }

    public boolean retainAll(Collection<T> items) {
        // The wrappers to keep are taken from the list itself, so ListItem equality plays no part;
        // returns true when anything was removed.
        return listModel.retainAll(StreamEx.of(listModel)
                .filter(li -> items.contains(li.getValue()))
                .toList());
    }

    public boolean containsElement(T item) {
        return StreamEx.of(listModel).anyMatch(li -> Objects.equals(li.getValue(), item));
    }

    public List<T> getElements() {
        // Returns a new list of the wrapped values in list order.
        return StreamEx.of(listModel)
                .map(ListItem::getValue)
                .toList();
    }
}
