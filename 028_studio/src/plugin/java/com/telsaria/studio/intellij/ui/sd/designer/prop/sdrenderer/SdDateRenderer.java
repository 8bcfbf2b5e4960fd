/*
 * Renders Date values as year-month-day text colored by the property's inheritance state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.ui.SimpleTextAttributes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SdDateRenderer extends SdPropertyRenderer {

    /**
     * One formatter with the yyyy-MM-dd pattern is shared by every instance of this renderer.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;

        Object object = propertyItem.getValue();

        // Null or any non-Date value adds no text, so the cell stays blank.
        if (!(object instanceof Date)) {
            return;
        }
        Date date = (Date) object;
        // Color follows the inheritance state, or the inactive color when the property is not
        // editable.
        append(DATE_FORMAT.format(date), new SimpleTextAttributes(0, getInheritanceStyleColor(propertyItem)));
    }
}
