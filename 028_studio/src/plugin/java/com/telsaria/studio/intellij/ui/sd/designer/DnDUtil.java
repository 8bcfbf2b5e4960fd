/*
 * Turns a component tree node's icon, or a default button icon when the node or its icon is
 * absent, into the drag image of a Swing TransferHandler, centred under the cursor.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.EditorPanel;
import com.intellij.openapi.util.IconLoader;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.Nullable;

public class DnDUtil {

    /**
     * findIcon is called in non-strict mode, so this may be null when the resource is missing.
     */
    private static final Icon DEFAULT_ICON = IconLoader.findIcon("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.Button.png",
            EditorPanel.class, false, false);

    public static void initTransferableImage(TransferHandler transferHandler, @Nullable ComponentTreeNode value) {
        Icon icon = value == null ? null : value.getComponentIcon();
        if (icon == null) {
            icon = DEFAULT_ICON;
        }
        // With neither icon available, no drag image is set.
        if (icon == null) {
            return;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(),
                icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        transferHandler.setDragImage(image);
        // A negative half-size offset centres the image on the cursor; for a 32 by 32 icon the
        // offset is (-16, -16).
        transferHandler.setDragImageOffset(new Point(-image.getWidth() / 2,
                -image.getHeight() / 2));
    }

}
