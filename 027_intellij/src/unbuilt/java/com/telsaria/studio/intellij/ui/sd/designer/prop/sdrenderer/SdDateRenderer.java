/*
 * Formats a Date property value with a pattern chosen by the property type fixed at construction.
 * getDateFormat maps DATE, DATE_TIME and TIME to the matching pattern constants and throws for any
 * other type. Because that lookup happens only when a Date value is drawn, an unsupported type
 * fails at render time rather than in the constructor.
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

    private StudioPropertyType propertyType;

    public SdDateRenderer(StudioPropertyType propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
        if (!(item instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) item;
        Object value = propertyItem.getValue();
        // Null and any value that is not a Date leave the cell empty.
        if (!(value instanceof Date)) {
            return;
        }

        Date dateValue = (Date) value;
        // A new SimpleDateFormat is built on every render, so no formatter instance is shared
        // between calls.
        DateFormat dateFormat = getDateFormat(propertyType);

        String text = dateFormat.format(dateValue);
        append(text, new SimpleTextAttributes(
            Font.PLAIN,
            getInheritanceStyleColor(propertyItem)));

    }

    /**
     * For example, TIME yields a 24-hour hours:minutes:seconds pattern with no date part. A null
     * type throws NullPointerException from the switch.
     */
    public static DateFormat getDateFormat(StudioPropertyType propertyType) {
        switch (propertyType) {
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
