/*
 * Handles a String property with a fixed list of choices. It offers the listed values, optionally
 * preceded by an empty entry, and reports its options as STRICT or NON_STRICT according to its
 * strict flag.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SelectComponentProperty extends StringComponentProperty {

	private Object[] values;
	/**
	 * Both flags stay true when the shorter constructor is used.
	 */
	private boolean nullSelectionAllowed = true;
	private boolean strict = true;
	
    public SelectComponentProperty(String property, @Nullable Object defaultValue,
            Object[] values, Class<?> ... validBaseClass) {
        super(property, defaultValue, validBaseClass);
        this.values = values;
    }
    
    public SelectComponentProperty(String property, @Nullable Object defaultValue,
            Object[] values, boolean nullSelectionAllowed, boolean strict,
            Class<?> ... validBaseClass) {
        this(property, defaultValue, values, validBaseClass);
        this.nullSelectionAllowed = nullSelectionAllowed;
        this.strict = strict;
    }

    @Override
    public OptionsType getOptionsType() {
    	return strict ? OptionsType.STRICT : OptionsType.NON_STRICT;
    }
    
    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
    	// LinkedHashMap keeps the empty entry first and then the array order, and equal values
    	// collapse into one entry; for values {"LAZY","EAGER"}, the keys come out as "", "LAZY"
    	// and "EAGER".
    	Map<Object, String> map = new LinkedHashMap<>();
    	if(nullSelectionAllowed) {
    		map.put("", "");
    	}
    	for(Object value : values) {
    		// The label is the value's toString, so non-String values are keyed by the object and
    		// shown by its text.
    		map.put(value, value.toString());
    	}
    	
    	return map;
    }
}
