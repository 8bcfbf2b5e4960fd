/*
 * Holds string constants for the studio UI, such as heading, toolbar, navigator and tree-node
 * names, pixel sizes, and one int depth limit; extending Vaadin's BaseTheme makes the inherited
 * theme constants reachable through this class too. Callers receive only the values, so changing a
 * value changes what every user of that constant gets, while renaming a constant leaves the text
 * untouched.
 */
package com.telsaria.studio.ui.app.theme;

import com.vaadin.ui.themes.BaseTheme;

public class StudioTheme extends BaseTheme {

    public static final String STUDIO = "studio";
    public static final String STUDIO_LIGHT = "studio-light";
    public static final String STUDIO_THEME_CLASS = "CUBA_PLATFORM_STUDIO_THEME";

    public static final String HEADING_1 = "h1";
    public static final String HEADING_2 = "h2";
    /**
     * LIGHT, LIGHT_STYLE and LIGHT_PANEL all hold the same text "light", so they can be used
     * interchangeably, and changing one does not change the others.
     */
    public static final String LIGHT = "light";
    public static final String PRIMARY = "primary";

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
    public static final String TOOLBAR_CLEAN ="toolbar-clean";
    public static final String TOOLBAR_ASSEMBLE = "toolbar-assemble";
    public static final String TOOLBAR_DEPLOY = "toolbar-deploy";
    public static final String TOOLBAR_UPDATE_DB = "toolbar-updatedb";
    public static final String TOOLBAR_SEARCH = "toolbar-search";
    /**
     * Unlike the other toolbar entries, this value is spelled with "tool-bar-", so anything
     * matching it must use that exact spelling.
     */
    public static final String TOOLBAR_REVISION_COMMIT = "tool-bar-revision-commit";
    public static final String TOOLBAR_SHOW_IN_TREE = "toolbar-show-in-tree";

    public static final String DESIGN_PAGE_APPLY = "design-page-apply";
    public static final String DESIGN_PAGE_SAVE = "design-page-save";
    public static final String DESIGN_PAGE_CANCEL = "design-page-cancel";

    /**
     * SMALL_TEXT further down holds the same "small" value as this constant.
     */
    public static final String SMALL = "small";

    /**
     * WIDTH_75, HEIGHT_26 and HEIGHT_30 hold sizes in CSS pixel notation rather than names, fit
     * for Vaadin's string overloads of setWidth and setHeight.
     */
    public static final String WIDTH_75 = "75px";

    /**
     * The only int constant in the class.
     */
    public static final int MAX_DEPTH = 9;

    /**
     * Holds two space-separated names, so one addStyleName call with it applies both "link" and
     * "no-padding-left".
     */
    public static final String LINK_NO_PADDING = "link no-padding-left";

    public static final String LIGHT_STYLE = "light";

    public static final String LIGHT_BACKGROUND = "light-bg";
    public static final String LIGHT_BACKGROUND_DARK_BOTTOM = "light-bg-dark-bottom";
    public static final String SMALL_TEXT = "small";

    /**
     * Same text that GenerateModelFromDbPage passes as a literal when styling its buttons.
     */
    public static final String BORDERLESS = "borderless";

    public static final String LIGHT_PANEL = "light";

    public static final String BORDER = "border";
    public static final String LAYOUT_CAPTION = "layout-caption";

    public static final String PAGE_CONTENT = "page-content";

    public static final String HELP_PANEL = "help-panel";

    public static final String DESIGN_PAGE_TABSHEET = "design-page-tabsheet";

    public static final String ENTITY = "entity";
    public static final String ENUM = "enum";
    public static final String LISTENER = "listener";
    public static final String VIEW = "view";
    public static final String MESSAGES = "messages";
    public static final String SCREEN = "screen";
    public static final String MAIN_WINDOW_SCREEN = "main-window-screen";
    public static final String SERVICE = "service";
    public static final String POLYMER_COMPONENT = "polymer-component";
    public static final String PACKAGE = "package";
    public static final String CHILDLESS = "childless";
    /**
     * Like LINK_NO_PADDING, this value carries two space-separated names, "entity" and
     * "base-project".
     */
    public static final String ENTITY_BASE_PROJECT = "entity base-project";

    public static final String INHERITED = "inherited";
    public static final String MODIFIED = "modified";

    public static final String DARK = "dark";

    public static final String TREE_FILESYSTEM = "tree-filesystem";

    /**
     * The value starts with "cm-" instead of following the constant's name.
     */
    public static final String TEXT_DIFF_EDITOR = "cm-text-diff";
    public static final String NAVIGATOR_BUTTONS_PANEL = "navigator-buttons-panel";

    public static final String PAGE_CAPTION = "page-caption";

    public static final String ENTITY_PROPERTIES_LAYOUT = "entity-properties-layout";
    public static final String NAVIGATOR_MENU_LAYOUT = "navigator-menu-layout";
    public static final String APP_MENU = "app-menu";
    public static final String BUTTON_CHECK_BOX = "button-check-box";
    public static final String ABSTRACT_TABULAR_EDITOR = "abstract-tabular-editor";

    public static final String ACTION_COLUMN_LAYOUT = "action-column-layout";

    public static final String VERTICAL_SPACING_OFF = "vertical-spacing-off";

    /**
     * The value ends in "-lab" rather than "-label", so the constant's name and its text differ.
     */
    public static final String UNABLE_BASE_PROJECT_LABEL = "unable-base-project-lab";

    public static final String PROJECT_SELECTION_SCREEN = "project-selection-screen";
    public static final String PROJECT_TABLE = "project-table";
    public static final String BUTTONS_PANEL = "buttons-panel";
    /**
     * The value uses the short "prj-" prefix rather than the constant's "PROJECT_" wording.
     */
    public static final String PROJECT_SELECTION_ACTIVE_TAB = "prj-selection-active-tab";
    public static final String CLOSE_LESS_WINDOW = "close-less-window";
    public static final String CAPTION_LESS_WINDOW = "caption-less-window";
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

    public static final String HEIGHT_26 = "26px";

    public static final String OPENED_IN_DESIGNER = "opened-in-designer";

    public static final String POPUP_INDICATOR_LESS = "popup-indicator-less";

    public static final String LEFT_SPLITTER_MODE = "left-splitter-mode";
    public static final String RIGHT_SPLITTER_MODE = "right-splitter-mode";

    public static final String HEIGHT_30 = "30px";
}
