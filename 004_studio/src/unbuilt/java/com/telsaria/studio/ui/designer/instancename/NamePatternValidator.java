/*
 * Checks an instance-name format string before it is stored. A value is rejected if it has an
 * unescaped double quote or a '|', the separator used in the stored pattern. It is then
 * test-formatted with String.format, using one argument per attribute currently selected in the
 * panel, built by defaultValue from each attribute's type. Any IllegalFormatException means the
 * pattern doesn't fit those arguments.
 */
package com.telsaria.studio.ui.designer.instancename;

import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.CharacterType;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

class NamePatternValidator extends AbstractNotEmptyValidator {
    final InstanceNamePanel panel;
    // matches values that contain an unescaped double quote
    Pattern stringLiteralPattern = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)", Pattern.DOTALL);

    public NamePatternValidator(InstanceNamePanel panel) {
        super("Invalid string format");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (value == null)
            return true;

        // For example, '"x' and 'a"b' fail, while 'a\"b' passes because its quote is escaped.
        if (stringLiteralPattern.matcher(value).matches())
            return false;

        if (value.indexOf('|') != -1)
            return false;

        Collection<?> attributes = panel.attributesList.getItems();
        List<Object> attrValues = new ArrayList<Object>(attributes.size());
        for (Object obj : attributes) {
            // Every selected item is cast to Attribute; collection-valued attributes get an empty
            // string instead of a typed value.
            Attribute attr = (Attribute) obj;
            if (attr.getCollectionType() != null)
                attrValues.add("");
            else
                attrValues.add(defaultValue(attr.getType()));
        }

        try {
            // The formatted result is discarded; only the exception matters. Extra arguments are
            // ignored, so '%s' with two attributes passes, while '%d' against a String argument or
            // '%s %s' with one attribute throws.
            String.format(value, attrValues.toArray());
        } catch (IllegalFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns a sample value of a matching Java class, so conversions such as %d or %tY are
     * checked against realistic arguments. A null type throws NullPointerException and an unlisted
     * type throws IllegalStateException; neither is caught by the validator.
     */
    Object defaultValue(AttributeType datatype) {
        if (datatype == Datatypes.BOOLEAN)
            return false;
        else if (datatype == Datatypes.BIG_DECIMAL)
            return new BigDecimal(0);
        else if (datatype == Datatypes.BYTE_ARRAY)
            return new byte[0];
        else if (datatype == Datatypes.DATE || datatype == Datatypes.TIME || datatype == Datatypes.TIMESTAMP)
            return new Date(0L);
        else if (datatype == Datatypes.DOUBLE)
            return Double.MIN_VALUE;
        else if (datatype == Datatypes.INTEGER)
            return Integer.MIN_VALUE;
        else if (datatype == Datatypes.LONG)
            return Long.MIN_VALUE;
        else if (datatype == Datatypes.STRING)
            return "";
        else if (datatype == Datatypes.UUID)
            return UUID.randomUUID();
        else if (datatype instanceof CharacterType)
            return ' ';
        else if (datatype instanceof Entity || datatype instanceof EnumDefinition)
            return "";
        else if (datatype == null)
            throw new NullPointerException("Datatype can't be null");
        else
            throw new IllegalStateException("Unknown datatype: " + datatype);
    }
}
