/*
 * String constants the studio UI hands to Vaadin components, mostly CSS style names for
 * addStyleName and setStyleName, plus a theme name, two CSS size strings and one integer.
 * Extending BaseTheme makes Vaadin's base theme constants reachable through the same class, so a
 * caller can use one class for both. No field holds state: each is a public static final value
 * read where a component is styled, such as the BORDERLESS style the generate-model page puts on
 * its navigation and script buttons.
 */
package com.telsaria.studio.ui.app.theme;

import com.vaadin.ui.themes.BaseTheme;

public class AppStyles extends BaseTheme {
    public static final String STUDIO = "studio";
    public static final String STUDIO_LIGHT = "studio-light";

    public static final String THEME_NAME = "CUBA_PLATFORM_STUDIO_THEME";

    /**
     * Style names take effect only through rules in the active theme's stylesheet, so renaming a
     * value here also means renaming the matching selector there.
     */
    public static final String H1 = "h1";
    public static final String H2 = "h2";

    public static final String LIGHT = "light";

    public static final String PRIMARY = "primary";
    /**
     * Each value is one class name, so a button can carry one of these together with others such
     * as BORDERLESS.
     */
    public static final String NAVIGATOR_ADD = "navigator-add";
    public static final String NAVIGATOR_EDIT = "navigator-edit";
    public static final String NAVIGATOR_DELETE = "navigator-delete";
    public static final String NAVIGATOR_IDE = "navigator-ide";
    public static final String DEPENDENCY_ADD_BUTTON = "dependency-add-btn";
    public static final String DEPENDENCY_REMOVE_BUTTON = "dependency-remove-btn";
    public static final String DEPENDENCY_LAYOUT = "dependency-layout";
    public static final String TOOLBAR_START = "toolbar-start";
    public static final String TOOLBAR_RESTART = "toolbar-restart";
    public static final String TOOLBAR_STOP = "toolbar-stop";
    public static final String TOOLBAR_CLEAN = "toolbar-clean";
    public static final String TOOLBAR_ASSEMBLE = "toolbar-assemble";
    public static final String TOOLBAR_DEPLOY = "toolbar-deploy";
    public static final String TOOLBAR_UPDATE_DB = "toolbar-updatedb";
    public static final String TOOLBAR_SEARCH = "toolbar-search";
    public static final String TOOL_BAR_REVISION_COMMIT = "tool-bar-revision-commit";

    public static final String DESIGN_PAGE_APPLY = "design-page-apply";
    public static final String DESIGN_PAGE_SAVE = "design-page-save";
    public static final String DESIGN_PAGE_CANCEL = "design-page-cancel";

    public static final String SMALL = "small";

    /**
     * WIDTH_75 is a CSS size with its px unit, meant for setWidth rather than addStyleName;
     * DEFAULT_SPACING is a bare int with no unit attached.
     */
    public static final String WIDTH_75 = "75px";
    public static final int DEFAULT_SPACING = 9;

    /**
     * The value holds two class names separated by a space, so applying it as a style name adds
     * both link and no-padding-left at once, and removing it removes both.
     */
    public static final String LINK_NO_PADDING = "link no-padding-left";

    /**
     * Several constants share values with others: LIGHT_STYLE and LIGHT_PANEL equal LIGHT, and
     * SMALL_SIZE equals SMALL, so styling with any of them yields the same CSS class and the
     * stylesheet cannot tell them apart.
     */
    public static final String LIGHT_STYLE = "light";
    public static final String LIGHT_BG = "light-bg";
    public static final String LIGHT_BG_DARK_BOTTOM = "light-bg-dark-bottom";
    public static final String SMALL_SIZE = "small";
    public static final String BORDERLESS = "borderless";
    public static final String LIGHT_PANEL = "light";
    public static final String BORDER= "border";
    public static final String LAYOUT_CAPTION = "layout-caption";
    public static final String PAGE_CONTENT = "page-content";
    public static final String HELP_PANEL = "help-panel";
    public static final String DESIGN_PAGE_TABSHEET = "design-page-tabsheet";

    /**
     * These are single-word class names, so one can be combined on a component with the
     * single-word names further down without producing a combined class.
     */
    public static final String ENTITY = "entity";
    public static final String ENUM = "enum";
    public static final String LISTENER = "listener";
    public static final String VIEW = "view";
    public static final String MESSAGES = "messages";
    public static final String SCREEN = "screen";
    public static final String MAIN_WINDOW_SCREEN = "main-window-screen";
    public static final String SERVICE = "service";

    public static final String PACKAGE = "package";

    public static final String CHILDLESS = "childless";
    public static final String INHERITED = "inherited";
    public static final String MODIFIED = "modified";

    public static final String DARK = "dark";

    public static final String TREE_FILESYSTEM = "tree-filesystem";

    public static final String CM_TEXT_DIFF = "cm-text-diff";

    public static final String NAVIGATOR_BUTTONS_PANEL = "navigator-buttons-panel";

    public static final String PAGE_CAPTION = "page-caption";

    public static final String ENTITY_PROPERTIES_LAYOUT = "entity-properties-layout";

    public static final String NAVIGATOR_MENU_LAYOUT = "navigator-menu-layout";

    public static final String APP_MENU = "app-menu";
    public static final String BUTTON_CHECK_BOX = "button-check-box";

    public static final String ABSTRACT_TABULAR_EDITOR = "abstract-tabular-editor";
    public static final String ACTION_COLUMN_LAYOUT = "action-column-layout";
    public static final String VERTICAL_SPACING_OFF = "vertical-spacing-off";

    public static final String UNABLE_BASE_PROJECT_LAB = "unable-base-project-lab";
    public static final String PROJECT_SELECTION_SCREEN = "project-selection-screen";
    public static final String PROJECT_TABLE = "project-table";
    public static final String BUTTONS_PANEL = "buttons-panel";

    public static final String PRJ_SELECTION_ACTIVE_TAB = "prj-selection-active-tab";
    public static final String CLOSE_LESS_WINDOW = "close-less-window";

    public static final String TABLE_EDITABLE = "table-editable";
    public static final String BUTTON_STAT = "button-stat";
    public static final String BORDER_PANEL = "border-panel";

    public static final String CODE_EDITOR_SINGLE_ROW = "code-editor-single-row";
    public static final String FTS_INCLUDE_LAYOUT = "fts-include-layout";
    public static final String INCLUDE_BUTTON = "include-btn";

    public static final String EDITOR_WITH_FOCUS = "editor-with-focus";
    public static final String URL_LABEL = "url-label";
    public static final String FORM_GRID_LAYOUT = "form-grid-layout";
    public static final String TOOLS_PANEL = "tools-panel";
    public static final String EDITOR_EXTRA_THEME = "editor-extra-theme";
    /**
     * Like WIDTH_75, HEIGHT_26 is a CSS size string for setHeight, not a style name.
     */
    public static final String HEIGHT_26 = "26px";
    public static final String OPENED_IN_DESIGNER = "opened-in-designer";

}
