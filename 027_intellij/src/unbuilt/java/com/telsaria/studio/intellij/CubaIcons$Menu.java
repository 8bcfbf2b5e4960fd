package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Menu icons, loaded from the menu icon directory when this class is first initialized.
 */
public class CubaIcons$Menu {
        static public final Icon CreateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/createDatabase.svg");
        static public final Icon GenerateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateDatabase.svg");
        static public final Icon GenerateModel = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateModel.svg");
        static public final Icon RestartApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/restartApplicationServer.svg");
        static public final Icon StartApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/startApplicationServer.svg");
        static public final Icon StopApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/stopApplicationServer.svg");
        static public final Icon UpdateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/updateDatabase.svg");
        static public final Icon Settings = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/settings.svg");
        static public final Icon SubscriptionInfo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/subscriptionInfo.svg");
        static public final Icon Marketplace = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/marketplace.svg");
        static public final Icon Cuba = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/cuba.svg");
        /**
         * Uses the menu directory's file, not the one behind CubaIcons.CubaStudio.
         */
        static public final Icon CubaStudio = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/cuba_studio.svg");
        static public final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/project.svg");
        static public final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/projectProperties.svg");
        /**
         * Same names as the Tree icons but separate files from the menu directory.
         */
        static public final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/dataStores.svg");
        static public final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deployment.svg");
        static public final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentJar.svg");
        static public final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentWar.svg");
        static public final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/themes.svg");
        /**
         * The field name differs from its file name, user_toolwindow.svg.
         */
        static public final Icon CubaLoggedInUser = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/user_toolwindow.svg");
        /**
         * Login and logged-in states use distinct files so the user entry can switch between them.
         */
        static public final Icon CubaLogin = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/login.svg");
}
