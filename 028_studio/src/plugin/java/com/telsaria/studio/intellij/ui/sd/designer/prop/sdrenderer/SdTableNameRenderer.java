/*
 * Renders the name column of the property table. The renderer sits inside a panel, and the text is
 * the label the parent gives this child, or the item's own name when it has no parent. The two hit
 * tests report no icon at any point.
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
	private final JPanel myPanel;

	public SdTableNameRenderer() {
		// The renderer adds itself to the panel once here, and every later call only recolors and
		// returns that same panel.
		myPanel = new JPanel(new BorderLayout());
		myPanel.add(this, BorderLayout.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(@NotNull JTable table, @NotNull Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The panel copies the background this renderer holds after the superclass call, so the
		// whole cell matches the text area.
		myPanel.setBackground(getBackground());
		return myPanel;
	}

	@Override
	protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
		append(item.getParent() != null ? item.getParent().getChildLabel(item) : item.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
		setToolTipText(item.getTooltipText());
		setPaintFocusBorder(false);
		setFocusBorderAroundIcon(true);
	}

	// This renderer draws the name text only, with no star or tree node icon to hit.
	@Override
	public boolean hitTestStarIcon(int x, int y) {
		return false;
	}

	@Override
	public boolean hitTestTreeNodeIcon(@NotNull PTableItem item, int x, int y) {
		return false;
	}
}
