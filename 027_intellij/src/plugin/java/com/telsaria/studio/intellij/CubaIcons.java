/*
 * Holds the plugin's icon set as static Icon constants, most loaded from classpath resources and
 * grouped into nested classes by the resource folder they come from. It also provides a lookup
 * that finds a per-class icon for the layout hierarchy. Each nested group initializes its fields
 * when that group is first used, separately from the others. Because every group calls the shared
 * load helper, using any group also initializes the outer class. Designer icons are searched as
 * SVG first, then PNG, and fall back to a default given by the caller.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.ui.EditorPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaIcons {

    /**
     * Every resource-backed constant goes through this helper. The paths start with "/", so they
     * are absolute, and the outer class is passed only as the loading context.
     */
    public static Icon load(String path) {
        return IconLoader.getIcon(path, CubaIcons.class);
    }

    /**
     * Outer-class constants initialize in declaration order when the class is first used. load is
     * a static method, so calling it from these initializers is allowed.
     */
    public static final Icon CubaStudio = load("/com/telsaria/studio/intellij/action/icon/cuba_studio.svg");
    /**
     * A PNG among SVG constants. load accepts any extension, so the string must name the file
     * exactly, extension included.
     */
    public static final Icon CubaStudio_40 = load("/com/telsaria/studio/intellij/action/icon/CubaStudio_40.png");
    public static final Icon CubaStudioMaterial = load("/com/telsaria/studio/intellij/action/icon/cuba_studio_label.svg");
    public static final Icon CubaMonochrome = load("/com/telsaria/studio/intellij/action/icon/cuba_monochrome.svg");
    /**
     * Reads cuba.svg from the action icon folder, a different file from the same-named constants
     * in Menu and Tree.
     */
    public static final Icon Cuba = load("/com/telsaria/studio/intellij/action/icon/cuba.svg");

    public static final Icon Include = load("/com/telsaria/studio/intellij/action/icon/include.svg");
    public static final Icon Exclude = load("/com/telsaria/studio/intellij/action/icon/exclude.svg");

    public static final Icon DROP_ONLY_IN_HIERARCHY =  load("/com/telsaria/studio/intellij/action/icon/drop_in_hierarchy.png");

    /**
     * Event icons come from the codeinsight events folder rather than the action folder, each with
     * a gray variant at a parallel path.
     */
    public static final Icon EVENT_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon.svg");
    public static final Icon EVENT_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/event-icon_gray.svg");

    /**
     * The gray install icon is a plugin resource, while its full-color counterpart on the next
     * line comes straight from the platform's AllIcons, so replacing one image leaves the other
     * unchanged.
     */
    public static final Icon INSTALL_ICON_GRAY = load("/com/telsaria/studio/intellij/codeinsight/events/icons/overridenMethod_gray.svg");
    public static final Icon INSTALL_ICON = AllIcons.General.OverridenMethod;

    public static final Icon SENDER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/sender-icon.svg");
    public static final Icon RECEIVER_ICON = load("/com/telsaria/studio/intellij/codeinsight/events/icons/receiver-icon.svg");

    /**
     * Convenience overload whose fallback is the platform folder icon. That fallback is never
     * null, which matches the NotNull annotation on the result.
     */
    public static @NotNull Icon loadSmallDesignerIcon(Class<?> clazz) {
        return loadSmallDesignerIcon(clazz, AllIcons.Nodes.Folder);
    }

    /**
     * The contract promises a non-null result whenever defaultValue is non-null. Null comes back
     * only when both lookups miss and the caller passed a null default. If a class has both an SVG
     * and a PNG, the SVG wins, because PNG is tried only after the SVG lookup returns null.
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
     * Builds the path from the class's canonical name and the extension. For a nested class
     * Outer.Inner in package a.b with "svg", it looks for .../hierarchy/a.b.Outer.Inner.svg. The
     * lookup is anchored at EditorPanel's class rather than this one, and a missing file yields
     * null, which the caller above treats as not found.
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
     * Action icons, all from the action subfolder. Like every nested group here, these constants
     * are created on first use of Actions, not when the outer class loads.
     */
    public static class Actions {
        public static final Icon EditLocMessage = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/editLocMessage.svg");
        public static final Icon PREVIEW_IN_WINDOW = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/previewInWindow.svg");
        public static final Icon Globe = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");
        public static final Icon GlobeHover = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");

        public static final Icon Allow = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/allow.svg");
        public static final Icon Deny = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/deny.svg");

        /**
         * The spaces belong to the resource file names and must match them exactly. The monochrome
         * variant differs from its neighbour only by its file name suffix.
         */
        public static final Icon AddAttributeToScreens = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/Add attribute to screens.svg");
        public static final Icon AddAttributeToScreensMonochrome = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/Add attribute to screens_monochrome.svg");
        public static final Icon RESET = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/rollback.svg");
    }

    /**
     * Add-on and application artwork, mostly PNG pairs whose _80 and _40 field suffixes mirror the
     * file names.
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
         * Loaded from the action folder itself, not from the appcomponents folder like its
         * neighbours.
         */
        public static final Icon LoginBig = CubaIcons.load("/com/telsaria/studio/intellij/action/login.svg");

        //standard icons (the core's AllIcons has no Plugins group: its nearest General and Nodes icons)
        public static final Icon ModifierInvalid = AllIcons.General.Error;
        public static final Icon Rating = AllIcons.Nodes.Favorite;
        public static final Icon Updated = AllIcons.General.Modified;
    }

    /**
     * Menu icons, all from the menu subfolder. Cuba, CubaStudio, Project, ProjectProperties,
     * DataStores, the Deployment trio, Themes and EntityView also appear in other groups but point
     * at different files, so the group name decides which image a caller gets.
     */
    public static class Menu {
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
        public static final Icon CubaStudio = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/cuba_studio.svg");

        public static final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/project.svg");
        public static final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/projectProperties.svg");
        public static final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/dataStores.svg");
        public static final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deployment.svg");
        public static final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentJar.svg");
        public static final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/deploymentWar.svg");
        public static final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/themes.svg");
        public static final Icon EntityView = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/menu/view.svg");
    }

    /**
     * Tree icons from the tree subfolder. Each Db_ constant loads the database icon whose file
     * name it mirrors, and Themes and Themes2 are two distinct files.
     */
    public static class Tree {
        public static final Icon Beans = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/beans.svg");
        public static final Icon BuildScript = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/buildScript.svg");
        public static final Icon Cloud = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cloud.svg");
        public static final Icon Core = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/core.svg");
        public static final Icon Cuba = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba.svg");
        public static final Icon CubaMonochrome = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba_monochrome.svg");
        public static final Icon TestFile = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/testFile.svg");
        public static final Icon CustomUI = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/customUI.svg");
        public static final Icon DataModel = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataModel.svg");
        public static final Icon DataStores = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/dataStores.svg");
        public static final Icon Db_hsql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_hsql.svg");
        public static final Icon Db_microsoftSql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_microsoftSql.svg");
        public static final Icon Db_my_sql = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_my_sql.svg");
        public static final Icon Db_oracle = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_oracle.svg");
        public static final Icon Db_postgre = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/db_postgre.svg");

        public static final Icon Deployment = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deployment.svg");
        public static final Icon DeploymentJar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentJar.svg");
        public static final Icon DeploymentWar = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/deploymentWar.svg");
        public static final Icon EntityListeners = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/entityListeners.svg");
        public static final Icon GenericUi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/genericUi.svg");
        public static final Icon InitScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/initScripts.svg");
        public static final Icon Middleware = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/middleware.svg");
        public static final Icon BusinessLogic = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/businessLogic.svg");

        public static final Icon Modules = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/modules.svg");
        public static final Icon Templates = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screen_templates.svg");
        public static final Icon Project = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/project.svg");
        public static final Icon ProjectProperties = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/projectProperties.svg");
        public static final Icon RestApi = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApi.svg");
        public static final Icon RestApiCall = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/restApiCall.svg");
        public static final Icon Screens = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/screens.svg");
        public static final Icon Services = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/services.svg");
        public static final Icon Themes = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes.svg");
        public static final Icon Themes2 = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/themes2.svg");
        public static final Icon UpdateScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/updateScripts.svg");
        public static final Icon DdlScripts = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/ddlScripts.svg");
        public static final Icon WebMenu = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/webMenu.svg");

        public static final Icon Application = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/application.svg");
        public static final Icon Frontend = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/frontendUi.svg");
        public static final Icon MainMessagePack = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePack.svg");
            /**
             * Hover variant of the constant above, read from a separate file with a Hover suffix.
             */
            public static final Icon MainMessagePackHover =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/mainMessagePackHover.svg");

        public static final Icon AddOns = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/addOns.svg");
        public static final Icon Logging = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/logging.svg");
        /**
         * Loads the file with the _dark suffix; this group declares no other Security file.
         */
        public static final Icon Security = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/security_dark.svg");
        public static final Icon CubaTestFile = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/cuba_test_file.svg");

        /**
         * Reads view_noun.svg, not the view.svg used by Menu.EntityView.
         */
        public static final Icon EntityView = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/tree/view_noun.svg");
    }

    /**
     * Node icons from the node subfolder. One file name starts with a capital letter, and the path
     * string has to keep that exact case.
     */
    public static class Nodes {
            static public final Icon JSF_COMPONENT = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/node_jsf_component.svg");
            static public final Icon DATA_SOURCE = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/DataSource.svg");
            static public final Icon DATA_VIEW = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/dataView.svg");
    }

    /**
     * A separate one-field group. Its EditLocMessage reads the same resource path as the field of
     * that name in Actions.
     */
    public static class Acitons {
            public static final Icon EditLocMessage =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/editLocMessage.svg");
        }

    /**
     * Icons from the inject subfolder, as plain and -inject pairs for beans and services.
     */
    public static class Beans {

            public static final Icon Bean =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/bean.svg");
            public static final Icon Service =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/service.svg");
            public static final Icon BeanInject =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/bean-inject.svg");
            public static final Icon ServiceInject =CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/service-inject.svg");
        }

    /**
     * Build-step icons from the build subfolder, one constant per file.
     */
    public static class Build {

            public static final Icon Assemble =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/assemble.svg");
            public static final Icon Clean =            CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/clean.svg");
            public static final Icon Deploy =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/deploy.svg");
            public static final Icon HotDeploy =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/hotDeploy.svg");
            public static final Icon Undeploy =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/undeploy.svg");
        }

    /**
     * Icons from the social subfolder, one constant per file. As with every group, nothing here is
     * loaded until this class is first used.
     */
    public static class Social {

            public static final Icon Facebook =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/facebook.svg");
            public static final Icon Linkedin =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/linkedin.svg");
            public static final Icon Twitter =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/twitter.svg");
            public static final Icon Youtube =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/youtube.svg");
            public static final Icon Github =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/github.svg");
        }
}
