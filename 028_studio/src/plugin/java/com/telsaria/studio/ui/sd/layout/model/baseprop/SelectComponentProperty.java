/*
 * A string property with a fixed option list. The option type and a blank first entry depend on
 * the strict and nullSelectionAllowed flags; both are true unless the longer constructor sets
 * them.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.backend.model.Screen;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class SelectComponentProperty extends StringComponentProperty {
    private Object[] values;
    private boolean nullSelectionAllowed = true;
    private boolean strict = true;

    public SelectComponentProperty(String name, @Nullable Object defaultValue, Object[] values, Class<?>... validBaseClasses) {
        super(name, defaultValue, validBaseClasses);
        // Assigned only after the base constructor has registered this instance.
        this.values = values;
    }

    public SelectComponentProperty(String name, @Nullable Object defaultValue, Object[] values,
                                   boolean nullSelectionAllowed, boolean strict, Class<?>... validBaseClasses) {
        this(name, defaultValue, values, validBaseClasses);
        this.nullSelectionAllowed = nullSelectionAllowed;
        this.strict = strict;
    }

    @Override
    public OptionsType getOptionsType() {
        return strict ? OptionsType.STRICT : OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Keeps insertion order and drops duplicates. When null selection is allowed, "" comes
        // first as the blank choice, so values {"a","b","a"} give "", "a", "b".
        Set set = new LinkedHashSet();
        if (nullSelectionAllowed) {
            set.add("");
        }

        set.addAll(Arrays.asList(values));

        return set;
    }
}
