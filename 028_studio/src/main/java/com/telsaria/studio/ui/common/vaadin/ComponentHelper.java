/*
 * Static helpers that swap and test CSS style names, map alignment bit masks to readable names,
 * and set a component's alignment through its parent layout. replaceStyleName also copies the
 * resulting style string into the component's user-data map through FormHelper, under
 * COMPONENT_STYLE_KEY.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentHelper {

    public static final String COMPONENT_STYLE_KEY = "componentStyle";

    public static void replaceStyleName(Component component, String oldStyle,
                                        String newStyle) {
        component.removeStyleName(oldStyle);
        component.addStyleName(newStyle);

        // Only an AbstractComponent has the data slot FormHelper uses, so other components get the
        // new style but it is not recorded.
        if (component instanceof AbstractComponent) {
            FormHelper.putUserData((AbstractComponent)component, COMPONENT_STYLE_KEY, component.getStyleName());
        }
    }

    public static boolean containsStyleName(Component component, String... styleNames) {
        return containsStyleName(component.getStyleName(), styleNames);
    }

    public static boolean containsStyleName(String componentStyleName, String... styleNames) {
        for (String styleName : styleNames) {
            styleName = styleName.trim();
            // A name matches when the style string starts with it or holds it right after a space,
            // e.g. "primary" in "v-button primary"; the first match returns true.
            if (componentStyleName.startsWith(styleName)
                    || componentStyleName.contains(" " + styleName)) {
                return true;
            }
        }
        return false;
    }

    public static Map<Integer, String> getAlignmentBitMaskToStringMapping() {
        // A new LinkedHashMap is built on each call, and it iterates from the top row to the
        // bottom row, left to right.
        Map<Integer, String> alignments = new LinkedHashMap<>();
        alignments.put(Alignment.TOP_LEFT.getBitMask(), "TOP_LEFT");
        alignments.put(Alignment.TOP_CENTER.getBitMask(), "TOP_CENTER");
        alignments.put(Alignment.TOP_RIGHT.getBitMask(), "TOP_RIGHT");
        alignments.put(Alignment.MIDDLE_LEFT.getBitMask(), "MIDDLE_LEFT");
        alignments.put(Alignment.MIDDLE_CENTER.getBitMask(), "MIDDLE_CENTER");
        alignments.put(Alignment.MIDDLE_RIGHT.getBitMask(), "MIDDLE_RIGHT");
        alignments.put(Alignment.BOTTOM_LEFT.getBitMask(), "BOTTOM_LEFT");
        alignments.put(Alignment.BOTTOM_CENTER.getBitMask(), "BOTTOM_CENTER");
        alignments.put(Alignment.BOTTOM_RIGHT.getBitMask(), "BOTTOM_RIGHT");

        return alignments;
    }

    public static void setComponentAlignment(Component component, Alignment alignment) {
        // Does nothing for a null component or alignment, or when the parent is null or cannot
        // align children, as before the component is added to a layout.
        if (component != null
                && component.getParent() instanceof Layout.AlignmentHandler
                && alignment != null) {
            ((Layout.AlignmentHandler) component.getParent()).setComponentAlignment(component, alignment);
        }
    }

}
