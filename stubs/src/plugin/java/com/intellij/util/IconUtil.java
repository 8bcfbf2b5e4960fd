// Stand-in for IntelliJ's com.intellij.util.IconUtil (not in kotlin-compiler): the add/edit/remove
// icons (the core's AllIcons where it has one), a file's icon (its file type's), and an icon drawn at a scale.
package com.intellij.util;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconUtil {
    @NotNull
    public static Icon getAddIcon() {
        return AllIcons.General.Add;
    }

    @NotNull
    public static Icon getRemoveIcon() {
        return AllIcons.General.Remove;
    }

    /** The core's icons have no edit icon: the add icon's size, blank. */
    @NotNull
    public static Icon getEditIcon() {
        Icon add = getAddIcon();
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
            }

            @Override
            public int getIconWidth() {
                return add.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return add.getIconHeight();
            }
        };
    }

    @Nullable
    public static Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
        // The flags and project are ignored here, so the result is always the plain file-type
        // icon. IntelliJ adds flag-driven decorations and project-specific icons.
        return file.getFileType().getIcon();
    }

    @NotNull
    public static Icon scale(@NotNull Icon source, @Nullable Component ancestor, float scale) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.translate(x, y);
                    g2.scale(scale, scale);
                    source.paintIcon(c, g2, 0, 0);
                } finally {
                    g2.dispose();
                }
            }

            @Override
            public int getIconWidth() {
                return Math.round(source.getIconWidth() * scale);
            }

            @Override
            public int getIconHeight() {
                return Math.round(source.getIconHeight() * scale);
            }
        };
    }
}
