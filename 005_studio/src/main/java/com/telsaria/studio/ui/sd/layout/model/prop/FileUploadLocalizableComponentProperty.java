/*
 * Localizable string property for FileUploadField components, with the name and default chosen by
 * the caller, that isValid withholds from FileMultiUploadField and any subclass of it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;

public class FileUploadLocalizableComponentProperty extends LocalizableStringComponentProperty {

    public FileUploadLocalizableComponentProperty(String property, String defaultValue) {
        super(property, defaultValue, FileUploadField.class);
    }

    /**
     * Same rule as the other upload properties: the base check must pass and the class must not be
     * assignable to FileMultiUploadField.
     */
    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !FileMultiUploadField.class.isAssignableFrom(componentClass);
    }
}
