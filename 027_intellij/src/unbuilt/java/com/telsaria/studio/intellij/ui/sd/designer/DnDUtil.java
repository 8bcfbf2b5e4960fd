/*
 * Sets the drag image of a TransferHandler to the icon of the dragged tree node, centred on the
 * cursor. With no node or no icon, the small designer icon of Button is used instead.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.Nullable;

public class DnDUtil {
    private static final Icon DEFAULT_ICON = CubaIcons.loadSmallDesignerIcon(Button.class);

    public static void initTransferableImage(TransferHandler transferHandler, @Nullable ComponentTreeNode componentTreeNode) {
        Icon icon = componentTreeNode == null ? null : componentTreeNode.getComponentIcon();

        if (icon == null) {
            icon = DEFAULT_ICON;
        }

        // Paints the icon into an ARGB image of the icon's own size so transparent areas stay
        // transparent; an icon reporting zero width or height makes this constructor throw.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        transferHandler.setDragImage(image);

        // Negative half-size offsets centre the image on the cursor; for a 16 by 16 icon the
        // offset is (-8, -8).
        Point point = new Point(-image.getWidth() / 2, -image.getHeight() / 2);

        transferHandler.setDragImageOffset(point);
    }
}
