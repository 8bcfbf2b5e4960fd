/*
 * Holds string constants for a Vaadin theme built on BaseTheme: two theme names, a cookie name,
 * and many style names for labels, buttons, panels, tables, trees, toolbars and layouts. The class
 * has no state or methods of its own, and every member is a public static final constant read by
 * other UI code. Most values are style names, but a few are CSS sizes and one is an integer count.
 */
package com.telsaria.studio.ui.app.theme;

import com.vaadin.ui.themes.BaseTheme;

/**
 * Because this class extends BaseTheme, the inherited static theme constants can also be reached
 * through this class name.
 */
public class StudioTheme extends BaseTheme {

    /**
     * THEME_NAME and THEME_LIGHT_NAME are theme identifiers. APP_THEME_NAME_COOKIE is a cookie
     * name, not a theme, so it must not be passed where a theme name is expected.
     */
    public static final String THEME_NAME = "studio";
    public static final String THEME_LIGHT_NAME = "studio-light";
    public static final String APP_THEME_NAME_COOKIE = "CUBA_PLATFORM_STUDIO_THEME";

    public static final String LABEL_H1 = "h1";
    public static final String LABEL_H2 = "h2";
    /**
     * LABEL_SMALL has the same value, light, as PANEL_LIGHT and TABLE_LIGHT. A style rule written
     * for plain light therefore reaches labels, panels and tables alike unless it is scoped by
     * component type.
     */
    public static final String LABEL_SMALL = "light";

    public static final String WAIT_MESSAGE = "wait-msg";

    public static final String BUTTON_DEFAULT = "primary";

    public static final String NAVIGATOR_ADD = "navigator-add";
    public static final String NAVIGATOR_EDIT = "navigator-edit";
    public static final String NAVIGATOR_DELETE = "navigator-delete";
    public static final String NAVIGATOR_IDE = "navigator-ide";

    public static final String DEPENDENCY_ADD_BTN = "dependency-add-btn";
    public static final String DEPENDENCY_REMOVE_BTN = "dependency-remove-btn";
    public static final String DEPENDENCY_LAYOUT = "dependency-layout";

    public static final String TOOL_BAR_START = "toolbar-start";
    public static final String TOOL_BAR_RESTART = "toolbar-restart";
    public static final String TOOL_BAR_STOP = "toolbar-stop";
    public static final String TOOL_BAR_CLEAN = "toolbar-clean";
    public static final String TOOL_BAR_ASSEMBLE = "toolbar-assemble";
    public static final String TOOL_BAR_DEPLOY = "toolbar-deploy";
    public static final String TOOL_BAR_UPDATE_DB = "toolbar-updatedb";
    public static final String TOOL_BAR_SEARCH = "toolbar-search";
    public static final String TOOL_BAR_REVISION_COMMIT = "tool-bar-revision-commit";
    public static final String TOOL_BAR_SHOW_IN_TREE = "toolbar-show-in-tree";

    public static final String DESIGN_PAGE_APPLY = "design-page-apply";
    public static final String DESIGN_PAGE_SAVE = "design-page-save";
    public static final String DESIGN_PAGE_CANCEL = "design-page-cancel";

    /**
     * BUTTON_SMALL has the same value as SPLITPANEL_SMALL. BUTTON_WIDTH is a CSS width, not a
     * style name.
     */
    public static final String BUTTON_SMALL = "small";
    public static final String BUTTON_NARROW = "narrow-button";
    public static final String BUTTON_WIDTH = "75px";
    /**
     * A plain int count with no unit, unlike the string constants around it.
     */
    public static final int BUTTON_MAX_CAPTION_LENGTH = 9;

    /**
     * Holds two style names separated by a space. Applying it adds both link and no-padding-left
     * in one call.
     */
    public static final String BUTTON_LINK_NO_PADDING_LEFT = "link no-padding-left";

    public static final String PANEL_LIGHT = "light";
    public static final String PANEL_LIGHT_BACKGROUND = "light-bg";
    public static final String PANEL_LIGHT_BACKGROUND_DARK_BOTTOM_BORDER = "light-bg-dark-bottom";

    public static final String SPLITPANEL_SMALL = "small";

    public static final String TABSHEET_BORDERLESS = "borderless";

    public static final String TABLE_LIGHT = "light";

    public static final String SPLITPANEL_BORDER = "border";

    public static final String CAPTION_LAYOUT = "layout-caption";

    public static final String PAGE_CONTENT = "page-content";

    public static final String HELP_PANEL = "help-panel";

    public static final String DESIGN_PAGE_TABSHEET = "design-page-tabsheet";

    // ids for tree classifier
    public static final String TREE_ENTITY = "entity";
    public static final String TREE_ENUM = "enum";
    public static final String TREE_LISTENER = "listener";
    public static final String TREE_VIEW = "view";
    public static final String TREE_REST_QUERY = "rest-query";
    public static final String TREE_MESSAGES = "messages";
    public static final String TREE_SCREEN = "screen";
    public static final String TREE_MAIN_WINDOW_SCREEN = "main-window-screen";
    public static final String TREE_SERVICE = "service";
    public static final String TREE_POLYMER_COMPONENT = "polymer-component";
    public static final String TREE_PACKAGE = "package";
    public static final String TREE_CHILDLESS = "childless";
    /**
     * Also holds two space-separated style names: the entity style plus base-project. Such tree
     * items keep every rule written for entity and can take extra rules of their own.
     */
    public static final String BASE_PROJECT_TREE_ENTITY = "entity base-project";

    public static final String INHERITED = "inherited";
    public static final String MODIFIED = "modified";

    public static final String LAYOUT_DARK = "dark";

    public static final String TREE_FILESYSTEM = "tree-filesystem";

    public static final String CODE_MIRROR_TEXT_DIFF = "cm-text-diff";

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

    /**
     * Another CSS size rather than a style name, as is PROPERTY_CAPTION_HEIGHT further down.
     */
    public static final String NAVIGATOR_LINK_BTN_HEIGHT = "26px";

    public static final String OPENED_IN_DESIGNER = "opened-in-designer";

    public static final String POPUP_INDICATOR_LESS = "popup-indicator-less";

    public static final String LEFT_SPLITTER_MODE = "left-splitter-mode";
    public static final String RIGHT_SPLITTER_MODE = "right-splitter-mode";

    public static final String PROPERTY_CAPTION_HEIGHT = "30px";

    public static final String READONLY_FOCUSABLE = "readonly-focusable";

    public static final String AUTOCOMPLETE_TEXT_FIELD = "autocomplete-text-field";

    public static final String TABLE_NON_SELECTABLE = "non-selectable";


}
