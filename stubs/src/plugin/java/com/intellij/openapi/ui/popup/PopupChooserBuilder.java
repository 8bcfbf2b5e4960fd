// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.PopupChooserBuilder (not in kotlin-compiler): a
// popup showing the caller's list or table; a click or Enter on an item closes it and runs the chosen
// callbacks with the selection.
package com.intellij.openapi.ui.popup;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import com.intellij.openapi.util.Computable;
import com.intellij.util.Consumer;

import org.jetbrains.annotations.Nullable;

public class PopupChooserBuilder<T> {
    private final JComponent chooser;
    private String title;
    private Runnable itemChosenRunnable;
    private Consumer<? super T> itemChosenConsumer;
    private Computable<Boolean> cancelCallback;
    private Dimension minSize;

    public PopupChooserBuilder(JList<T> list) {
        this.chooser = list;
    }

    public PopupChooserBuilder(JTable table) {
        this.chooser = table;
    }

    /** For JBPopupFactory: a list of the given items. */
    PopupChooserBuilder(List<? extends T> items) {
        @SuppressWarnings("unchecked")
        JList<T> list = new JList<>((T[]) items.toArray());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.chooser = list;
    }

    public PopupChooserBuilder<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The argument is ignored here, unlike IntelliJ's builder, where it decides whether the user
     * can drag the popup.
     */
    public PopupChooserBuilder<T> setMovable(boolean movable) {
        return this;
    }

    /**
     * The argument is ignored here, unlike IntelliJ's builder, where it decides whether the user
     * can resize the popup.
     */
    public PopupChooserBuilder<T> setResizable(boolean resizable) {
        return this;
    }

    public PopupChooserBuilder<T> setSelectionMode(int selectionMode) {
        if (chooser instanceof JList) {
            ((JList<?>) chooser).setSelectionMode(selectionMode);
        } else if (chooser instanceof JTable) {
            ((JTable) chooser).setSelectionMode(selectionMode);
        }
        return this;
    }

    /**
     * The argument is ignored here, unlike IntelliJ's builder, where it decides whether the popup
     * takes the keyboard focus when shown.
     */
    public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
        return this;
    }

    public PopupChooserBuilder<T> setItemChoosenCallback(Runnable runnable) {
        this.itemChosenRunnable = runnable;
        return this;
    }

    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        this.itemChosenConsumer = callback;
        return this;
    }

    public PopupChooserBuilder<T> setCancelCallback(Computable<Boolean> callback) {
        this.cancelCallback = callback;
        return this;
    }

    @SuppressWarnings("unchecked")
    public PopupChooserBuilder<T> setRenderer(ListCellRenderer<?> renderer) {
        if (chooser instanceof JList) {
            ((JList<T>) chooser).setCellRenderer((ListCellRenderer<? super T>) renderer);
        }
        return this;
    }

    public PopupChooserBuilder<T> setMinSize(Dimension minSize) {
        this.minSize = minSize;
        return this;
    }

    public JBPopup createPopup() {
        JScrollPane scrollPane = new JScrollPane(chooser);
        JBPopupFactory.SwingPopup popup = new JBPopupFactory.SwingPopup(scrollPane, chooser, title, minSize, cancelCallback);
        chooser.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (!e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) {
                    choose(popup);
                }
            }
        });
        chooser.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    choose(popup);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popup.cancel();
                }
            }
        });
        return popup;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private T selected() {
        if (chooser instanceof JList) {
            return ((JList<T>) chooser).getSelectedValue();
        }
        return null;
    }

    private void choose(JBPopupFactory.SwingPopup popup) {
        T value = selected();
        if (chooser instanceof JList && value == null) {
            return;
        }
        if (chooser instanceof JTable && ((JTable) chooser).getSelectedRow() < 0) {
            return;
        }
        if (itemChosenRunnable != null) {
            itemChosenRunnable.run();
        }
        popup.closeOk();
        if (itemChosenConsumer != null && value != null) {
            itemChosenConsumer.consume(value);
        }
    }
}
