/*
 * Holds the settings for generating a browse screen: view, id, caption, table type, open type, an
 * ordered set of action names and three flags. Each setting has a plain getter and setter with no
 * checks. The public constants give each property's name as a string. A new instance starts with
 * the caption from ScreenOptions.BROWSE_CAPTION, a plain table, a new-tab open type, the actions
 * create, edit and remove, filter creation on, and multiselect and presentation off.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.View;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class BrowseInfo {

    /**
     * Each constant equals the name of the property it labels, so code can refer to a property by
     * its string name.
     */
    public static final String VIEW = "view";
    public static final String ID = "id";
    public static final String CAPTION = "caption";
    public static final String TABLE_TYPE = "tableType";
    public static final String OPEN_TYPE = "openType";
    public static final String ACTIONS = "actions";
    public static final String CREATE_FILTER = "createFilter";
    public static final String MULTISELECT = "multiselect";
    public static final String PRESENTATION = "presentation";

    private View view;
    private String id;
    private String caption = ScreenOptions.BROWSE_CAPTION;
    private TableType tableType = TableType.TABLE;
    private OpenType openType = OpenType.NEW_TAB;
    /**
     * LinkedHashSet keeps the actions in insertion order (create, edit, remove) and ignores a
     * duplicate name that is added again.
     */
    private LinkedHashSet<String> actions = new LinkedHashSet<>(Arrays.asList("create", "edit", "remove"));
    private boolean createFilter = true;
    /**
     * Left false by default, like presentation below.
     */
    private boolean multiselect;
    private boolean presentation;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public TableType getTableType() {
        return tableType;
    }

    public void setTableType(TableType tableType) {
        this.tableType = tableType;
    }

    public OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(OpenType openType) {
        this.openType = openType;
    }

    /**
     * Returns the stored set itself, so adding or removing names through the result changes this
     * object.
     */
    public LinkedHashSet<String> getActions() {
        return actions;
    }

    /**
     * Stores the given reference as is, with no copy and no null check.
     */
    public void setActions(LinkedHashSet<String> actions) {
        this.actions = actions;
    }

    public boolean isCreateFilter() {
        return createFilter;
    }

    public void setCreateFilter(boolean createFilter) {
        this.createFilter = createFilter;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public boolean isPresentation() {
        return presentation;
    }

    public void setPresentation(boolean presentation) {
        this.presentation = presentation;
    }
}
