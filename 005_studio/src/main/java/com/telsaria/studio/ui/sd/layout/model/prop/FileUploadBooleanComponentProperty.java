/*
 * Boolean property for FileUploadField components, with the name and default given by the caller,
 * that isValid withholds from FileMultiUploadField and its subclasses.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class FileUploadBooleanComponentProperty extends BooleanComponentProperty {

    public FileUploadBooleanComponentProperty(String property, boolean defaultValue) {
        super(property, defaultValue, FileUploadField.class);
    }

    /**
     * Both conditions must hold: the base class check passes and the class is not assignable to
     * FileMultiUploadField.
     */
    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !FileMultiUploadField.class.isAssignableFrom(componentClass);
    }
}
