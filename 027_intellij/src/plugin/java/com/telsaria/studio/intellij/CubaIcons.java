package com.telsaria.studio.intellij;

import com.telsaria.studio.ui.EditorPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin icon constants, loaded once when the class initializes, with paths resolved against this
 * class's resources.
 */
public class CubaIcons {

    public static Icon load(String path) {
        return IconLoader.getIcon(path, CubaIcons.class);
    }

    public static final Icon CubaStudio = load("/com/telsaria/studio/intellij/action/icon/cuba_studio.svg");
    public static final Icon CubaStudioMaterial = load("/com/telsaria/studio/intellij/action/icon/cuba_studio_label.svg");
    public static final Icon CubaMonochrome = load("/com/telsaria/studio/intellij/action/icon/cuba_monochrome.svg");

    public static final Icon Include = load("/com/telsaria/studio/intellij/action/icon/include.svg");
    public static final Icon Exclude = load("/com/telsaria/studio/intellij/action/icon/exclude.svg");

    public static final Icon DROP_ONLY_IN_HIERARCHY =  load("/com/telsaria/studio/intellij/action/icon/drop_in_hierarchy.png");

    public static final Icon EVENT_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon.svg");
    public static final Icon EVENT_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon_gray.svg");

    public static final Icon INSTALL_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/overridenMethod_gray.svg");
    /**
     * The gray variant is a plugin resource, but the coloured one reuses the platform's
     * overridden-method icon.
     */
    public static final Icon INSTALL_ICON = AllIcons.General.OverridenMethod;

    public static final Icon SENDER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/sender-icon.svg");
    public static final Icon RECEIVER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/receiver-icon.svg");

    /**
     * Falls back to the platform folder icon, so this overload never returns null.
     */
    public static @NotNull Icon loadSmallDesignerIcon(Class<?> clazz) {
        Icon result = loadSmallDesignerIcon(clazz, AllIcons.Nodes.Folder);
        return result;
    }

    /**
     * With a non-null default the result is non-null; an SVG resource is preferred over a PNG of
     * the same name.
     */
    @Contract(value = "_, !null -> !null", pure = true)
    public static @Nullable Icon loadSmallDesignerIcon(@NotNull Class<?> clazz, Icon defaultValue) {
        Icon icon = findSmallDesignerIcon(clazz, "svg");
        if (icon == null) {
            icon = findSmallDesignerIcon(clazz, "png");
        }

        return icon != null ? icon : defaultValue;
    }

    /**
     * Resolved by canonical class name against EditorPanel's resources, e.g. class a.b.Box with
     * "svg" looks for ".../hierarchy/a.b.Box.svg"; null when absent.
     */
    public static @Nullable Icon findSmallDesignerIcon(@NotNull Class<?> clazz, @NotNull String ext) {
        return IconLoader.findIcon(
                String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.%s", clazz.getCanonicalName(), ext),
                EditorPanel.class,
                false,
                false
        );
    }

    /**
     * Logos come in _80 and _40 variants, each kept as its own PNG file.
     */
    public static class AppComponents {
        public static final Icon AddOnLogo_80 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/AddOnLogo_80.png");
        public static final Icon AddOnLogo_40 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/AddOnLogo_40.png");
        public static final Icon ApplicationLogo_80 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/ApplicationLogo_80.png");
        public static final Icon ApplicationLogo_40 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/ApplicationLogo_40.png");
        public static final Icon TranslationLogo_80 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TranslationLogo_80.png");
        public static final Icon TranslationLogo_40 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TranslationLogo_40.png");

        public static final Icon ModifierTelsariaLogo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TelsariaLogo.svg");
        public static final Icon InstallAddonManuallyLogo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/InstallAddon.svg");
        /**
         * Unlike the others here, this one is read from the action folder rather than appcomponents.
         */
        public static final Icon LoginBig = CubaIcons.load("/com/telsaria/studio/intellij/action/login.svg");

        //standard icons
        // (the IDE's AllIcons.Plugins group, which kotlin-compiler's AllIcons lacks: its icons by their paths)
        public static final Icon ModifierInvalid = IconLoader.getIcon("/plugins/modifierInvalid.svg", AllIcons.class);
        /**
         * These alias platform icons, so no resource of this plugin is loaded for them.
         */
        public static final Icon Rating = IconLoader.getIcon("/plugins/rating.svg", AllIcons.class);
        public static final Icon Updated = IconLoader.getIcon("/plugins/updated.svg", AllIcons.class);
    }
}
