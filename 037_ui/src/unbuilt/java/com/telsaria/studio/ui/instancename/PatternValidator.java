/*
 * Checks a name pattern as a Java format string against the attributes currently selected in the
 * panel. It rejects unescaped double quotes and '|'. It then formats the pattern with one sample
 * value per selected attribute, typed after that attribute's datatype, and fails on any
 * IllegalFormatException.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.CompositeType;
import com.telsaria.studio.common.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.CharDatatype;
import com.telsaria.studio.ui.common.validation.text.BaseStringValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

class PatternValidator extends BaseStringValidator {

    final InstanceNamePanel panel;

    /**
     * Matches a value that starts with a double quote or has one after any character other than a
     * backslash, so a"b fails while \"b passes.
     */
    Pattern quotedStringPattern = Pattern.compile(
            "(^\".*?)|" +
            "(.*?[^\\\\]\".*?)",
            Pattern.DOTALL);

    public PatternValidator(InstanceNamePanel panel) {
        super("Invalid string format");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (value == null)
            return true;

        if (quotedStringPattern.matcher(value).matches())
            return false;

        // '|' separates the pattern from the attribute list in the stored setting, so it cannot
        // occur in the pattern.
        if (value.indexOf('|') != -1)
            return false;

        Collection<EntityAttribute> attrs = panel.attributeList.getSelectedItems();
        List<Object> args = new ArrayList<Object>(attrs.size());

        for (EntityAttribute attr : attrs) {
            if (attr.getCollectionType() != null) {
                // Collection attributes always get "", whatever their element type.
                args.add("");
            } else {
                args.add(defaultValue(attr.getType()));
            }
        }

        try {
            // Extra arguments are ignored, so fewer placeholders than attributes still passes; "%s
            // %s" with one attribute, or "%d" against a String attribute's "", fails.
            String.format(value, args.toArray());
            return true;
        } catch (IllegalFormatException e) {
            return false;
        }
    }

    /**
     * Maps each datatype to a sample of a matching Java type for the format test, with a space for
     * character types; null and unrecognised datatypes throw instead of returning a value.
     */
    Object defaultValue(Datatype p) {
        if (p == Datatypes.BOOLEAN)
            return Boolean.FALSE;
        else if (p == Datatypes.BIG_DECIMAL)
            return new BigDecimal(0);
        else if (p == Datatypes.BYTE_ARRAY)
            return new byte[0];
        else if (p == Datatypes.DATE || p == Datatypes.DATE_TIME || p == Datatypes.TIME)
            return new Date(0);
        else if (p == Datatypes.DOUBLE)
            return Double.MIN_VALUE;
        else if (p == Datatypes.INTEGER)
            return Integer.MIN_VALUE;
        else if (p == Datatypes.LONG)
            return Long.MIN_VALUE;
        else if (p == Datatypes.STRING)
            return "";
        else if (p == Datatypes.UUID)
            return UUID.randomUUID();
        else if (p instanceof CharDatatype)
            return (char) 0x20;
        else if (p instanceof Entity
                || p instanceof EnumType
                || p instanceof CompositeType)
            return "";
        else if (p == null)
            throw new NullPointerException("Datatype can't be null");
        else
            throw new IllegalStateException("Unknown datatype: " + p);
    }

}
