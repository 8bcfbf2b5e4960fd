/*
 * Turns property option values into display strings for editors. Alignment options are labelled
 * from the alignment property's own option map, and everything else through toString.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AlignComponentProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SdPropertyOptionsHelper {
    public static String getStringValue(Object object, ComponentProperty componentProperty) {
        // A null value shows as an empty string.
        if (object == null) {
            return "";
        }

        if (componentProperty instanceof AlignComponentProperty) {
            // The alignment options are requested with a null component and a null screen; a value
            // missing from that map falls back to its toString.
            return ((AlignComponentProperty) componentProperty).getOptions(null, (Screen) null)
                    .getOrDefault(object, object.toString());
        }

        return object.toString();
    }

    public static Map<Object, String> getOptionsMap(Collection options, ComponentProperty componentProperty) {
        // LinkedHashMap keeps the options' iteration order for display; an option that appears
        // twice keeps a single entry at its first position.
        Map<Object, String> optionsMap = new LinkedHashMap<>();
        if (options != null) {
            for (Object object : options) {
                optionsMap.put(object, getStringValue(object, componentProperty));
            }
        }

        return optionsMap;
    }

    public static List<String> getStringOptions(Collection options, ComponentProperty componentProperty) {
        List<String> optionList = new ArrayList<>();
        // Unlike the map, this list keeps duplicates; a null collection gives an empty list.
        if (options != null) {
            for (Object object : options) {
                optionList.add(getStringValue(object, componentProperty));
            }
        }

        return optionList;
    }
}
