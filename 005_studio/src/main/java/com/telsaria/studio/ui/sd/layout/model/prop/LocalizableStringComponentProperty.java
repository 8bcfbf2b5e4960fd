/*
 * Marks a string property as Localizable and passes the property name, optional default and valid
 * base classes unchanged to StringComponentProperty. Subclasses such as the icon property reuse
 * it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

import javax.annotation.Nullable;

public class LocalizableStringComponentProperty extends StringComponentProperty implements Localizable {

    public LocalizableStringComponentProperty(String property,
                                              @Nullable Object defaultValue,
                                              Class<?>... validBaseClasses) {
        super(property, defaultValue, validBaseClasses);
    }

}
