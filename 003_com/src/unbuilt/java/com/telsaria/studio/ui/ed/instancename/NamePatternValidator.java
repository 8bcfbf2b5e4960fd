/*
 * Checks a typed name pattern before it is accepted. The pattern must have no unescaped double
 * quote and no '|'. It must also format without error against sample values for the attributes
 * currently selected in the panel. defaultValueFor supplies one sample per attribute type, so each
 * format specifier is tested against the right kind of value.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.model.CharDatatype;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappedDatatype;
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
    final InstanceNamePanel panel;
    // matches values that contain an unescaped double quote
    Pattern unquotedPattern = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)", Pattern.DOTALL);

    public NamePatternValidator(InstanceNamePanel panel) {
        super("Invalid string format");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (value == null)
            return true;
        // For example, a\"b with a backslash before the quote passes this check, while a"b or a
        // value that starts with a quote fails.
        if (unquotedPattern.matcher(value).matches()) {
            return false;
        }
        // '|' separates the format from the attribute list in the stored pattern, so it cannot
        // appear in the format.
        if (value.indexOf('|') != -1) {
            return false;
        }
        // try formatting the pattern with sample values of the selected attributes
        Collection<EntityAttribute> attributes = panel.attributesBuilder.getSelectedItems();
        List<Object> args = new ArrayList<>(attributes.size());
        for (EntityAttribute attribute : attributes) {
            // Collection attributes are sampled as empty strings whatever their element type.
            if (attribute.getCollectionType() != null) {
                args.add("");
            } else {
                args.add(defaultValueFor(attribute.getType()));
            }
        }
        try {
            // Too few arguments or a mismatched specifier throws. Examples are "%d" with one
            // String attribute, or "%s %s" with one attribute. Surplus arguments are ignored.
            String.format(value, args.toArray());
        } catch (IllegalFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns a non-null sample of the Java kind each datatype maps to. A null type throws
     * NullPointerException and an unlisted type throws IllegalStateException; neither is caught by
     * the IllegalFormatException handler above.
     */
    Object defaultValueFor(DataType type) {
        if (type == Datatypes.BasicDatatype.Boolean) {
            return Boolean.FALSE;
        } else if (type == Datatypes.BasicDatatype.BigDecimal) {
            return new BigDecimal(0);
        } else if (type == Datatypes.BasicDatatype.ByteArray) {
            return new byte[0];
        } else if (type == Datatypes.BasicDatatype.Date ||
                type == Datatypes.BasicDatatype.DateTime ||
                type == Datatypes.BasicDatatype.Time) {
            return new Date(0L);
        } else if (type == Datatypes.BasicDatatype.Double) {
            return Double.MIN_VALUE;
        } else if (type == Datatypes.BasicDatatype.Integer) {
            return Integer.MIN_VALUE;
        } else if (type == Datatypes.BasicDatatype.Long) {
            return Long.MIN_VALUE;
        } else if (type == Datatypes.BasicDatatype.String) {
            return "";
        } else if (type == Datatypes.BasicDatatype.UUID) {
            return UUID.randomUUID();
        } else if (type instanceof CharDatatype) {
            return ' ';
        } else if (type instanceof Entity ||
                type instanceof com.telsaria.studio.common.model.Enum ||
                type instanceof CustomDatatype ||
                type instanceof MappedDatatype) {
            return "";
        }
        if (type == null) {
            throw new NullPointerException("Datatype can't be null");
        } else {
            throw new IllegalStateException("Unknown datatype: " + type);
        }
    }
}
