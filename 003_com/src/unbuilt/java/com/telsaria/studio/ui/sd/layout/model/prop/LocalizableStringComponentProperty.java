/*
 * Plain string property marked Localizable; it adds no behaviour beyond the string base class, so
 * its constructor arguments pass through unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

import javax.annotation.Nullable;

public class LocalizableStringComponentProperty extends StringComponentProperty implements Localizable {

    public LocalizableStringComponentProperty(String property, @Nullable Object defaultValue, Class<?>... componentClasses) {
        super(property, defaultValue, componentClasses);
    }
}
