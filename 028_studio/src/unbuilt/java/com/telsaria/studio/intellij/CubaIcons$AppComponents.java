package com.telsaria.studio.intellij;

import com.intellij.icons.AllIcons.Plugins;

import javax.swing.Icon;

/**
 * Icons for application components and add-ons; all load together when this class is first used.
 */
public class CubaIcons$AppComponents {

        /**
         * Logos come in _80 and _40 pairs with matching base names; add both when adding a logo.
         */
        public static final Icon AddOnLogo_80 =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/AddOnLogo_80.png");
        public static final Icon AddOnLogo_40 =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/AddOnLogo_40.png");

        public static final Icon ApplicationLogo_80 =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/ApplicationLogo_80.png");
        public static final Icon ApplicationLogo_40 =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/ApplicationLogo_40.png");

        public static final Icon TranslationLogo_80 =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TranslationLogo_80.png");
        public static final Icon TranslationLogo_40 =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TranslationLogo_40.png");

        public static final Icon ModifierTelsariaLogo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/TelsariaLogo.svg");

        public static final Icon InstallAddonManuallyLogo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/appcomponents/InstallAddon.svg");

        /**
         * The last three reuse platform plugin icons instead of loading resources, so they change
         * with the platform.
         */
        public static final Icon ModifierInvalid =      Plugins.ModifierInvalid;
        public static final Icon Rating =               Plugins.Rating;
        public static final Icon Updated =              Plugins.Updated;
    }
