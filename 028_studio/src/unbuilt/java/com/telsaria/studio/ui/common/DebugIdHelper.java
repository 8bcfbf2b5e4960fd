/*
 * Holds the element ids that components receive for automated UI tests, and applies an id to a
 * component only when the JVM was started in test mode. The flag is read once when the class
 * loads, so changing the system property later has no effect. Outside test mode every setDebugId
 * call leaves the component's id unchanged, and tests that look these ids up find nothing.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Component;

/**
 * Only static members; each constant is a string meant as the id argument of setDebugId, and all
 * values in the class differ from one another, so a lookup by any one of them matches only
 * components given that constant.
 */
public class DebugIdHelper {
    /**
     * Casing and surrounding spaces are ignored: " TRUE " lowers to " true ", trims to "true" and
     * enables test mode; "yes" or "1" give false, and an absent property defaults to "false".
     */
    public static final boolean TEST_MODE = System.getProperty("studio.testMode", "false").
            toLowerCase().trim().equals("true");

    // Entity navigator
    public static final String ENTITY_NAVIGATOR_NEW_VIEW_BTN = "ENTITY_NAVIGATOR_NEW_VIEW_BTN";
    /**
     * Values in this block equal their constant names, so an id seen in the rendered page can be
     * searched for directly in the code.
     */
    public static final String ENTITY_NAVIGATOR_CREATE_SCREENS_BTN = "ENTITY_NAVIGATOR_CREATE_SCREENS_BTN";
    public static final String ENTITY_NAVIGATOR_NEW_ENTITY_BTN = "ENTITY_NAVIGATOR_NEW_ENTITY_BTN";
    public static final String ENTITY_NAVIGATOR_GENERATE_DB_BTN = "ENTITY_NAVIGATOR_GENERATE_DB_BTN";

    // Create screens
    public static final String SCREENS_CREATION_SUBMIT_BTN = "SCREENS_CREATION_SUBMIT_BTN";

    public static final String VIEW_PAGE_NAME_FIELD = "VIEW_PAGE_NAME_FIELD";
    public static final String VIEW_PAGE_TREE = "VIEW_PAGE_TREE";

    public static final String VIEW_PROPS_VIEW_FIELD = "VIEW_PROPS_VIEW_FIELD";

    public static final String STANDARD_SCREENS_BROWSE_VIEW = "STANDARD_SCREENS_BROWSE_VIEW";
    public static final String STANDARD_SCREENS_EDIT_VIEW = "STANDARD_SCREENS_EDIT_VIEW";

    public static final String DS_PANEL_TYPE_FIELD = "DS_PANEL_TYPE_FIELD";
    public static final String DS_PANEL_ID_FIELD = "DS_PANEL_ID_FIELD";
    public static final String DS_PANEL_ENTITY_FIELD = "DS_PANEL_ENTITY_FIELD";
    public static final String DS_PANEL_VIEW_FIELD = "DS_PANEL_VIEW_FIELD";
    public static final String DS_PANEL_QUERY_FIELD = "DS_PANEL_QUERY_FIELD";
    public static final String DS_PANEL_NEW_BTN = "DS_PANEL_NEW_BTN";

    public static final String ENTITY_SETTINGS_CLASS_NAME_FIELD = "ENTITY_SETTINGS_CLASS_NAME_FIELD";
    public static final String ENTITY_SETTINGS_SUBMIT_BTN = "ENTITY_SETTINGS_SUBMIT_BTN";

    /**
     * These four values are camelCase and differ from their constant names; a test must look up
     * the string value, not the Java name.
     */
    public static final String LOCALIZABLE_BTN = "localizableBtn";
    public static final String LOCALIZABLE_FIELD = "localizableField";
    public static final String LOCALIZABLE_TEXT_AREA = "localizableTextArea";
    public static final String LOCALIZABLE_SUBMIT_BTN = "localizableSubmitBtn";

    public static final String ENTITIES_PROP_NEW_ATTR_BTN = "ENTITIES_PROP_NEW_ATTR_BTN";
    /**
     * Unlike the surrounding uppercase values, these two use capitalised words without
     * underscores.
     */
    public static final String ENTITY_NAME = "EntityName";
    public static final String ENTITY_ATTR_NAME = "EntityAttrName";

    public static final String ATTR_PROPS_LENGTH_FIELD = "ATTR_PROPS_LENGTH_FIELD";
    public static final String ATTR_PROPS_MANDATORY_CHECK = "ATTR_PROPS_MANDATORY_CHECK";
    public static final String ATTR_PROPS_TYPE_FILED = "ATTR_PROPS_TYPE_FILED";

