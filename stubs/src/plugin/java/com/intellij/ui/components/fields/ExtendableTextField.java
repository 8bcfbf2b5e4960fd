// Stand-in for IntelliJ's com.intellij.ui.components.fields.ExtendableTextField (not in kotlin-compiler): a
// JBTextField that paints its extensions' icons at its right end (room is kept for them) and runs an
// extension's action when its icon is clicked; its tool tip is the extension's under the mouse.
package com.intellij.ui.components.fields;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

import com.intellij.ui.components.JBTextField;

import org.jetbrains.annotations.NotNull;

public class ExtendableTextField extends JBTextField implements ExtendableTextComponent {
    private static final int GAP = 2;
    private final List<Extension> extensions = new ArrayList<>();
    private Border baseBorder;

    public ExtendableTextField() {
        super();
        baseBorder = getBorder();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Extension extension = extensionAt(e.getX());
                if (extension != null && extension.getActionOnClick() != null) {
                    extension.getActionOnClick().run();
                    e.consume();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                Extension extension = extensionAt(e.getX());
                setToolTipText(extension != null ? extension.getTooltip() : null);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public ExtendableTextField(int columns) {
        this();
        setColumns(columns);
    }

    @NotNull
    @Override
    public List<Extension> getExtensions() {
        return new ArrayList<>(extensions);
    }

    @Override
    public void setExtensions(@NotNull List<? extends Extension> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
        updateRoom();
    }

    @Override
    public void addExtension(@NotNull Extension extension) {
        if (!extensions.contains(extension)) {
            extensions.add(extension);
            updateRoom();
        }
    }

    @Override
    public void removeExtension(@NotNull Extension extension) {
        if (extensions.remove(extension)) {
            updateRoom();
        }
    }

    private int iconsWidth() {
        int width = 0;
        for (Extension extension : extensions) {
            Icon icon = extension.getIcon(false);
            if (icon != null) {
                width += icon.getIconWidth() + GAP;
            }
        }
        return width;
    }

    private void updateRoom() {
        int width = iconsWidth();
        setBorder(width == 0 ? baseBorder
                : BorderFactory.createCompoundBorder(baseBorder, BorderFactory.createEmptyBorder(0, 0, 0, width)));
        revalidate();
        repaint();
    }

    private Extension extensionAt(int x) {
        Insets insets = baseBorder != null ? baseBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        int right = getWidth() - insets.right;
        for (Extension extension : extensions) {
            Icon icon = extension.getIcon(false);
            if (icon == null) continue;
            int left = right - icon.getIconWidth();
            if (x >= left && x < right) {
                return extension;
            }
            right = left - GAP;
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets insets = baseBorder != null ? baseBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        int right = getWidth() - insets.right;
        for (Extension extension : extensions) {
            // Icons are always painted as getIcon(false), so an extension's hover icon never
            // shows, unlike IntelliJ's text field, which asks for the icon with true while the
            // mouse is over it.
            Icon icon = extension.getIcon(false);
            if (icon == null) continue;
            int left = right - icon.getIconWidth();
            icon.paintIcon(this, g, left, (getHeight() - icon.getIconHeight()) / 2);
            right = left - GAP;
        }
    }
}
