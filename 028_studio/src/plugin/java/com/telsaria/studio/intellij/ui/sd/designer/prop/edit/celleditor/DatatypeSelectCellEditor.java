/*
 * Table cell editor that lets the user pick a datatype from a grouped, speed-searchable combo box.
 * The constructor swaps the stock combo delegate for one that only records the selected object on
 * action events, and ends editing when the popup closes. The nested combo sorts plain types first,
 * then entities, then enumerations. Within each band, items outside the "other" group come first,
 * then items are ordered by class name. Entities are labelled by class name, and so are enums,
 * unless another enum shares that class name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.PopupMenuListenerAdapter;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.event.PopupMenuEvent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;

public class DatatypeSelectCellEditor extends DefaultCellEditor {
    public DatatypeSelectCellEditor(List<Datatype> datatypes) {
        super(new DatatypeGroupCombo(datatypes));

        DatatypeGroupCombo editorComponent = (DatatypeGroupCombo) getComponent();

        editorComponent.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // The delegate field is read when the popup closes, not when the listener is
                // built, so this call reaches the replacement delegate assigned below.
                delegate.stopCellEditing();
            }
        });
        // Without this, the stock Swing combo delegate would stop editing on every action event,
        // so a change of selection would end the edit before the popup closes.
        editorComponent.removeActionListener(delegate);

        delegate = new EditorDelegate() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the value is stored here; editing is stopped by the popup listener.
                value = editorComponent.getSelectedObject();
            }
        };

        editorComponent.addActionListener(delegate);
    }

    static class DatatypeGroupCombo extends SGroupCombo<Datatype> {
        private Map<Datatype, String> itemCaptions = new HashMap<>();

        DatatypeGroupCombo(List<Datatype> datatypes) {
            super(item -> getGroup(item));
            setItems(datatypes);
            // A selection manager that always returns -1 matches nothing, so typed keys no longer
            // jump to items and go to the speed search instead.
            setKeySelectionManager((c, model) -> -1);
            new ComboboxSpeedSearch(this);

            // Captions are built from the same list given to setItems, so every Entity and Enum
            // shown has a map entry.
            fillCaptionsMap(datatypes);
        }

        @Override
        protected List<Datatype> sortItems(List<Datatype> items) {
            // Items are sorted by non-Enum before Enum, then non-BaseEntity before BaseEntity,
            // then non-"other" group before "other", then class name. For example, a plain type
            // sorts ahead of an entity, and an entity sorts ahead of any enum.
            return StreamEx.of(items)
                    .sorted((item1, item2) ->
                            ComparisonChain.start()
                                    .compareFalseFirst(item1 instanceof Enum, item2 instanceof Enum)
                                    .compareFalseFirst(item1 instanceof BaseEntity, item2 instanceof BaseEntity)
                                    .compareFalseFirst(getGroup(item1).equals("other"), getGroup(item2).equals("other"))
                                    .compare(item1.getClassName(), item2.getClassName())
                                    .result())
                    .toList();
        }

        private void fillCaptionsMap(List<Datatype> datatypes) {
            for (Datatype datatype : datatypes) {
                if (datatype instanceof Entity) {
                    itemCaptions.put(datatype, datatype.getClassName());
                } else if (datatype instanceof Enum) {
                    // The list includes the datatype itself, hence the identity check below. Two
                    // enums both named Status get toString captions, while a lone Status enum is
                    // shown by its class name.
                    List<Enum> enums = StreamEx.of(datatypes)
                            .select(Enum.class)
                            .filter(item -> ObjectUtils.equals(item.getClassName(), datatype.getClassName()))
                            .toList();
                    boolean haveOtherEnumWithSameClassName = enums.stream().anyMatch(item -> item != datatype);
                    String caption = haveOtherEnumWithSameClassName ? datatype.toString() : datatype.getClassName();
                    itemCaptions.put(datatype, caption);
                }
            }
        }

        @Override
        protected String getCellText(Datatype item, int index) {
            // Index -1 is the closed combo's display of the current value, so an entity shows its
            // full toString there rather than its short class name.
            if (index == -1 && item instanceof Entity) return item.toString();

            // Datatypes that are neither Entity nor Enum have no caption entry and fall back to
            // toString.
            return itemCaptions.getOrDefault(item, item.toString());
        }

        /**
         * Enums get a fixed group, entities get the entity combo's group, and anything else falls
         * into the shared other group.
         */
        private static String getGroup(Datatype it) {
            if (it instanceof Entity) return SGroupEntityCombo.getGroup((Entity) it);
            if (it instanceof Enum) return "enumerations";

            return SGroupEntityCombo.GROUP_OTHER;
        }
    }
}
