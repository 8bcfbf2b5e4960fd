/*
 * Parses and prints component sizes such as "100%", "200px" or "AUTO" as a float plus a Vaadin
 * unit. The pair -1 pixels stands for an automatic size: blank text, "auto" and unparseable text
 * all map to it, and getStringValue prints it back as "AUTO". Equality and hashing use only size
 * and unit, so the presentation value kept for theme references plays no part in comparisons.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable.Unit;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class SizeValue implements Serializable {

    public static final SizeValue SIZE_AUTO = new SizeValue("AUTO");
    public static final SizeValue SIZE_UNDEFINED = new SizeValue("-1px");
    public static final SizeValue SIZE_100 = new SizeValue("100%");

    private Unit sizeUnits = Unit.PIXELS;
    private float size = -1;

    private String presentationValue;

    public SizeValue(float size, Unit sizeUnits) {
        this.size = size;
        this.sizeUnits = sizeUnits;
    }

    public SizeValue(String value) {
        // Blank or "auto" input, in any letter case, returns early as -1 px, so it equals
        // SIZE_AUTO.
        if (StringUtils.isBlank(value) || "auto".equalsIgnoreCase(value)) {
            size = -1;
            sizeUnits = Unit.PIXELS;
            return;
        }

        String processedValue = value;
        // For a theme reference the raw text is kept as the presentation value, and the text
        // returned by ComponentProperty.getProcessedAttrValue is what gets parsed.
        if (StringUtils.startsWith(value, "theme://")) {
            setPresentationValue(value);
            processedValue = ComponentProperty.getProcessedAttrValue(value, "100");
        }

        SizeWithUnit sizeWithUnit = SizeWithUnit.parseStringSize(processedValue);
        if (sizeWithUnit != null) {
            this.size = sizeWithUnit.getSize();
            this.sizeUnits = sizeWithUnit.getUnit();
        } else {
            // Text that SizeWithUnit cannot parse falls back to -1 px, so it prints as "AUTO"
            // instead of failing.
            size = -1;
            sizeUnits = Unit.PIXELS;
        }
    }

    public String getStringValue() {
        if (sizeUnits == Unit.PIXELS && Float.compare(size, -1) == 0) {
            return "AUTO";
        }
        // The size is cast to int, so 12.5 with percent prints as "12%" and the fraction is
        // dropped.
        return (int) size + sizeUnits.getSymbol();
    }

    public Unit getSizeUnits() {
        return sizeUnits;
    }

    public float getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SizeValue sizeValue = (SizeValue) o;

        if (sizeValue.size != size) return false;
        if (sizeValue.sizeUnits != sizeUnits) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(size);
        result = 31 * result + sizeUnits.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    public String getPresentationValue() {
        return presentationValue;
    }

    public void setPresentationValue(String presentationValue) {
        this.presentationValue = presentationValue;
    }
}
