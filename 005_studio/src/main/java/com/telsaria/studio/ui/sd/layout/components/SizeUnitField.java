package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.TextField;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SizeUnitField extends TextField {
    public static final String VAR_UP = "up";
    public static final String VAR_DOWN = "down";

    /**
     * Handles the "up" and "down" client variables by stepping the number by 1. Percent stays
     * within 0 to 100, e.g. 99.5% up gives 100.0% and 0.4% down gives 0.0%. Other units go up
     * without a limit and stop at 0 going down. Results use Double text, e.g. "10px" up gives
     * "11.0px". Text that is not a number with a unit, e.g. "auto" or "10", is left unchanged.
     */
    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        // Runs first so getValue includes text typed before the key.
        super.changeVariables(source, variables);

        String value = getValue();
        if (StringUtils.isBlank(value)) {
            return;
        }
        try {
            if (variables.containsKey(VAR_UP)) {
                if (value.endsWith("%")) {
                    Double d = Double.parseDouble(value.substring(0, value.length() - 1));
                    if (d < 99.0) {
                        setValue((d + 1.0) + "%");
                    } else if (d < 100.0) {
                        setValue("100.0%");
                    }
                } else {
                    // Assumes a two-letter unit such as "px"; a non-numeric rest throws
                    // NumberFormatException, caught below.
                    String unit = value.substring(value.length() - 2);
                    Double d = Double.parseDouble(value.substring(0, value.length() - 2));
                    setValue((d + 1.0) + unit);
                }
            }
            if (variables.containsKey(VAR_DOWN)) {
                if (value.endsWith("%")) {
                    Double d = Double.parseDouble(value.substring(0, value.length() - 1));
                    if (d > 1.0) {
                        setValue((d - 1.0) + "%");
                    } else if (d > 0.0) {
                        setValue("0.0%");
                    }
                } else {
                    String unit = value.substring(value.length() - 2);
                    Double d = Double.parseDouble(value.substring(0, value.length() - 2));
                    if (d > 1.0) {
                        setValue((d - 1.0) + unit);
                    } else if (d > 0.0) {
                        setValue("0.0" + unit);
                    }
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // Text that is not a number with a unit, such as "auto" or "10", is left as it is.
        }
    }
}
