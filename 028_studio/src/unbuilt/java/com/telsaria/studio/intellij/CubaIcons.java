/*
 * Holds the plugin's icons as static constants, each resolved once when the class is initialized.
 * Most go through load, which asks IconLoader for a resource path resolved against this class.
 * INSTALL_ICON instead reuses a platform icon, while its gray counterpart is loaded from a file.
 */
package com.telsaria.studio.intellij;

import com.intellij.icons.AllIcons.General;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class CubaIcons {
    /**
     * Every path passed here starts with a slash, so it resolves from the classpath root rather
     * than from this class's package.
     */
    public static Icon load(String path) {
        return IconLoader.getIcon(path, CubaIcons.class);
    }

    public static final Icon Root         = load("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow.png");

    public static final Icon Cuba = load("/com/telsaria/studio/intellij/action/icon/cuba.svg");
    public static final Icon CubaStudio = load("/com/telsaria/studio/intellij/action/icon/cuba_studio.svg");
    public static final Icon CubaMonochrome = load("/com/telsaria/studio/intellij/action/icon/cuba_monochrome.svg");


    public static final Icon Include =    load("/com/telsaria/studio/intellij/action/icon/include.svg");
    public static final Icon Exclude =    load("/com/telsaria/studio/intellij/action/icon/exclude.svg");
    public static final Icon DROP_ONLY_IN_HIERARCHY = load("/com/telsaria/studio/intellij/action/icon/drop_in_hierarchy.png");

    public static final Icon EVENT_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon.svg");
    public static final Icon EVENT_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon_gray.svg");

    public static final Icon INSTALL_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/overridenMethod_gray.svg");
    /**
     * Taken from the platform's AllIcons set rather than loaded from a file, unlike
     * INSTALL_ICON_GRAY above.
     */
    public static final Icon INSTALL_ICON = General.OverridenMethod;

    public static final Icon SENDER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/sender-icon.svg");
    public static final Icon RECEIVER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/receiver-icon.svg");
}
