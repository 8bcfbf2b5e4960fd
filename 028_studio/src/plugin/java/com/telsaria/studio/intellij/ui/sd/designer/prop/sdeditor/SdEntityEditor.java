/*
 * Edits an entity property with a speed-searchable entity combo box. setProperty fills it with the
 * property's Entity options and selects the item's current entity. Selection changes update the
 * held value, and closing the popup stops editing with that value through the listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdEntityPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.PopupMenuListenerAdapter;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdEntityEditor extends BaseComponentEditor {
    private SGroupEntityCombo<Entity> entityCombo = new SGroupEntityCombo<>();
    /**
     * Current value: set by setProperty from the item, replaced on each combo selection, and
     * committed when the popup closes.
     */
    Entity myValue;

    /**
     * Pairs a new table cell editor, acting as listener, with this editor and returns the cell
     * editor.
     */
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor cellEditor = new SdTableCellEditor();
        SdEntityEditor editor = new SdEntityEditor(cellEditor);
        cellEditor.init(editor);
        return cellEditor;
    }

    private SdEntityEditor(@NotNull SdEditingListener listener) {
        super(listener);

        // Returning -1 selects no item for a typed key, so typing is left to the speed search
        // instead of jumping to a matching entry.
        entityCombo.setKeySelectionManager((aKey, aModel) -> -1);
        new ComboboxSpeedSearch(entityCombo); // installs speed search on the combo
        // Added once here: the table reuses this editor for every row it edits.
        entityCombo.addActionListener(this::selectionChanged);
        entityCombo.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                stopEditing(myValue);
            }
        });
    }

    @Override
    public @NotNull
    JComponent getComponent() {
        return entityCombo;
    }

    @Override
    public @Nullable
    Entity getValue() {
        return myValue;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // Only Entity instances among the options are kept; other option types are dropped.
        List<Entity> entities = StreamEx.of(propertyItem.getProperty().
                getOptions(propertyItem.getComponent(), propertyItem.getScreen()))
                .select(Entity.class)
                .collect(Collectors.toList());
        entityCombo.setItems(entities);

        // The cast requires an SdEntityPropertyItem; any other item throws ClassCastException.
        SdEntityPropertyItem item = (SdEntityPropertyItem) propertyItem;
        myValue = item.getEntity();
        entityCombo.setSelectedItem(new SGroupCombo.ListItem<>(myValue));
    }

    private void selectionChanged(ActionEvent e) {
        myValue = entityCombo.getSelectedObject();
    }
}
