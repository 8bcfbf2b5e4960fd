/*
 * Supplies property-table cell editors for handler rows. An SdHandlerItem gets one
 * HandlerMethodCellEditor, created on first use and reused for every later row. Any other item
 * gets an editor that refuses to edit. The editor shows a text field with a browse button.
 * Clicking the button, pressing Enter, or double-clicking the text passes the shown text to the
 * item's createHandlerMethodOrNavigate. getCellEditor has to run before getCellEditorValue,
 * because it sets the item whose value is read back.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.intellij.ui.ptable.PTableCellEditor;
import com.telsaria.studio.intellij.ui.ptable.PTableCellEditorProvider;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.IconLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HandlerEditorProvider implements PTableCellEditorProvider {
    private HandlerMethodCellEditor handlerMethodCellEditor;
    private PTableCellEditor noEditor;

    @Nullable
    @Override
    public PTableCellEditor getCellEditor(@NotNull PTableItem item, int column) {
        // Any item that is not an SdHandlerItem gets the shared editor whose isCellEditable
        // returns false.
        if (!(item instanceof SdHandlerItem)) {
            return getNoEditor();
        }

        // Only the item the editor points at changes between calls; the editor and its field are
        // built once.
        if (handlerMethodCellEditor == null) {
            handlerMethodCellEditor = new HandlerMethodCellEditor(this);
        }
        handlerMethodCellEditor.setItem((SdHandlerItem) item);
        return handlerMethodCellEditor;
    }

    /**
     * Built lazily and shared. It refuses every edit event and returns no component and no value.
     */
    private PTableCellEditor getNoEditor() {
        if (noEditor == null) {
            noEditor = new PTableCellEditor() {
                @Override
                public boolean isCellEditable(EventObject anEvent) {
                    return false;
                }

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value,
                                                             boolean isSelected, int row, int column) {
                    return null;
                }

                @Override
                public Object getCellEditorValue() {
                    return null;
                }
            };
        }
        return noEditor;
    }

    /**
     * Keeps two item references: its own item, set by getCellEditor and read by
     * getCellEditorValue, and the field's item, set from the cell value in
     * getTableCellEditorComponent.
     */
    class HandlerMethodCellEditor extends PTableCellEditor {
        private final MethodInvokeField methodInvokeField;
        private SdHandlerItem item;

        public HandlerMethodCellEditor(HandlerEditorProvider handlerEditorProvider) {
            methodInvokeField = new MethodInvokeField(handlerEditorProvider);
            initKeyboardActions();
        }

        private void initKeyboardActions() {
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter fire while the inner text field has
            // focus. Enter clicks the button and so runs the create-or-navigate action.
            methodInvokeField.registerKeyboardAction(e -> methodInvokeField.getButton().doClick(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


            // Escape calls stopCellEditing, not cancelCellEditing, so it ends the edit the same
            // way a commit does.
            methodInvokeField.registerKeyboardAction(e -> stopCellEditing(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        public void setItem(SdHandlerItem item) {
            this.item = item;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            // Relies on the table passing the row item itself as the cell value; with assertions
            // off, any other type fails at the cast instead.
            assert value instanceof SdHandlerItem;
            methodInvokeField.setItem((SdHandlerItem) value);
            return methodInvokeField;
        }

        @Override
        public Object getCellEditorValue() {
            // Returns the value held by the item set in getCellEditor, not the text currently in
            // the field.
            return item.getValue();
        }
    }

    class MethodInvokeField extends TextFieldWithBrowseButton {
        SdHandlerItem item;

        public MethodInvokeField(final HandlerEditorProvider handlerEditorProvider) {
            // Keeps the button out of focus traversal so focus stays in the text field, where the
            // Enter and Escape bindings are reached.
            getButton().setFocusable(false);
            getTextField().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent mouseEvent) {
                    // Only a left-button double click runs the action; single clicks leave normal
                    // text editing alone.
                    if (mouseEvent.getClickCount() == 2 && mouseEvent.getButton() == MouseEvent.BUTTON1) {
                        getButton().doClick();
                    }
                }
            });

            addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The action does nothing before setItem has run; otherwise it sends whatever
                    // text the field shows at that moment.
                    if (item != null) {
                        String methodName = MethodInvokeField.this.getText();
                        item.createHandlerMethodOrNavigate(methodName);
                    }
                }
            });
        }

        public void setItem(SdHandlerItem item) {
            this.item = item;
            Object value = item.getValue();
            // A null value leaves the field without text rather than showing "null".
            setText(value != null ? value.toString() : null);
        }

        @NotNull
        protected Icon getDefaultIcon() {
            return IconLoader.getIcon("/general/arrowRight_dark.svg");
        }

        @NotNull
        protected Icon getHoveredIcon() {
            return AllIcons.General.ArrowRight;
        }
    }
}
