/*
 * String property offering a fixed set of choices. The options map keeps the order of the given
 * values, shows each one by toString, and is preceded by an empty entry when null selection is
 * allowed. The strict flag selects between STRICT and NON_STRICT option types.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.backend.model.Screen;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SelectComponentProperty extends StringComponentProperty {
    private Object[] values;
    private boolean nullSelectionAllowed = true;
    private boolean strict = true;
    
    /**
     * This constructor keeps the defaults: null selection allowed and strict.
     */
    public SelectComponentProperty(String property, @Nullable Object defaultValue, Object[] values, Class<?>... validBaseClasses) {
        super(property, defaultValue, validBaseClasses);
        this.values = values;
    }
    public SelectComponentProperty(String property, @Nullable Object defaultValue, Object[] values, boolean nullSelectionAllowed, boolean strict, Class<?>... validBaseClasses) {
        this(property, defaultValue, values, validBaseClasses);
        this.nullSelectionAllowed = nullSelectionAllowed;
        this.strict = strict;
    }

    @Override
    public OptionsType getOptionsType() {
        return strict ? OptionsType.STRICT : OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component comp, Screen gui) {
        final Map<Object, String> options = new LinkedHashMap<>();

        // The empty-string key stands for the blank choice and comes first in the map.
        if(nullSelectionAllowed)
            options.put("","");
        for (Object v : values) {
            // Values are keyed by the objects themselves, so equal values collapse into one entry.
            // Each element must be non-null, because toString is called on it.
            options.put(v, v.toString());
        }
        return options;
    }
}
