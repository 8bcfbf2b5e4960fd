/*
 * Collects the string constants the Studio UI hands to Vaadin components: theme names, a cookie
 * name, CSS style names and a few CSS size values. Widgets pass the style names to setStyleName or
 * addStyleName so the theme's stylesheet can target them. OptionsDialog, for example, adds
 * CLOSE_LESS_WINDOW and CAPTION_LESS_WINDOW while its progress bar is shown and removes them
 * afterwards. The class holds no state and has no methods. Because it extends BaseTheme, the
 * inherited style constants can also be reached through this class name.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.themes.BaseTheme;

public class StudioTheme extends BaseTheme {

    /**
     * These are theme names rather than style names, so Vaadin looks the theme up by this value.
     * The light variant is a separate theme name, not a style added on top of this one.
     */
    public final static String THEME_NAME = "studio";

    public final static String THEME_LIGHT_NAME = "studio-light";

    /**
     * This is the name of a cookie, not a style name. Renaming it means cookies already stored in
     * browsers under the old name are no longer matched.
     */
    public final static String APP_THEME_NAME_COOKIE = "CUBA_PLATFORM_STUDIO_THEME";

    /**
     * LABEL_SMALL has the value "light", which PANEL_LIGHT and TABLE_LIGHT also use. Which rule
     * applies therefore depends on the kind of component carrying the name, not on the constant
     * chosen.
     */
    public final static String LABEL_H1 = "h1";
    public final static String LABEL_H2 = "h2";
    public final static String LABEL_SMALL = "light";

    public final static String WAIT_MESSAGE = "wait-msg";

    /**
     * The value is "primary", so the constant's name and the CSS class differ. Search the
     * stylesheets for the value, not the constant name, before changing it.
     */
    public final static String BUTTON_DEFAULT = "primary";

    /**
     * Style names for the navigator's add, edit, delete and IDE buttons.
     */
    public final static String NAVIGATOR_ADD = "navigator-add";
    public final static String NAVIGATOR_EDIT = "navigator-edit";
    public final static String NAVIGATOR_DELETE = "navigator-delete";
    public final static String NAVIGATOR_IDE = "navigator-ide";


    public final static String DEPENDENCY_ADD_BTN = "dependency-add-btn";

    public final static String DEPENDENCY_REMOVE_BTN = "dependency-remove-btn";

    public final static String DEPENDENCY_LAYOUT = "dependency-layout";

    /**
     * Style names for the toolbar buttons. TOOL_BAR_REVISION_COMMIT uses a "tool-bar-" prefix
     * where the others use "toolbar-", so its CSS rule must match that spelling.
     */
    public final static String TOOL_BAR_START = "toolbar-start";

    public final static String TOOL_BAR_RESTART = "toolbar-restart";

    public final static String TOOL_BAR_STOP = "toolbar-stop";

    public final static String TOOL_BAR_CLEAN = "toolbar-clean";

    public final static String TOOL_BAR_ASSEMBLE = "toolbar-assemble";

    public final static String TOOL_BAR_DEPLOY = "toolbar-deploy";

    public final static String TOOL_BAR_UPDATE_DB = "toolbar-updatedb";

    public final static String TOOL_BAR_SEARCH = "toolbar-search";

    public final static String TOOL_BAR_REVISION_COMMIT = "tool-bar-revision-commit";

    public final static String TOOL_BAR_SHOW_IN_TREE = "toolbar-show-in-tree";

    public final static String DESIGN_PAGE_APPLY = "design-page-apply";
    public final static String DESIGN_PAGE_SAVE = "design-page-save";
    public final static String DESIGN_PAGE_CANCEL = "design-page-cancel";

    /**
     * BUTTON_SMALL and SPLITPANEL_SMALL share the value "small", so only the component type tells
     * them apart in CSS.
     */
    public final static String BUTTON_SMALL = "small";

    public final static String BUTTON_NARROW = "narrow-button";

    /**
     * This is a CSS size string for width calls, not a style name. NAVIGATOR_LINK_BTN_HEIGHT and
     * PROPERTY_CAPTION_HEIGHT are size strings in the same way.
     */
    public final static String BUTTON_WIDTH = "75px";

    public final static int BUTTON_MAX_CAPTION_LENGTH = 9;

    /**
     * The value holds two style names separated by a space. Vaadin applies both, so the component
     * gets BaseTheme's "link" style plus "no-padding-left".
     */
    public final static String BUTTON_LINK_NO_PADDING_LEFT = "link no-padding-left";

    public final static String PANEL_LIGHT = "light";
    public final static String PANEL_LIGHT_BACKGROUND = "light-bg";
    public final static String PANEL_LIGHT_BACKGROUND_DARK_BOTTOM_BORDER = "light-bg-dark-bottom";

    public final static String SPLITPANEL_SMALL = "small";

    public final static String TABSHEET_BORDERLESS = "borderless";

    public final static String TABLE_LIGHT = "light";

    public final static String SPLITPANEL_BORDER = "border";

    public final static String CAPTION_LAYOUT = "layout-caption";

    public final static String PAGE_CONTENT = "page-content";

    public final static String HELP_PANEL = "help-panel";

    public final static String DESIGN_PAGE_TABSHEET = "design-page-tabsheet";

    /**
     * Style names for tree items, one per node kind, so each kind can get its own look in the
     * stylesheet.
     */
    public final static String TREE_ENTITY = "entity";

    public final static String TREE_ENUM = "enum";

    public final static String TREE_LISTENER = "listener";

    public final static String TREE_VIEW = "view";

    public final static String TREE_REST_QUERY = "rest-query";

    public final static String TREE_MESSAGES = "messages";

    public final static String TREE_SCREEN = "screen";

    public final static String TREE_MAIN_WINDOW_SCREEN = "main-window-screen";


    public final static String TREE_SERVICE = "service";

    public final static String TREE_POLYMER_COMPONENT = "polymer-component";

    public final static String TREE_PACKAGE = "package";

    public final static String TREE_CHILDLESS = "childless";

    /**
     * The value holds two names: the ordinary "entity" tree style plus "base-project". Entities
     * from a base project therefore keep the entity styling and add a second rule.
     */
    public final static String BASE_PROJECT_TREE_ENTITY = "entity base-project";

    public final static String INHERITED = "inherited";

    public final static String MODIFIED = "modified";

    public final static String LAYOUT_DARK = "dark";

    public final static String TREE_FILESYSTEM =  "tree-filesystem";

    public final static String CODE_MIRROR_TEXT_DIFF = "cm-text-diff";

    public final static String NAVIGATOR_BUTTONS_PANEL = "navigator-buttons-panel";

    public final static String PAGE_CAPTION = "page-caption";

    public final static String ENTITY_PROPERTIES_LAYOUT = "entity-properties-layout";

    public final static String NAVIGATOR_MENU_LAYOUT = "navigator-menu-layout";

    public final static String APP_MENU = "app-menu";

    public final static String BUTTON_CHECK_BOX = "button-check-box";

    public final static String ABSTRACT_TABULAR_EDITOR = "abstract-tabular-editor";
    public final static String ACTION_COLUMN_LAYOUT = "action-column-layout";
    public final static String VERTICAL_SPACING_OFF = "vertical-spacing-off";
    public final static String UNABLE_BASE_PROJECT_LAB = "unable-base-project-lab";

    public final static String PROJECT_SELECTION_SCREEN = "project-selection-screen";
    public final static String PROJECT_TABLE = "project-table";
    public final static String BUTTONS_PANEL = "buttons-panel";

    public final static String PRJ_SELECTION_ACTIVE_TAB = "prj-selection-active-tab";
    /**
     * OptionsDialog adds these two names only while its progress bar is shown and removes them in
     * hideProgressBar.
     */
    public static final String CLOSE_LESS_WINDOW = "close-less-window";
    public static final String CAPTION_LESS_WINDOW = "caption-less-window";

    public static final String TABLE_EDITABLE = "table-editable";
    public static final String BUTTON_STAT = "button-stat";

    public static final String BORDER_PANEL = "border-panel";

    public static final String CODE_EDITOR_SINGLE_ROW = "code-editor-single-row";

    public static final String FTS_INCLUDE_LAYOUT = "fts-include-layout";
    public static final String FTS_INCLUDE_BTN = "include-btn";
    public static final String CODE_EDITOR_WITH_FOCUS = "editor-with-focus";

    public static final String URL_LABEL = "url-label";

    public static final String FORM_GRID_LAYOUT = "form-grid-layout";

    public static final String TOOLS_PANEL = "tools-panel";
    public static final String EDITOR_EXTRA_THEME = "editor-extra-theme";
    public static final String NAVIGATOR_LINK_BTN_HEIGHT = "26px";
    public static final String OPENED_IN_DESIGNER = "opened-in-designer";

    public static final String POPUP_INDICATOR_LESS = "popup-indicator-less";

    public static final String LEFT_SPLITTER_MODE = "left-splitter-mode";
    public static final String RIGHT_SPLITTER_MODE = "right-splitter-mode";

    public static final String PROPERTY_CAPTION_HEIGHT = "30px";
    public static final String READONLY_FOCUSABLE = "readonly-focusable";
    public static final String AUTOCOMPLETE_TEXT_FIELD = "autocomplete-text-field";

    /**
     * This is a style name, not a colour value; the actual colour has to come from a CSS rule for
     * this name.
     */
    public static final String STUDIO_ERROR_COLOR = "studio-error-color";
}