    public static final String CREATE_ATTR_ADD_BTN = "CREATE_ATTR_ADD_BTN";

    public static final String INSTANCE_NAME_TRANSFER_BTN = "INSTANCE_NAME_TRANSFER_BTN";
    public static final String INSTANCE_NAME_LEFT_TABLE = "INSTANCE_NAME_LEFT_TABLE";

    public static final String OPEN_PROJECT_BTN = "OPEN_PROJECT_BTN";
    public static final String PROJECT_NAME_TEXT_FIELD = "PROJECT_NAME_TEXT_FIELD";
    public static final String NEW_PROJECT_BASE_VERSION = "NEW_PROJECT_BASE_VERSION";
    public static final String NEW_PROJECT_OK_BTN = "NEW_PROJECT_OK_BTN";
    public static final String NEW_PROJECT_BTN = "NEW_PROJECT_BTN";

    public static final String NAVIGATOR_ACCORDION = "NAVIGATOR_ACCORDION";
    /**
     * Another camelCase value placed among uppercase ones; when adding ids, no single style can be
     * assumed.
     */
    public static final String MULTIPLE_ACCESS_DETECTED = "multipleAccessDetected";

    /**
     * From here to TOOLS_PANEL most values are camelCase forms of the names, with
     * SCREEN_NAVIGATOR_REMOVE_BTN and SCREEN_PANEL as the exceptions.
     */
    public static final String TAB_SHEET_ENTITY_DESIGN = "tabSheetEntityDesign";
    public static final String DB_SCRIPT_TABLE = "dbScriptTable";
    public static final String TAB_SHEET_DB_MANAGER = "tabSheetDbManager";
    public static final String SAVE_AND_CLOSE_BTN = "saveAndCloseBtn";

    public static final String ACE_EDITOR_ENTITY_PAGE = "aceEditorEntityPage";
    public static final String TREE_ENTITY_NAVIGATOR = "treeEntityNavigator";

    public static final String TREE_SCREEN_NAVIGATOR = "treeScreenNavigator";
    public static final String SCREEN_NAVIGATOR_REMOVE_BTN = "SCREEN_NAVIGATOR_REMOVE_BTN";
    public static final String SCREEN_PANEL = "ScreenPanel";

    public static final String LOCALIZABLE_KEY_SELECT = "localizableKeySelect";
    public static final String TAB_SHEET_SCREEN_PAGE = "tabSheetScreenPage";
    public static final String EDIT_SCREEN_BTN = "editScreenBtn";

    public static final String MENU_NAVIGATOR_EDIT_BTN = "menuNavigatorEditBtn";
    public static final String MENU_PAGE_TREE = "menuPageTree";
    public static final String MENU_SCREEN_ITEM_PROPS = "menuScreenItemProps";
    public static final String MENU_ITEM_PROPS = "menuItemProps";
    public static final String MENU_PAGE_NEW_BTN = "menuPageNewBtn";

    public static final String ABSTRACT_PAGE_OK_BTN = "abstractPageOkBtn";
    public static final String ABSTRACT_PAGE_APPLY_BTN = "abstractPageApplyBtn";
    public static final String ABSTRACT_PAGE_CLOSE_BTN = "abstractPageCloseBtn";

    public static final String TOOLS_PANEL = "toolsPanel";
    /**
     * CONSOLE_PANEL returns to the uppercase style although its neighbour TOOLS_PANEL is
     * camelCase, so the style of one id says nothing about the next.
     */
    public static final String CONSOLE_PANEL = "CONSOLE_PANEL";

    //ConfirmDialog
    public static final String CONFIRM_DIALOG = "confirmDialog";
    public static final String CONFIRM_DIALOG_OK_BTN = "confirmDialogOkBtn";

    //DbScriptsPage
    public static final String DB_SCRIPTS_PAGE_UPDATE_BTN = "dbScriptsPageUpdateBtn";

    /**
     * These two and the dialog and attribute ids below keep the camelCase style; the later
     * PROJECT_SELECTION_WINDOW ids switch back to uppercase values.
     */
    public static final String PROJECT_SELECTION_WINDOW_TABLE = "projectSelectionWindowTable";
    public static final String PROJECT_SELECTION_WINDOW_REMOVE_BTN = "projectSelectionWindowRemoveBtn";

    //OptionsDialog
    public static final String OPTIONS_DIALOG = "optionsDialog";

