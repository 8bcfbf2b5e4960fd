/*
 * Renders the name column of the property table by placing this renderer in the center of a
 * BorderLayout panel and returning that panel to the table. Each call runs the superclass
 * rendering first and then copies the renderer's background onto the panel. customizeCellRenderer
 * appends the label, sets the tooltip on the panel rather than on the renderer, and fixes the
 * focus border settings.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PNameRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

public class SdTableNameRenderer extends PTableCellRenderer implements PNameRenderer {

    private final JPanel myPanel = new JPanel(new BorderLayout());

    public SdTableNameRenderer() {
        // The panel is built once and reused for every cell; the renderer is its only child.
        myPanel.add(this, BorderLayout.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(@NotNull JTable table,
                                                   @NotNull Object value,
                                                   boolean selected,
                                                   boolean focused,
                                                   int row,
                                                   int column) {
        super.getTableCellRendererComponent(table, value, selected, focused, row, column);
        // This is copied after the superclass call, so the panel takes whichever background that
        // call left on the renderer.
        myPanel.setBackground(getBackground());
        return myPanel;
    }

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        // A child item gets its label from its parent's getChildLabel, while an item with no
        // parent shows its own name.
        append(item.getParent() != null ? item.getParent().getChildLabel(item) : item.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
        // The tooltip goes on the wrapping panel, because the panel is the component returned to
        // the table.
        myPanel.setToolTipText(item.getTooltipText());
        // The focus border settings are applied again on every render call rather than once in the
        // constructor.
        setPaintFocusBorder(false);
        setFocusBorderAroundIcon(true);
    }
}
