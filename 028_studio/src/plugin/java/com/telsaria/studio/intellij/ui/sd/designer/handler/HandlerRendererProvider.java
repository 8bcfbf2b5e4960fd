/*
 * Picks renderers for the handler property table. Every row shares one name renderer. Group rows
 * share a value renderer that draws nothing. Every other row gets a new SdHandlerRenderer on each
 * call. That renderer writes the item's name in column 0 and its resolved value in other columns,
 * with a grayed "<empty>" placeholder when there is no value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.intellij.ui.ptable.PNameRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRendererProvider;
import com.telsaria.studio.intellij.ui.ptable.PTableGroupItem;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdPropertyRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class HandlerRendererProvider implements PTableCellRendererProvider {
    //Renderers
    private final HandlerTableNameRender myTableNameRenderer;
    private final TableCellRenderer myGroupRenderer;

    public HandlerRendererProvider() {
        myTableNameRenderer = new HandlerTableNameRender();
        myGroupRenderer = createGroupTableCellRenderer();
    }

    @NotNull
    @Override
    public PNameRenderer getNameCellRenderer(@NotNull PTableItem item) {
        return myTableNameRenderer;
    }

    @NotNull
    @Override
    public TableCellRenderer getValueCellRenderer(@NotNull PTableItem item) {
        // Group rows get the shared renderer that appends nothing, so their value cells stay
        // blank.
        if (item instanceof PTableGroupItem) {
            return myGroupRenderer;
        }

        // Unlike the two renderers held in fields, this one is created on every call.
        return new SdHandlerRenderer();
    }

    private static TableCellRenderer createGroupTableCellRenderer() {
        return new MyPTableCellRenderer();
    }

    static class SdHandlerRenderer extends SdPropertyRenderer {
        @Override
        protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item,
                                             boolean selected, boolean hasFocus,
                                             int row, int column) {
            // Column 0 is the name; every other column index is drawn as the value.
            if (column == 0) {
                appendName(item);
            }
            else {
                appendValue(item);
            }

        }

        private void appendValue(@NotNull PTableItem propertyItem) {
            // notNullize turns a null resolved value into "", so null and empty both reach the
            // placeholder branch.
            final String text = StringUtil.notNullize(propertyItem.getResolvedValue());
            if (StringUtil.isEmpty(text)) {
                append("<empty>", SimpleTextAttributes.GRAYED_ATTRIBUTES);
            } else {
                append(text);
                // The tooltip holds the same text so the value can be read in full on hover.
                setToolTipText(text);
            }
        }

        private void appendName(@NotNull PTableItem propertyItem) {
            append(propertyItem.getName());
            setToolTipText(propertyItem.getTooltipText());
        }
    }

    /**
     * Its customizeCellRenderer appends nothing, so any cell it draws stays blank.
     */
    static class MyPTableCellRenderer extends PTableCellRenderer {
        @Override
        protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {

        }
    }
}
