/*
 * Renders each combo entry with the caption stored for it in the owning CustomCaptionsCombo,
 * calling setText only for values that have a stored caption.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.ui.ListCellRendererWrapper;

import javax.swing.JList;

class CustomCaptionListCellRenderer extends ListCellRendererWrapper {
    private final CustomCaptionsCombo combo;

    CustomCaptionListCellRenderer(CustomCaptionsCombo combo) {
        this.combo = combo;
    }

    @Override
    public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // containsKey is checked rather than the result of get, so an entry mapped to a null
        // caption still sets null text.
        if (combo.elementCaptions.containsKey(value)) {
            setText((String) combo.elementCaptions.get(value));
        }
    }
}
