package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Menu icons. Several names here (CubaStudio, Project, DataStores, Deployment, Themes, EntityView)
 * also exist in CubaIcons or CubaIcons$Tree. They load separate files from the menu folder, so
 * replacing one file does not change the others.
 */
public class CubaIcons$Menu {
    public static final Icon CreateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/createDatabase.svg");
    public static final Icon GenerateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateDatabase.svg");
    public static final Icon GenerateModel = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/generateModel.svg");
    public static final Icon RestartApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/restartApplicationServer.svg");
    public static final Icon StartApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/startApplicationServer.svg");
    public static final Icon StopApplicationServer = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/stopApplicationServer.svg");
    public static final Icon UpdateDatabase = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/updateDatabase.svg");
    public static final Icon Settings = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/settings.svg");
    public static final Icon SubscriptionInfo = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/subscriptionInfo.svg");
    public static final Icon Marketplace = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/marketplace.svg");
    public static final Icon CubaLoggedInUser = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/user_toolwindow.svg");
    public static final Icon CubaLogin = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/login.svg");
    public static final Icon Cuba = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/cuba.svg");
    /**
     * This is not CubaIcons.CubaStudio: the file name is the same but the folder differs.
     */
    public static final Icon CubaStudio = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/cuba_studio.svg");

    public static final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/project.svg");
    public static final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/projectProperties.svg");
    public static final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/dataStores.svg");
    public static final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deployment.svg");
    /**
     * The menu keeps JAR and WAR deployment icons of its own, apart from the tree variants.
     */
    public static final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentJar.svg");
    public static final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentWar.svg");
    public static final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/themes.svg");
    /**
     * Loads view.svg, while CubaIcons$Tree.EntityView uses view_noun.svg.
     */
    public static final Icon EntityView = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/view.svg");
}
