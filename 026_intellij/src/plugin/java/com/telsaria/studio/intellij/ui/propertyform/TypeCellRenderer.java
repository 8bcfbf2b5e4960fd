/*
 * Combo-box renderer that shortens type captions with StringUtils.abbreviate. When it draws the
 * combo's own selected value, it adjusts the abbreviation length until the caption fits the width
 * of the box.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.ui.entity.SGroupCombo.ListCellRenderer;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo.ListItem;
import com.intellij.ui.scale.JBUIScale;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JList;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TypeCellRenderer extends ListCellRenderer {
    /**
     * Shared across calls. The fitting below changes it, and list rows are abbreviated with
     * whatever length it last settled on. It stays between 4 and 100.
     */
    private Integer maxCaptionLength = 100;

    final FormTypeComboBox owner;

    protected TypeCellRenderer(FormTypeComboBox entityCombo) {
        super(entityCombo);
        this.owner = entityCombo;
    }

    @Override
    protected void customizeCellRenderer(@NotNull JList list, ListItem item, int index, boolean selected, boolean hasFocus) {
        if (item == null || item.getValue() == null) {
            return;
        }

        String typeValue = owner.getCellText(item.getValue(), index);

        // Keeps 40 scaled pixels of the width free of text; for example, a 240-pixel box at scale
        // 1 leaves 200.
        int availableWidth = owner.getWidth() - JBUIScale.scale(40);

        // fit the selected item's caption into the visible width of the combo box
        if (index == -1 && availableWidth > 0 && typeValue.length() > 10) {
            FontMetrics fontMetrics = getFontMetrics(getFont());
            int currentTextWidth = fontMetrics.stringWidth(abbreviateCellText(typeValue));

            if (currentTextWidth > availableWidth) {
                // Shortens the caption one character at a time. The floor is 4 because abbreviate
                // rejects a maximum width below 4.
                while (currentTextWidth > availableWidth && maxCaptionLength > 4) {
                    maxCaptionLength--;
                    currentTextWidth = fontMetrics.stringWidth(abbreviateCellText(typeValue));
                }
            } else {
                // Grows the length back only while at least one "W" width of room remains, so
                // growth stops before the text reaches the edge.
                while (maxCaptionLength < 100 && currentTextWidth < availableWidth - fontMetrics.stringWidth("W")) {
                    maxCaptionLength++;
                    currentTextWidth = fontMetrics.stringWidth(abbreviateCellText(typeValue));
                }
            }
        }

        append(abbreviateCellText(typeValue));
    }

    private String abbreviateCellText(String typeValue) {
        return StringUtils.abbreviate(typeValue, maxCaptionLength);
    }

    @Override
    public @NotNull Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The preferred width is always 180 scaled pixels, whatever the text.
        size.width = JBUIScale.scale(180);
        return size;
    }
}
