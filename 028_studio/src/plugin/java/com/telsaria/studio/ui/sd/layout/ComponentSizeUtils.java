package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Checks the size texts typed into the designer's width, height and size properties.
 */
public final class ComponentSizeUtils {

    private ComponentSizeUtils() {
    }

    /**
     * Parses a size text such as "100%", "250px" or "AUTO". An empty possibleUnits allows every
     * unit; auto (-1 px) is always allowed. Returns null when the text is no valid size.
     */
    @Nullable
    public static SizeValue getValidSizeValue(@Nullable String value, Collection<Unit> possibleUnits) {
        SizeValue sizeValue;
        try {
            sizeValue = new SizeValue(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
        boolean auto = sizeValue.getSize() == -1 && sizeValue.getSizeUnits() == Unit.PIXELS;
        if (!auto && !possibleUnits.isEmpty() && !possibleUnits.contains(sizeValue.getSizeUnits())) {
            return null;
        }
        return sizeValue;
    }

    public static boolean isValidUnit(@Nullable String value) {
        return getValidSizeValue(value, Collections.emptyList()) != null;
    }

    public static String createValidationErrorMessage() {
        return "Invalid size: use a number with a unit (px, %, em, ...) or AUTO";
    }

    public static String createValidationErrorMessage(Collection<Unit> possibleUnits) {
        if (possibleUnits.isEmpty()) {
            return createValidationErrorMessage();
        }
        return "Invalid size: use a number with one of the units "
                + possibleUnits.stream().map(Unit::getSymbol).collect(Collectors.joining(", "))
                + " or AUTO";
    }
}
