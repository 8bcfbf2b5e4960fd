package com.telsaria.studio.intellij;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

/**
 * Logos come in _80 and _40 variants, each kept as its own PNG file.
 */
public class CubaIcons$AppComponents {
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
    public static final Icon ModifierInvalid = AllIcons.Plugins.ModifierInvalid;
    /**
     * These alias platform icons, so no resource of this plugin is loaded for them.
     */
    public static final Icon Rating = AllIcons.Plugins.Rating;
    public static final Icon Updated = AllIcons.Plugins.Updated;
}
