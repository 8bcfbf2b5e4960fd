/*
 * Holds the settings for generating an edit screen: view, id, caption, column width, open mode and
 * a flag for extended window actions, each with a plain getter and setter. The constants give each
 * property's name as a string. Defaults are the caption from ScreenOptions.EDIT_CAPTION, a column
 * width of "250px", the THIS_TAB open mode and the flag off.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.model.OpenMode;
import com.telsaria.studio.common.model.View;

public class EditInfo {

    public static final String VIEW = "view";
    public static final String ID = "id";
    public static final String CAPTION = "caption";
    public static final String OPEN_TYPE = "openType";
    public static final String COLUMN_WIDTH = "columnWidth";
    public static final String EXTENDED_WINDOW_ACTIONS = "extendedWindowActions";


    private View view;
    private String id;
    private String caption = ScreenOptions.EDIT_CAPTION;
    /**
     * The width is kept as text with its unit, not as a number.
     */
    private String columnWidth = "250px";
    /**
     * This field is an OpenMode, while BrowseInfo uses OpenType for its field of the same name.
     */
    private OpenMode openType = OpenMode.THIS_TAB;
    private boolean extendedWindowActions;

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

    public String getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public OpenMode getOpenType() {
        return openType;
    }

    public void setOpenType(OpenMode openType) {
        this.openType = openType;
    }

    public boolean isExtendedWindowActions() {
        return extendedWindowActions;
    }

    public void setExtendedWindowActions(boolean extendedWindowActions) {
        this.extendedWindowActions = extendedWindowActions;
    }
}
