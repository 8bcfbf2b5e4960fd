// Stand-in for IntelliJ's com.intellij.ide.util.PsiElementListCellRenderer (not in kotlin-compiler): a
// list cell that shows a PSI element as its icon, its text and, in grey, its container's text, as the
// subclasses give them.
package com.intellij.ide.util;

import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public abstract class PsiElementListCellRenderer<T extends PsiElement> extends JPanel implements ListCellRenderer<Object> {
    private final JLabel text = new JLabel();
    private final JLabel container = new JLabel();

    protected PsiElementListCellRenderer() {
        super(new BorderLayout());
        add(text, BorderLayout.WEST);
        add(container, BorderLayout.EAST);
    }

    /** The popup's list keeps its own selection by typing: no speed search is added. */
    public void installSpeedSearch(PopupChooserBuilder<?> builder) {
    }

    public abstract String getElementText(T element);

    @Nullable
    protected abstract String getContainerText(T element, String name);

    /** Orders elements as the list shows them: by their text, then by their container's text. */
    public Comparator<T> getComparator() {
        return Comparator.comparing((T element) -> String.valueOf(getElementText(element)))
                .thenComparing(element -> String.valueOf(getContainerText(element, getElementText(element))));
    }

    protected int getIconFlags() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        if (value instanceof PsiElement && ((PsiElement) value).isValid()) {
            T element = (T) value;
            String name = getElementText(element);
            text.setText(name);
            text.setIcon(element.getIcon(getIconFlags()));
            String containerText = getContainerText(element, name);
            container.setText(containerText == null ? "" : containerText);
        } else {
            text.setText(value == null ? "" : value.toString());
            text.setIcon(null);
            container.setText("");
        }
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        text.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        container.setForeground(UIManager.getColor("Label.disabledForeground"));
        setOpaque(true);
        return this;
    }
}
