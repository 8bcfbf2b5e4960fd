/*
 * Holds the plugin's shared Swing icons, each loaded once from a classpath resource when the class
 * initializes. It also has helpers that find a small designer icon for a given class by its
 * canonical name. That lookup tries an SVG file first, then a PNG, and falls back to a default the
 * caller supplies, which is a folder icon in the one-argument form.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.ui.EditorPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaIcons {
    /**
     * Resolves the path against this class's resources through IconLoader, and every constant
     * below goes through it during static initialization.
     */
    public static Icon load(String path) {
        return IconLoader.getIcon(path, CubaIcons.class);
    }

    public static final Icon CubaStudio = load("/com/telsaria/studio/intellij/action/icon/cuba_studio.svg");
    public static final Icon CubaStudio_40 = load("/com/telsaria/studio/intellij/action/icon/CubaStudio_40.png");
    public static final Icon CubaStudioMaterial = load("/com/telsaria/studio/intellij/action/icon/cuba_studio_label.svg");
    public static final Icon CubaMonochrome = load("/com/telsaria/studio/intellij/action/icon/cuba_monochrome.svg");
    public static final Icon Include = load("/com/telsaria/studio/intellij/action/icon/include.svg");
    public static final Icon Exclude = load("/com/telsaria/studio/intellij/action/icon/exclude.svg");
    public static final Icon DROP_ONLY_IN_HIERARCHY = load("/com/telsaria/studio/intellij/action/icon/drop_in_hierarchy.png");

    //Icons for event handling
    public static final Icon EVENT_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon.svg");
    public static final Icon EVENT_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon_gray.svg");
    public static final Icon INSTALL_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/overridenMethod_gray.svg");
    public static final Icon SENDER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/sender-icon.svg");
    public static final Icon RECEIVER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/receiver-icon.svg");

    @NotNull
    public static Icon loadSmallDesignerIcon(Class<?> clazz) {
        // Because the default passed here is not null, this overload never returns null, which is
        // why it is marked NotNull.
        return loadSmallDesignerIcon(clazz, AllIcons.Nodes.Folder);
    }

    @Nullable
    @Contract(pure = true, value = "_, !null -> !null")
    public static Icon loadSmallDesignerIcon(@NotNull Class<?> clazz, Icon def) {
        // SVG wins when both formats exist, and the PNG lookup runs only when no SVG is found.
        Icon icon = findSmallDesignerIcon(clazz, "svg");
        if (icon == null) {
            icon = findSmallDesignerIcon(clazz, "png");
        }
        return icon != null ? icon : def;
    }

    @Nullable
    public static Icon findSmallDesignerIcon(@NotNull Class<?> clazz, @NotNull String ext) {
        // The resource name is the class's canonical name plus the extension, under the hierarchy
        // icons folder, resolved relative to EditorPanel. For example, java.lang.String with svg
        // gives .../hierarchy/java.lang.String.svg.
        return IconLoader.findIcon("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/" + clazz.getCanonicalName() + "." + ext,
                EditorPanel.class, false, false);
    }
}
