/*
 * Checks the instance-name format string by running it through String.format with one sample
 * argument per attribute selected in the panel. Values with an unescaped double quote, or with a
 * '|' (which separates the format from the attribute list when stored), are rejected first. Any
 * IllegalFormatException marks the value invalid, including too few arguments or a conversion that
 * does not fit a sample's type. String.format ignores surplus arguments.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.CharacterType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.ReferenceType;
import com.telsaria.studio.ui.common.validation.base.ValidatedTextField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

class PatternValidator extends ValidatedTextField {
    /**
     * Matches a whole value that starts with a double quote or contains one not preceded by a
     * backslash, so a"b fails and a\"b passes. DOTALL lets line breaks appear anywhere in the
     * value.
     */
    Pattern quotePattern = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)",Pattern.DOTALL);
    final InstanceNamePanel panel;

    public PatternValidator(InstanceNamePanel panel){
        super("Invalid string format");
        this.panel = panel;
    }
    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (value == null){
            return true;
        }
        if (quotePattern.matcher(value).matches()){
            return false;
        }
        if (value.indexOf('|') != -1){
            return false;
        }
        Collection collection = panel.attributeSelector.getItems();
        List attrValues = new ArrayList(collection.size());
        // Every selected item must be an Attribute. Collection attributes get an empty string as
        // their sample.
        for (Object attr : collection) {
            Attribute property = ((Attribute)attr);
            if (property.getCollectionType() != null) {
                attrValues.add("");
            }
            else {
                attrValues.add(defaultValueOf(property.getType()));
            }
        }
        try {
            String.format(value, attrValues.toArray());
        } catch (IllegalFormatException e){
            return false;
        }
        return true;
    }

    /**
     * Samples fit their type's conversions: %d gets Integer.MIN_VALUE for an INTEGER and passes,
     * while %d against a STRING's empty string fails the format. The exceptions thrown for a null
     * or unknown type are not IllegalFormatException, so they escape the validator instead of
     * marking the value invalid.
     */
    Object defaultValueOf(AttributeType type){
        if(type == DataType.BOOLEAN){
            return Boolean.FALSE;
        }else if(type == DataType.DECIMAL){
            return new BigDecimal(0);
        }else if(type == DataType.BYTE_ARRAY){
            return new byte[0];
        }else if(type == DataType.DATE
                || type == DataType.DATE_TIME || type == DataType.TIME){
            return new Date(0);
        }else if(type == DataType.DOUBLE){
            return Double.MIN_VALUE;
        }else if(type == DataType.INTEGER){
            return Integer.MIN_VALUE;
        }else if(type == DataType.LONG){
            return Long.MIN_VALUE;
        }else if(type == DataType.STRING){
            return "";
        }else if(type == DataType.UUID){
            return UUID.randomUUID();
        }else if(type instanceof CharacterType){
            return ' ';
        }else if(type instanceof EntityModel){
            return "";
        }else if(type instanceof Enum){
            return "";
        } else if(type instanceof ReferenceType){
            return "";
        }else if(type == null){
            throw new NullPointerException("Datatype can't be null");
        }else {
            throw new IllegalStateException("Unknown datatype: "+type);
        }
    }
}
