package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class SizeValue implements Serializable {

    /**
     * SIZE_AUTO and SIZE_UNDEFINED are equal, because both end up as -1 pixels, and both render as
     * "AUTO".
     */
    public static final SizeValue SIZE_AUTO = new SizeValue("AUTO");
    public static final SizeValue SIZE_UNDEFINED = new SizeValue("-1px");
    public static final SizeValue SIZE_100 = new SizeValue("100%");

    /**
     * These defaults encode the automatic state, -1 pixels.
     */
    private Sizeable.Unit sizeUnits = Sizeable.Unit.PIXELS;
    private float size = -1;
    private String presentationValue;

    public SizeValue(float size, Sizeable.Unit sizeUnits) {
        this.size = size;
        this.sizeUnits = sizeUnits;
    }

    public SizeValue(String stringValue) {
        if (!StringUtils.isBlank(stringValue) && !"auto".equalsIgnoreCase(stringValue)) {
            String processedStringValue = stringValue;
            // The raw theme string is kept for display. getProcessedAttrValue, called with "100",
            // yields the text that is actually parsed.
            if (StringUtils.startsWith(stringValue, "theme://")) {
                setPresentationValue(stringValue);
                processedStringValue = ComponentProperty.getProcessedAttrValue(stringValue, "100");
            }

            SizeWithUnit sizeWithUnit = SizeWithUnit.parseStringSize(processedStringValue);

            // When parseStringSize returns null, the value falls back to -1 pixels, the same as
            // auto.
            if (sizeWithUnit != null) {
                size = sizeWithUnit.getSize();
                sizeUnits = sizeWithUnit.getUnit();
            } else {
                size = -1;
                sizeUnits = Sizeable.Unit.PIXELS;
            }
        } else {
            size = -1;
            sizeUnits = Sizeable.Unit.PIXELS;
        }
    }

    public String getStringValue() {
        // AUTO
        if (sizeUnits == Sizeable.Unit.PIXELS && Float.compare(size, -1f) == 0) {
            return "AUTO";
        }

        // The fraction is cut off, so 33.5% renders as "33%". A round trip through the string can
        // therefore change the value.
        return ((int) size) + sizeUnits.getSymbol();
    }

    public Sizeable.Unit getSizeUnits() {
        return sizeUnits;
    }

    public float getSize() {
        return size;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SizeValue value = (SizeValue) obj;

        // presentationValue takes no part in equality, so a theme size equals the plain size it
        // parsed to.
        if (value.size != size) {
            return false;
        }

        if (value.sizeUnits != sizeUnits) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the float's bit pattern and the unit, in the same fields equals compares.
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
