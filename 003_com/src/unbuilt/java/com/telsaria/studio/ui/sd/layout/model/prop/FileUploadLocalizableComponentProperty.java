/*
 * A localizable string property for single-file upload fields; isValid turns down multi-upload
 * fields, and the caller supplies the name and default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;

public class FileUploadLocalizableComponentProperty extends LocalizableStringComponentProperty {

    public FileUploadLocalizableComponentProperty(String propertyName, String defaultValue) {
        super(propertyName, defaultValue, FileUploadField.class);
    }

    @Override
    public boolean isValid(Class aClass) {
        return super.isValid(aClass) && !FileMultiUploadField.class.isAssignableFrom(aClass);
    }
}
