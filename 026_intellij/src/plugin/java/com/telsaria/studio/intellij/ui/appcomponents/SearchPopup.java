package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.Consumer;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The popup under the add-ons dialog's search field: a list of attribute names, attribute values
 * or suggested add-ons (type); choosing one hands it to the callback. It leaves the focus in the
 * field.
 */
public class SearchPopup {

    public enum Type {
        AttributeName, AttributeValue, SearchQuery
    }

    final Type type;
    final CollectionListModel model;
    /**
     * Where in the field's text the popup's completion starts.
     */
    final int caretPosition;
    /**
     * What the popup was made for (the attribute whose values it lists, the query it suggests for).
     */
    @Nullable
    Object data;

    private final JComponent myOwner;
    private JPopupMenu myPopup;
    private JBList myList;

    SearchPopup(@NotNull JComponent owner, @NotNull Type type, @NotNull CollectionListModel model, int caretPosition) {
        this.myOwner = owner;
        this.type = type;
        this.model = model;
        this.caretPosition = caretPosition;
    }

    @SuppressWarnings("unchecked")
    void createAndShow(@NotNull Consumer callback, @Nullable ListCellRenderer renderer, boolean popupExisted) {
        myList = new JBList(model);
        myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (renderer != null) {
            myList.setCellRenderer(renderer);
        }
        if (model.getSize() > 0) {
            myList.setSelectedIndex(0);
        }
        myList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Object value = myList.getSelectedValue();
                if (value != null) {
                    callback.consume(value);
                }
            }
        });
        myList.putClientProperty("callback", callback);
        myPopup = new JPopupMenu();
        myPopup.setFocusable(false);
        myPopup.add(new JBScrollPane(myList));
        update();
        myPopup.show(myOwner, 0, myOwner.getHeight());
    }

    boolean isValid() {
        return myPopup != null && myPopup.isVisible();
    }

    /**
     * Fits the popup to the model after it changed.
     */
    void update() {
        if (myPopup == null) {
            return;
        }
        int rows = Math.min(Math.max(model.getSize(), 1), 10);
        myList.setVisibleRowCount(rows);
        myPopup.setPopupSize(new Dimension(Math.max(myOwner.getWidth(), 200), myList.getPreferredScrollableViewportSize().height + 6));
        myPopup.revalidate();
        myPopup.repaint();
    }

    /**
     * Hands the selected entry to the callback.
     */
    @SuppressWarnings("unchecked")
    void select() {
        Object value = myList == null ? null : myList.getSelectedValue();
        Object callback = myList == null ? null : myList.getClientProperty("callback");
        if (value != null && callback instanceof Consumer) {
            ((Consumer<Object>) callback).consume(value);
        }
    }

    void move(int delta) {
        if (myList == null || model.getSize() == 0) {
            return;
        }
        int index = Math.max(0, Math.min(model.getSize() - 1, myList.getSelectedIndex() + delta));
        myList.setSelectedIndex(index);
        myList.ensureIndexIsVisible(index);
    }

    void hide() {
        if (myPopup != null) {
            myPopup.setVisible(false);
            myPopup = null;
        }
    }
}
