package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Project tree icons, all loaded from the tree icon directory when this class is first
 * initialized.
 */
public class CubaIcons$Tree {
        static public final Icon Beans = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/beans.svg");
        static public final Icon BuildScript = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/buildScript.svg");
        static public final Icon Cloud = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cloud.svg");
        static public final Icon Core = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/core.svg");
        static public final Icon Cuba = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba.svg");
        /**
         * Separate from CubaIcons.CubaMonochrome, which loads a file of the same name from the
         * parent icon directory.
         */
        static public final Icon CubaMonochrome = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba_monochrome.svg");
        static public final Icon CustomUI = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/customUI.svg");
        static public final Icon DataModel = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataModel.svg");
        static public final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataStores.svg");
        /**
         * One icon per database type; adding a database type needs a matching file in the tree
         * directory.
         */
        static public final Icon Db_hsql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_hsql.svg");
        static public final Icon Db_microsoftSql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_microsoftSql.svg");
        static public final Icon Db_my_sql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_my_sql.svg");
        static public final Icon Db_oracle = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_oracle.svg");
        static public final Icon Db_postgre = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_postgre.svg");
        /**
         * These deployment icons share names with the Menu ones but load the tree directory's
         * files.
         */
        static public final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deployment.svg");
        static public final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentJar.svg");
        static public final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentWar.svg");
        static public final Icon EntityListeners = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/entityListeners.svg");
        static public final Icon GenericUi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/genericUi.svg");
        static public final Icon InitScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/initScripts.svg");
        static public final Icon Middleware = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/middleware.svg");
        static public final Icon Modules = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/modules.svg");
        static public final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/project.svg");
        static public final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/projectProperties.svg");
        static public final Icon RestApi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApi.svg");
        static public final Icon Screens = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screens.svg");
        static public final Icon Services = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/services.svg");
        static public final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes.svg");
        /**
         * A distinct file from Themes, so both can appear in the tree with different images.
         */
        static public final Icon Themes2 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes2.svg");
        static public final Icon UpdateScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/updateScripts.svg");
        static public final Icon WebMenu = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/webMenu.svg");
        static public final Icon Application = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/application.svg");
        /**
         * The field name differs from its file name, frontendUi.svg.
         */
        static public final Icon Frontend = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/frontendUi.svg");
        static public final Icon MainMessagePack = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePack.svg");
        static public final Icon AddOns = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/addOns.svg");
}
