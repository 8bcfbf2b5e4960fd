/*
 * Formats a Date-valued property as text, using a pattern chosen by the StudioPropertyType given
 * at construction. customizeCellRenderer skips items that are not an SdPropertyItem and values
 * that are not a Date, and formats the rest through getDateFormat with the inheritance color.
 * getDateFormat is public and static, so the mapping from type to pattern can be used without a
 * renderer instance.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SdDateRenderer extends SdPropertyRenderer {
    
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String SHORT_TIME_FORMAT = "HH:mm";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_SHORT_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    
    /**
     * Fixed for the renderer's lifetime; an unsupported type fails only when the first Date value
     * is drawn, not at construction.
     */
    private StudioPropertyType propertyType;

    public SdDateRenderer(StudioPropertyType propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        if (!(item instanceof SdPropertyItem)) {
            return;
        }
        SdPropertyItem sdPropertyItem = (SdPropertyItem) item;
        Object value = sdPropertyItem.getValue();
        if (!(value instanceof Date)) {
            return;
        }

        Date date = (Date) value;
        append(getDateFormat(propertyType).format(date),
                new SimpleTextAttributes(Font.PLAIN, getInheritanceStyleColor(sdPropertyItem)));
    }

    /**
     * Returns a new SimpleDateFormat on every call, so no formatter is shared between calls. DATE
     * gives year-month-day joined by dashes, TIME gives 24-hour hours:minutes:seconds, and
     * DATE_TIME gives both separated by a space. Any other type throws IllegalStateException, and
     * a null type throws NullPointerException when the switch runs.
     */
    public static DateFormat getDateFormat(StudioPropertyType type) {
        switch (type) {
            case DATE:
                return new SimpleDateFormat(DATE_FORMAT);
            case DATE_TIME:
                return new SimpleDateFormat(DATE_TIME_FORMAT);
            case TIME:
                return new SimpleDateFormat(TIME_FORMAT);
            default:
                throw new IllegalStateException("Invalid property type");
        }
    }
}
