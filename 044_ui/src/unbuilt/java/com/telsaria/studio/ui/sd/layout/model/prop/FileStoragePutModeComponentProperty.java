/*
 * Defines the "fileStoragePutMode" property of single-file upload fields as a strict choice
 * between MANUAL and IMMEDIATE, with MANUAL as the default. It is not offered for multi-file
 * upload fields.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileStoragePutModeComponentProperty extends StringComponentProperty {

    public FileStoragePutModeComponentProperty() {
        // "MANUAL" is the default and is also the first option below.
        super("fileStoragePutMode", "MANUAL", FileUploadField.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Classes assignable to FileMultiUploadField are excluded, even if the base check for
        // FileUploadField passes.
        return super.isValid(componentClass) && !FileMultiUploadField.class.isAssignableFrom(componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // The LinkedHashMap keeps MANUAL first and IMMEDIATE second in the list shown.
        options.put("MANUAL", "MANUAL");
        options.put("IMMEDIATE", "IMMEDIATE");
        return options;
    }
}
