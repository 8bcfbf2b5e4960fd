/*
 * Offers MANUAL or IMMEDIATE as the file storage put mode of an upload field, with MANUAL as the
 * default. isValid admits FileUploadField and its subclasses but excludes any FileMultiUploadField
 * class, even one that passes the base check.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileStoragePutModeComponentProperty extends StringComponentProperty {

    public FileStoragePutModeComponentProperty() {
        super("fileStoragePutMode", "MANUAL", FileUploadField.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !FileMultiUploadField.class.isAssignableFrom(componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // The linked map keeps the default, MANUAL, first.
        options.put("MANUAL", "MANUAL");
        options.put("IMMEDIATE", "IMMEDIATE");
        return options;
    }
}
