/*
 * Checks the instance name format typed in InstanceNamePanel. It rejects an unescaped double quote
 * and any '|', then formats the string with sample values for the attributes currently chosen in
 * that panel's list builder. The format passes only if String.format accepts those values without
 * an IllegalFormatException.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

class NamePatternValidator extends AbstractStringValidatorExt {
    // matches strings containing an unescaped double quote
    Pattern pattern = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)", Pattern.DOTALL);

    final InstanceNamePanel panel;

    public NamePatternValidator(InstanceNamePanel panel) {
        super("Invalid string format");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        if (s == null)
            return true;
        // '|' is rejected because the panel stores the pattern as format and attributes separated
        // by that character.
        if (pattern.matcher(s).matches())
            return false;
        else if (s.indexOf('|') != -1)
            return false;

        // try formatting with sample values of the selected attributes' types
        Collection<?> vals = (Collection<?>)panel.patternAttrs.getValue();
        List<Object> args = new ArrayList<>(vals.size());
        for (Object o : vals) {
            EntityAttribute a = (EntityAttribute)o;
            // Collection attributes get an empty string, which %s accepts; other attributes get a
            // value of their datatype, so conversions such as %d or %tY are checked against a
            // matching type.
            if (a.getCollectionType() != null)
                args.add("");
            else
                args.add(getDatatypeInstance(a.getType()));
        }

        try {
            // Extra arguments are ignored but missing ones fail. "%s %s" with one chosen attribute
            // throws MissingFormatArgumentException, and "%d" against a String attribute throws
            // IllegalFormatConversionException; both give false. A "#method" pattern has no
            // conversions and passes.
            String.format(s, args.toArray());
            return true;
        }
        catch (IllegalFormatException ime) {
            return false;
        }
    }

    /**
     * Returns a sample value for each datatype for the format check; a null or unlisted datatype
     * throws, and isValidNotEmptyValue does not catch these exceptions.
     */
    Object getDatatypeInstance(Datatype dt) {
        if (dt == Datatypes.BasicDatatype.Boolean)
            return Boolean.FALSE;
        else if (dt == Datatypes.BasicDatatype.BigDecimal)
            return new BigDecimal(0);
        else if (dt == Datatypes.BasicDatatype.ByteArray)
            return new byte[0];
        else if (dt == Datatypes.BasicDatatype.Date)
            return new Date(0l);
        else if (dt == Datatypes.BasicDatatype.DateTime)
            return new Date(0l);
        else if (dt == Datatypes.BasicDatatype.Double)
            return Double.MIN_VALUE;
        else if (dt == Datatypes.BasicDatatype.Integer)
            return Integer.MIN_VALUE;
        else if (dt == Datatypes.BasicDatatype.Long)
            return Long.MIN_VALUE;
        else if (dt == Datatypes.BasicDatatype.String)
            return "";
        else if (dt == Datatypes.BasicDatatype.Time)
            return new Date(0l);
        else if (dt == Datatypes.BasicDatatype.UUID)
            return UUID.randomUUID();
        else if (dt instanceof com.telsaria.studio.common.model.Datatypes.CharDatatype)
            return ' ';
        else if (dt instanceof Entity)
            return "";
        else if (dt instanceof com.telsaria.studio.backend.model.Enum)
            return "";
        else if (dt instanceof CustomDatatype)
            return "";
        else if (dt instanceof UnknownDatatype)
            return "";
        else if (dt == null)
            throw new NullPointerException("Datatype can't be null");
        else
            throw new IllegalStateException("Unknown datatype: " + dt);
    }

}
