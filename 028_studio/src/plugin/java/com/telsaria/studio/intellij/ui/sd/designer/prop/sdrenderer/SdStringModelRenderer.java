/*
 * Renders a string-model property cell as a summary word rather than its content: empty when the
 * resolved value is blank, values otherwise, styled as a link unless the row is selected and
 * focused.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.intellij.ui.SimpleTextAttributes;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SdStringModelRenderer extends SdPropertyRenderer {
	@Override
	protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
		// StringUtils.isBlank treats null, empty and whitespace-only text alike, so a resolved
		// value of three spaces still shows empty.
		String text = StringUtils.isBlank(item.getResolvedValue()) ? "empty" : "values";
		SimpleTextAttributes attributes;
		if (selected && focused) {
			attributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getForeground());
		} else {
			attributes = SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES;
		}
		append(text, attributes);
	}
}
