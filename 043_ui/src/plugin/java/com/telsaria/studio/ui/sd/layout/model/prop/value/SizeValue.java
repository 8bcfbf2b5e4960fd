/*
 * Holds a component size as a float value plus a unit, parsed from strings such as "100%" or
 * "AUTO". Theme references keep their original text as a presentation value, while the size itself
 * is resolved for equality and output.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.server.SizeWithUnit;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class SizeValue implements Serializable {

    public static final SizeValue SIZE_AUTO = new SizeValue("AUTO");
    /**
     * "-1px" parses to -1 pixels, so this constant equals SIZE_AUTO and also prints as "AUTO".
     */
    public static final SizeValue SIZE_UNDEFINED = new SizeValue("-1px");
    public static final SizeValue SIZE_100 = new SizeValue("100%");

    private Unit sizeUnits = Unit.PIXELS;
    private float size = -1;
    private String presentationValue;

    public SizeValue(float size, Unit sizeUnits) {
        this.size = size;
        this.sizeUnits = sizeUnits;
    }

    public SizeValue(String stringValue) {
        // A blank string and "auto" in any case both give the -1 pixel pair, which getStringValue
        // renders as "AUTO".
        if (StringUtils.isBlank(stringValue) || "auto".equalsIgnoreCase(stringValue)) {
            this.size = -1;
            this.sizeUnits = Unit.PIXELS;
        } else {
            String valueToParse = stringValue;
            // A theme reference is stored unchanged as the presentation value, and only the value
            // returned by ComponentProperty.getProcessedAttrValue, given "100" as its second
            // argument, is parsed.
            if (StringUtils.startsWith(stringValue, "theme://")) {
                setPresentationValue(stringValue);
                valueToParse = ComponentProperty.getProcessedAttrValue(stringValue, "100");
            }

            SizeWithUnit parsedSize = SizeWithUnit.parseStringSize(valueToParse);
            if (parsedSize != null) {
                size = parsedSize.getSize();
                sizeUnits = parsedSize.getUnit();
            } else {
                size = -1;
                sizeUnits = Unit.PIXELS;
            }
        }
    }
    
    public String getStringValue() {
        // -1 pixels is the marker for an automatic size.
        if (sizeUnits == Unit.PIXELS && size == -1) {
            return "AUTO";
        } else {
            // The size is cast to int, so 50.5% becomes "50%" and 12.9px becomes "12px".
            return String.valueOf((int) size) + sizeUnits.getSymbol();
        }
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

        // Equality and the hash use only size and unit; the presentation value is ignored, so a
        // theme size equals a plain size that resolves to the same numbers.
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
