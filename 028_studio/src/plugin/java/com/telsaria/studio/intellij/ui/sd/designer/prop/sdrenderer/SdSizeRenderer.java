/*
 * Renders the value cell of a size property in the designer's property table. The auto size is
 * drawn as the word auto in italics, and any other value as its string form in plain style.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdSizeRenderer extends SdPropertyRenderer {
	@Override
	protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
		// Only designer property items are drawn. Any other item leaves the cell empty, which also
		// protects the cast on the last branch.
		if (!(item instanceof SdPropertyItem)){
			return;
		}
		Object value = item.getValue();
		if (SizeValue.SIZE_AUTO.equals(value)) {
			SimpleTextAttributes attributes;
			// A selected and focused row draws the italic text in the renderer's current
			// foreground instead of the gray italic style.
			if (selected && focused) {
				attributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, getForeground());
			} else {
				attributes = SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES;
			}
			append("auto", attributes);
		} else if (value != null){
			append(value.toString(), new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getInheritanceStyleColor((SdPropertyItem) item)));
		}
	}
}
