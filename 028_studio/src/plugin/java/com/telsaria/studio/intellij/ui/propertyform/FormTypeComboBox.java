/*
 * Shows items in a grouped SGroupCombo bound to a ValueModel. setModel wraps each item in a
 * ListItem and links the combo through ComboBoxAdapter and ListItemConverter. Entities are sorted
 * so that the "other" group and base entities come after the rest, and captions show enum and
 * entity class names up to a maximum length. Element methods add, remove and query by value on the
 * same list model.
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

import javax.swing.ListModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class FormTypeComboBox<T> extends SGroupCombo<T> {
    /**
     * Captions are cut by StringUtils.abbreviate: for example, a 60-character name becomes its
     * first 47 characters plus "...".
     */
    private static final Integer MAX_CAPTION_LENGTH = 50;
    private ArrayListModel<ListItem<T>> listModel;

    /**
     * listModel stays null here, so setModel must run before any method that adds, removes or
     * reads elements.
     */
    public FormTypeComboBox() {
        super(FormTypeComboBox::getGroup);

        new ComboboxSpeedSearch(this);
    }

    public FormTypeComboBox(List<T> items, ValueModel valueModel) {
        super(FormTypeComboBox::getGroup);

        setModel(items, valueModel);

        new ComboboxSpeedSearch(this);
    }

    public void setModel(List<T> items, ValueModel valueModel) {
        listModel = new ArrayListModel<>(StreamEx.of(items).map(ListItem::new).toList());

        // The ConverterValueModel lets the bound model keep plain values while the combo's
        // selection is a ListItem.
        setModel(new ComboBoxAdapter((ListModel) listModel,
                new ConverterValueModel(valueModel, new ListItemConverter(valueModel))));

        updateList();
    }

    /**
     * Non-entities, null included, all land in the group with the empty name.
     */
    private static String getGroup(Object item) {
        if (item instanceof Entity) {
            return SGroupEntityCombo.getGroup((Entity) item);
        }

        return "";
    }

    @Override
    protected void clear() {
        listModel.clear();
    }

    @Override
    protected List sortItems(List<T> items) {
        // A list is sorted only when its first item is an Entity, and select then drops any
        // non-Entity items. Groups other than "other" come first, then non-BaseEntity before
        // BaseEntity, then group name, then class name. For example, a BaseEntity in group "a"
        // comes after a plain entity in group "b".
        if (items.size() > 0 && items.get(0) instanceof Entity) {
            return StreamEx.of(items).select(Entity.class)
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
        String caption = "";

        if (value instanceof Enum) {
            // The fully qualified name is shown only when another entry is an Enum with the same
            // class name, so two enums both named Status stay distinguishable; a unique one shows
            // its short name.
            boolean hasSameClassName = StreamEx.of(listModel)
                    .map(ListItem::getValue)
                    .filter(Objects::nonNull)
                    .filter(o -> ObjectUtils.equals(((Enum) o).getClassName(), ((Enum) value).getClassName()))
                    .anyMatch(o -> o != value);

            if (hasSameClassName) {
                caption = ((Enum) value).getFqn();
            } else {
                caption = ((Enum) value).getClassName();
            }
        } else if (value instanceof Entity) {
            Entity entity = (Entity) value;

            caption += entity.getClassName();
            // Index -1 is the closed combo's own display, so only there is the entity name
            // appended, for example "Order [app_Order]".
            if (index == -1 && entity.getName() != null) {
                caption += " [" + entity.getName() + "]";
            }
        } else {
            caption = value.toString();
        }

        return StringUtils.abbreviate(caption, MAX_CAPTION_LENGTH);
    }

    @Override
    public T getSelectedItem() {
        return (T) dataModel.getSelectedItem();
    }

    @Override
    protected void addElement(T element, boolean update) {
        // Null is ignored, and an element for which getItem finds an item is not added again; with
        // update false the call to updateList is skipped.
        if (element == null)
            return;

        if (getItem(element) == null) {
            addItem(new ListItem<>(element));
        }

        if (update) {
            updateList();
        }
    }

    @Override
    public void addItem(ListItem<T> listItem) {
        // The inherited shouldGroup flag follows the value of the most recently added item, not
        // the whole list.
        shouldGroup = listItem.getValue() instanceof Entity;

        listModel.add(listItem);
    }

    public boolean removeElement(T element) {
        // Removes only the first item whose value equals the element, and returns false when none
        // matches.
        ListItem<T> listItem = StreamEx.of(listModel)
                .findFirst(li -> Objects.equals(li.getValue(), element))
                .orElse(null);
        return listItem != null && listModel.remove(listItem);
    }

    public void removeAllElements() {
        listModel.clear();
    }

    public boolean retainAll(Collection<T> c) {
        // Matching ListItems are collected first because the model's retainAll compares list
        // items, not raw values.
        return listModel.retainAll(StreamEx.of(listModel)
                .filter(li -> c.contains(li.getValue()))
                .toList());
    }

    public boolean containsElement(T element) {
        return StreamEx.of(listModel).anyMatch(li -> Objects.equals(li.getValue(), element));
    }

    public List<T> getElements() {
        return StreamEx.of(listModel).map(ListItem::getValue).toList();
    }

    // Maps between bound values and list items; a separator keeps the current value
    private class ListItemConverter implements BindingConverter<Object, ListItem<T>> {
        private final ValueModel valueModel;

        ListItemConverter(ValueModel valueModel) {
            this.valueModel = valueModel;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ListItem<T> targetValue(Object sourceValue) {
            return getItem((T) sourceValue);
        }

        @Override
        public Object sourceValue(ListItem<T> targetValue) {
            if (targetValue != null) {
                if (targetValue.isSeparator()) {
                    return valueModel.getValue();
                } else {
                    return targetValue.getValue();
                }
            }
            return null;
        }
    }

}
