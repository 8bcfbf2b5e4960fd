/*
 * Defines the "fileStoragePutMode" string property of single-file upload fields, which takes
 * MANUAL or IMMEDIATE, with MANUAL as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileStoragePutModeComponentProperty extends StringComponentProperty {

    public FileStoragePutModeComponentProperty() {
        super("fileStoragePutMode", "MANUAL", FileUploadField.class);
    }

    @Override
    public boolean isValid(Class aClass) {
        // Multi-upload fields and their subclasses are excluded even when they also pass the
        // FileUploadField check in the parent class.
        return super.isValid(aClass) && !FileMultiUploadField.class.isAssignableFrom(aClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // MANUAL is listed first, matching the default, and the map keeps this order.
        options.put("MANUAL", "MANUAL");
        options.put("IMMEDIATE", "IMMEDIATE");
        return options;
    }
}
