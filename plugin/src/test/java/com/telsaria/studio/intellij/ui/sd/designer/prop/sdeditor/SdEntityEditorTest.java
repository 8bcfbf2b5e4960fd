/*
 * Checks that the table cell editor from SdEntityEditor.createForTable keeps its combo box from
 * gaining listeners as editing moves between rows. The test asks the editor for its component for
 * row 0 and then row 1 of a plain JTable. It compares the combo's popup-menu and action listener
 * counts before and after the second request. The row helper gives the editor nothing to list: its
 * property has no value, ignores writes and offers no options, and the item reports a null entity
 * and screen.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdEntityPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The designer's property table reuses one entity editor for the rows it edits in turn.
 */
@Tag("ide")
class SdEntityEditorTest {

    /** A row of an entity property that offers no entities. */
    private static SdEntityPropertyItem row() {
        // The anonymous property overrides the component-facing calls, so no UI component is
        // needed and the component argument is ignored; getOptions returns an empty immutable
        // list.
        ComponentProperty property = new ComponentProperty("sdEntityEditorTestEntity", ComponentProperty.Type.OBJECT) {
            @Override
            public Object getValue(Component component) {
                return null;
            }

            @Override
            public void setValue(Component component, Object value) {
            }

            @Override
            public Collection<?> getOptions(Component component, Screen screen) {
                return List.of();
            }
        };
        // The three nulls go to the constructor as given; getEntity and getScreen are overridden
        // to return null, so the editor sees neither an entity nor a screen.
        return new SdEntityPropertyItem(property, null, null, null) {
            @Override
            public Entity getEntity() {
                return null;
            }

            @Override
            public Screen getScreen() {
                return null;
            }
        };
    }

    @Test
    void editingAnotherRowAddsNoSecondListenerToTheCombo() {
        TableCellEditor cellEditor = SdEntityEditor.createForTable();
        JTable table = new JTable();
        // The cast holds only if the editor's component is a JComboBox, and any other component
        // type fails here with a ClassCastException; both calls pass column 1 and isSelected true.
        JComboBox<?> combo = (JComboBox<?>) cellEditor.getTableCellEditorComponent(table, row(), true, 0, 1);
        // The counts are taken after the first request, so listeners attached on first use are
        // part of the baseline and only extra ones added for the second row fail the test.
        int popupListeners = combo.getPopupMenuListeners().length;
        int actionListeners = combo.getActionListeners().length;

        // A new row item is passed for row 1, as the table does when editing moves to another row;
        // the returned component is not kept because the assertions read the first combo.
        cellEditor.getTableCellEditorComponent(table, row(), true, 1, 1);

        assertEquals(popupListeners, combo.getPopupMenuListeners().length, "popup listeners after the second row");
        assertEquals(actionListeners, combo.getActionListeners().length, "action listeners after the second row");
    }
}