    public static final String ATTR_MAPPING_FIELD = "attrMappingField";
    public static final String  ATTR_CARDINALITY_FIELD = "attrCardinalityField";

    //LayoutPanel
    public static final String LAYOUT_PANEL_SEARCH_FIELD = "LAYOUT_PANEL_SEARCH_FIELD";
    public static final String LAYOUT_PANEL_SEARCH_CONTAINER = "LAYOUT_PANEL_SEARCH_CONTAINER";
    public static final String LAYOUT_PANEL_HIERARCHY_CONTAINER = "LAYOUT_PANEL_HIERARCHY_CONTAINER";
    public static final String LAYOUT_PANEL_PROPERTIES_EDITOR = "LAYOUT_PANEL_PROPERTIES_EDITOR";

    //AbstractTabularEditor
    public static final String ABSTRACT_TABULAR_EDITOR_TABLE = "ABSTRACT_TABULAR_EDITOR_TABLE";
    public static final String ABSTRACT_TABULAR_EDITOR_BTN = "ABSTRACT_TABULAR_EDITOR_BTN";

    //ProjectSelectionWindow
    public static final String PROJECT_SELECTION_WINDOW_OPEN_BTN = "PROJECT_SELECTION_WINDOW_OPEN_BTN";

    public static final String ATTR_SCALE_FIELD = "ATTR_SCALE_FIELD";

    public static final String ENTITY_NAVIGATOR_EDIT_BTN = "ENTITY_NAVIGATOR_EDIT_BTN";

    public static final String ATTRIBUTES_APPENDER_TABLE = "ATTRIBUTES_APPENDER_TABLE";
    public static final String ATTRIBUTES_APPENDER_OK_BTN = "ATTRIBUTES_APPENDER_OK_BTN";


    public static final String ATTR_MAPPED_BY_FIELD = "ATTR_MAPPED_BY_FIELD";

    public static final String DS_PANEL_TREE = "DS_PANEL_TREE";

    /**
     * A separate value from ABSTRACT_TABULAR_EDITOR_BTN above, so a test can tell the two buttons
     * apart.
     */
    public static final String ABSTRACT_TABULAR_EDITOR_ADD_BTN = "ABSTRACT_TABULAR_EDITOR_ADD_BTN";

    public static final String CLOSE_PROJECT_BTN = "CLOSE_PROJECT_BTN";

    public static final String PROJECT_SELECTION_WINDOW_SAMPLES_BTN = "PROJECT_SELECTION_WINDOW_SAMPLES_BTN";

    /**
     * Five ids share the SAMPLE_PROJECT_WINDOW prefix; a new id here must not reuse any existing
     * value, or a lookup may match the wrong component.
     */
    public static final String SAMPLE_PROJECT_WINDOW_PLEASE_WAIT = "SAMPLE_PROJECT_WINDOW_PLEASE_WAIT";
    public static final String SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE = "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE";
    public static final String SAMPLE_PROJECT_WINDOW_OK_BTN = "SAMPLE_PROJECT_WINDOW_OK_BTN";
    public static final String SAMPLE_PROJECT_WINDOW_PATH_FIELD = "SAMPLE_PROJECT_WINDOW_PATH_FIELD";
    public static final String SAMPLE_PROJECT_WINDOW_CANCEL_BTN = "SAMPLE_PROJECT_WINDOW_CANCEL_BTN";

    public static final String NEW_PROJECT_PATH_FIELD = "NEW_PROJECT_PATH_FIELD";

    public static final String CONTROLLER_CODE_EDITOR = "CONTROLLER_CODE_EDITOR";

    public static final String RECENT_BTN = "RECENT_BTN";

    public static final String PROJECT_SELECTION_SCREEN = "PROJECT_SELECTION_SCREEN";

    public static final String SECOND_CONTAINER_FROM_EDITOR_TOOLS = "SECOND_CONTAINER_FROM_EDITOR_TOOLS";

    public static final String COLUMN_EDITOR_ID_FIELD = "COLUMN_EDITOR_ID_FIELD";
    public static final String COLUMN_EDITOR_OPTIONS_DS_FIELD = "COLUMN_EDITOR_OPTIONS_DS_FIELD";

    /**
     * The id is set only when TEST_MODE is true; otherwise the call does nothing. In test mode the
     * component must not be null, since setId is called on it directly.
     */
    public static void setDebugId(Component component, String id) {
        if (TEST_MODE) {
            component.setId(id);
        }
    }
}
