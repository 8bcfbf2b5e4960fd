package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Menu entry icons from action/icon/menu. Every field here loads at class initialization, on first
 * access to any of them.
 */
public class CubaIcons$Menu {

        public static final Icon ProjectBrowser =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/projectBrowser.svg");

        public static final Icon CreateDatabase =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/createDatabase.svg");
        public static final Icon GenerateDatabase =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateDatabase.svg");
        public static final Icon GenerateModel =            CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateModel.svg");
        public static final Icon RestartApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/restartApplicationServer.svg");
        public static final Icon StartApplicationServer =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/startApplicationServer.svg");
        public static final Icon StopApplicationServer =    CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/stopApplicationServer.svg");
        public static final Icon UpdateDatabase =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/updateDatabase.svg");

        public static final Icon Settings =                 CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/settings.svg");
        public static final Icon SubscriptionInfo =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/subscriptionInfo.svg");
        public static final Icon Marketplace =              CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/marketplace.svg");
    }
