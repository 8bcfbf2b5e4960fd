/*
 * Grouped combo box for choosing a type value, bound to a JGoodies ValueModel. Each value is
 * wrapped in a ListItem held in an ArrayListModel. A converter translates between the bound raw
 * value and its ListItem: picking an item writes the raw value to the model, and a model change
 * selects the matching item. Entity items are sorted by group, and enum captions that share a
 * class name show their fully qualified name instead.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo.ListItem;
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

public class FormTypeComboBox<T> extends SGroupCombo<T> {
    /**
     * Holds the combo's items, and every add, remove and query method below works on it. Only
     * setModel assigns it.
     */
    private ArrayListModel<ListItem<T>> listModel;

    public FormTypeComboBox() {
        super(FormTypeComboBox::getGroup);

        // Lets the user type to jump to a matching item.
        new ComboboxSpeedSearch(this);
    }

    public FormTypeComboBox(List<T> items, ValueModel model) {
        this(items, model, true);
    }

    public FormTypeComboBox(List<T> items, ValueModel model, boolean shouldGroup) {
        super(FormTypeComboBox::getGroup, shouldGroup);

        setModel(items, model);
        setRenderer(new TypeCellRenderer(this));

        new ComboboxSpeedSearch(this);
    }

    public void setModel(List<T> list, ValueModel model) {
        // A new list model replaces any previous one, so items added earlier are dropped.
        this.listModel = new ArrayListModel<>(StreamEx.of(list)
                .map(ListItem::new)
                .toList());

        // converts between the bound value and the list item that wraps it
        ValueModel typeValueModel = new ConverterValueModel(model, new BindingConverter<Object, ListItem<T>>() {
            @Override
            public ListItem<T> targetValue(Object sourceValue) {
                // Picks the first item whose value equals the bound value; when none matches the
                // result is null and the combo shows no selection.
                return StreamEx.of(listModel)
                        .findFirst(item -> Objects.equals(item.getValue(), sourceValue))
                        .orElse(null);
            }

            @Override
            public Object sourceValue(ListItem<T> targetValue) {
                return targetValue == null ? null : targetValue.getValue();
            }
        });

        setModel(new ComboBoxAdapter<ListItem<T>>(listModel, typeValueModel));

        // updateList runs only after the adapter has been installed.
        updateList();
    }

    private static String getGroup(Object object) {
        if (object instanceof Entity) {
            // Only entities get a group from SGroupEntityCombo.
            return SGroupEntityCombo.getGroup(((Entity) object));
        }
        return "";
    }

    @Override
    protected void clear() {
        listModel.clear();
    }

    @Override
    protected List sortItems(List<T> items) {
        // Applies only when the first item is an Entity, and select(Entity.class) then keeps the
        // entity items alone. The order is: items whose group is not "other" first, then
        // non-BaseEntity before BaseEntity, then group name, then class name. For example, an
        // entity in group "sales" comes before one in group "other" whatever their names.
        if (items.size() > 0 && items.get(0) instanceof Entity) {
            return (List<T>) StreamEx.of(items)
                    .select(Entity.class)
                    .sorted((o1, o2) -> ComparisonChain.start()
                            .compareFalseFirst(getGroup(o1).equals("other"), getGroup(o2).equals("other"))
                            .compareFalseFirst(o1 instanceof BaseEntity, o2 instanceof BaseEntity)
                            .compare(getGroup(o1), getGroup(o2))
                            .compare(o1.getClassName(), o2.getClassName())
                            .result())
                    .toList();
        }
        return items;
    }

    @Override
    protected String getCellText(Object value, int index) {
        String typeValue;
        final String DATA_STORE_PREFIX = "";

        if (value instanceof Enum) {
            // True when another enum instance in the list has the same simple class name; two
            // Status enums from different packages are then both shown by their fully qualified
            // name.
            boolean hasEnumsWithClassName = StreamEx.of(listModel)
                    .map(ListItem::getValue)
                    .nonNull()
                    .filter(item -> ObjectUtils.equals(((Enum) item).getClassName(), ((Enum) value).getClassName()))
                    .anyMatch(item -> item != value);

            if (hasEnumsWithClassName) {
                typeValue = ((Enum) value).getFqn();
            } else {
                typeValue = ((Enum) value).getClassName();
            }

        } else if (value instanceof Entity) {
            Entity entity = (Entity) value;
            typeValue = DATA_STORE_PREFIX + entity.getClassName();

            // Index -1 is the combo's collapsed display, and only there is the entity's name
            // appended in brackets.
            if (index == -1) {
                String name = entity.getName();
                if (name != null) {
                    typeValue += " [" + name + "]";
                }
            }
        }
        else {
            typeValue = value.toString();
        }
        return typeValue;
    }

    @Override
    protected void addElement(T item, boolean updateList) {
        if (item == null) {
            return;
        }
        // A value that getItem already finds is not added twice. The updateList flag lets a caller
        // adding many items defer the refresh.
        if (getItem(item) == null) {
            addItem(new ListItem<T>(item));
        }
        if (updateList) {
            updateList();
        }
    }

    @Override
    public void addItem(ListItem<T> item) {
        // Grouping follows the most recently added item: an entity switches it on, and anything
        // else switches it off.
        shouldGroup = item.getValue() instanceof Entity;
        listModel.add(item);
    }

    public boolean removeElement(T item) {
        ListItem<T> listItem = StreamEx.of(listModel)
                .findFirst(li -> Objects.equals(li.getValue(), item))
                .orElse(null);
        // Removes only the first item whose value equals the argument.
        return listItem != null && listModel.remove(listItem);
    }

    public void removeAllElements() {
        listModel.clear();
    }

    public boolean retainAll(Collection<T> items) {
        // Keeps only the items whose wrapped value is in the given collection, and returns true if
        // any were dropped.
        return listModel.retainAll(StreamEx.of(listModel)
                .filter(li -> items.contains(li.getValue()))
                .toList());
    }

    public boolean containsElement(T item) {
        return StreamEx.of(listModel).anyMatch(li -> Objects.equals(li.getValue(), item));
    }

    public List<T> getElements() {
        return StreamEx.of(listModel)
                .map(ListItem::getValue)
                .toList();
    }

}
