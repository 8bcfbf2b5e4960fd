// Stand-in for IntelliJ's com.intellij.ui.CheckBoxList (not in kotlin-compiler): a Swing list of check
// boxes, one per item the code adds with its text; clicking a check box (or Space on the selection)
// toggles it and tells the code's listener.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import com.intellij.ui.components.JBList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckBoxList<T> extends JBList<JCheckBox> {
    private final Map<JCheckBox, T> checkBoxToItem = new HashMap<>();
    private final Map<T, JCheckBox> itemToCheckBox = new HashMap<>();
    private CheckBoxListListener checkBoxListListener;

    public CheckBoxList() {
        this(new DefaultListModel<>());
    }

    public CheckBoxList(@NotNull DefaultListModel<JCheckBox> dataModel) {
        super(dataModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ListCellRenderer<JCheckBox>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkBox,
                                                          int index, boolean selected, boolean hasFocus) {
                checkBox.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
                checkBox.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
                checkBox.setEnabled(list.isEnabled() && isEnabled(index));
                checkBox.setFont(list.getFont());
                return checkBox;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                if (index >= 0) {
                    Rectangle bounds = getCellBounds(index, index);
                    // Any click inside the row's cell toggles it here, the text included;
                    // IntelliJ's CheckBoxList toggles only when the click lands on the check box
                    // itself.
                    if (bounds != null && bounds.contains(e.getPoint())) {
                        toggle(index);
                    }
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Space toggles only the one selected row here, since the list is single
                // selection; IntelliJ's CheckBoxList toggles each selected row.
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0) {
                    toggle(getSelectedIndex());
                    e.consume();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private DefaultListModel<JCheckBox> model() {
        return (DefaultListModel<JCheckBox>) getModel();
    }

    public void setCheckBoxListListener(CheckBoxListListener listener) {
        checkBoxListListener = listener;
    }

    public void addItem(T item, String text, boolean selected) {
        JCheckBox checkBox = new JCheckBox(text, selected);
        checkBoxToItem.put(checkBox, item);
        itemToCheckBox.put(item, checkBox);
        model().addElement(checkBox);
    }

    public void updateItem(@NotNull T oldItem, @NotNull T newItem, @NotNull String newText) {
        JCheckBox checkBox = itemToCheckBox.remove(oldItem);
        if (checkBox != null) {
            checkBox.setText(newText);
            checkBoxToItem.put(checkBox, newItem);
            itemToCheckBox.put(newItem, checkBox);
            int index = model().indexOf(checkBox);
            if (index >= 0) {
                model().set(index, checkBox);
            }
        }
    }

    @Nullable
    public T getItemAt(int index) {
        return checkBoxToItem.get(model().getElementAt(index));
    }

    public boolean isItemSelected(int index) {
        return model().getElementAt(index).isSelected();
    }

    public boolean isItemSelected(T item) {
        JCheckBox checkBox = itemToCheckBox.get(item);
        return checkBox != null && checkBox.isSelected();
    }

    public void setItemSelected(T item, boolean selected) {
        JCheckBox checkBox = itemToCheckBox.get(item);
        if (checkBox != null) {
            checkBox.setSelected(selected);
            repaint();
        }
    }

    public void clear() {
        model().clear();
        checkBoxToItem.clear();
        itemToCheckBox.clear();
    }

    protected boolean isEnabled(int index) {
        return true;
    }

    private void toggle(int index) {
        if (!isEnabled() || !isEnabled(index)) {
            return;
        }
        JCheckBox checkBox = model().getElementAt(index);
        checkBox.setSelected(!checkBox.isSelected());
        repaint();
        if (checkBoxListListener != null) {
            checkBoxListListener.checkBoxSelectionChanged(index, checkBox.isSelected());
        }
    }
}
