/*
 * A boolean property that applies to file upload fields but never to multi-upload fields, with its
 * name and default given by the caller.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class FileUploadBooleanComponentProperty extends BooleanComponentProperty {

    public FileUploadBooleanComponentProperty(String propertyName, boolean defaultValue) {
        super(propertyName, defaultValue, FileUploadField.class);
    }

    @Override
    public boolean isValid(Class aClass) {
        // Narrows the parent's class check by rejecting FileMultiUploadField and its subclasses.
        return super.isValid(aClass) && !FileMultiUploadField.class.isAssignableFrom(aClass);
    }
}
