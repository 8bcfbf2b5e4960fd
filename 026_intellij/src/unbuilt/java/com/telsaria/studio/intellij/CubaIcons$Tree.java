package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Icons for project tree nodes, all SVG files from the tree folder. Reading any field loads every
 * icon in this class, because they are all static initializers.
 */
public class CubaIcons$Tree {
    public static final Icon Beans = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/beans.svg");
    public static final Icon BuildScript = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/buildScript.svg");
    public static final Icon Cloud = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cloud.svg");
    public static final Icon Core = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/core.svg");
    public static final Icon Cuba = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba.svg");
    /**
     * This is separate from CubaIcons.CubaMonochrome, which loads a file of the same name from the
     * parent icon folder.
     */
    public static final Icon CubaMonochrome = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba_monochrome.svg");
    public static final Icon TestFile = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/testFile.svg");
    public static final Icon CustomUI = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/customUI.svg");
    public static final Icon DataModel = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataModel.svg");
    public static final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataStores.svg");
    /**
     * One icon per database type, each named after its file.
     */
    public static final Icon Db_hsql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_hsql.svg");
    public static final Icon Db_microsoftSql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_microsoftSql.svg");
    public static final Icon Db_my_sql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_my_sql.svg");
    public static final Icon Db_oracle = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_oracle.svg");
    public static final Icon Db_postgre = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_postgre.svg");

    /**
     * These names match deployment icons in CubaIcons$Menu, but the files come from the tree
     * folder.
     */
    public static final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deployment.svg");
    public static final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentJar.svg");
    public static final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentWar.svg");
    public static final Icon EntityListeners = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/entityListeners.svg");
    public static final Icon GenericUi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/genericUi.svg");
    public static final Icon InitScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/initScripts.svg");
    public static final Icon Middleware = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/middleware.svg");
    public static final Icon BusinessLogic = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/businessLogic.svg");

    public static final Icon Modules = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/modules.svg");
    /**
     * The field name differs from the file name, screen_templates.svg.
     */
    public static final Icon Templates = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screen_templates.svg");
    public static final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/project.svg");
    public static final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/projectProperties.svg");
    public static final Icon RestApi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApi.svg");
    public static final Icon RestApiCall = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApiCall.svg");
    public static final Icon Screens = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screens.svg");
    public static final Icon Services = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/services.svg");
    public static final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes.svg");
    /**
     * A second theme icon, read from its own file next to Themes.
     */
    public static final Icon Themes2 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes2.svg");
    public static final Icon UpdateScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/updateScripts.svg");
    public static final Icon DdlScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/ddlScripts.svg");
    public static final Icon WebMenu = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/webMenu.svg");

    public static final Icon Application = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/application.svg");
    public static final Icon Frontend = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/frontendUi.svg");
    public static final Icon MainMessagePack = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePack.svg");

    public static final Icon AddOns = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/addOns.svg");
    public static final Icon Logging = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/logging.svg");
    /**
     * Reads security_dark.svg, so renaming that file means changing this path.
     */
    public static final Icon Security = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/security_dark.svg");
    /**
     * This is a different resource from TestFile above.
     */
    public static final Icon CubaTestFile = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba_test_file.svg");

    /**
     * The tree uses view_noun.svg, while the menu's EntityView uses view.svg.
     */
    public static final Icon EntityView = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/view_noun.svg");
}
