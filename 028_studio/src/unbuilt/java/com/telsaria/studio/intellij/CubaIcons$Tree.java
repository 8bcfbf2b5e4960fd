package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Project tree icons, all SVGs under action/icon/tree. Field names follow file names except where
 * noted.
 */
public class CubaIcons$Tree {

        public static final Icon Beans =            CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/beans.svg");
        public static final Icon BuildScript =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/buildScript.svg");
        public static final Icon Cloud =            CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cloud.svg");
        public static final Icon Core =             CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/core.svg");
        public static final Icon CustomUI =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/customUI.svg");
        public static final Icon DataModel =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataModel.svg");
        public static final Icon DataStores =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataStores.svg");
        /**
         * Database icons take a Db_ prefix followed by the file name; new database icons should
         * follow it to stay grouped.
         */
        public static final Icon Db_hsql =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_hsql.svg");
        public static final Icon Db_microsoftSql =  CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_microsoftSql.svg");
        public static final Icon Db_my_sql =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_my_sql.svg");
        public static final Icon Db_oracle =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_oracle.svg");
        public static final Icon Db_postgre =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_postgre.svg");
        public static final Icon Deployment =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deployment.svg");
        public static final Icon DeploymentJar =    CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentJar.svg");
        public static final Icon DeploymentWar =    CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentWar.svg");
        public static final Icon EntityListeners =  CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/entityListeners.svg");
        public static final Icon GenericUi =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/genericUi.svg");
        public static final Icon InitScripts =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/initScripts.svg");
        public static final Icon Middleware =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/middleware.svg");
        public static final Icon Modules =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/modules.svg");
        /**
         * Inside this class an expression such as Project.x resolves to this field, not to a type
         * named Project.
         */
        public static final Icon Project =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/project.svg");
        public static final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/projectProperties.svg");
        public static final Icon RestApi =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApi.svg");
        public static final Icon Screens =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screens.svg");
        public static final Icon Services =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/services.svg");
        public static final Icon Themes =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes.svg");
        /**
         * Themes and Themes2 load different files and are separate icons.
         */
        public static final Icon Themes2 =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes2.svg");
        public static final Icon UpdateScripts =    CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/updateScripts.svg");
        public static final Icon WebMenu =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/webMenu.svg");

        /**
         * Inside this class an expression such as Application.x resolves to this field, not to a
         * type named Application.
         */
        public static final Icon Application =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/application.svg");
        /**
         * Field name differs from the file, frontendUi.svg.
         */
        public static final Icon Frontend =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/frontendUi.svg");

        public static final Icon MainMessagePack =          CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePack.svg");
        /**
         * Hover counterpart of MainMessagePack; change the two together.
         */
        public static final Icon MainMessagePackHover =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePackHover.svg");

        public static final Icon AddOns =                   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/addOns.svg");
    }
