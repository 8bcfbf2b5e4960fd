/*
 * Offers the "fileStoragePutMode" string property for upload fields, with default "MANUAL" and the
 * two choices MANUAL and IMMEDIATE, and withholds it from FileMultiUploadField and its subclasses.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileStoragePutModeComponentProperty extends StringComponentProperty {

    public FileStoragePutModeComponentProperty() {
        super("fileStoragePutMode", "MANUAL", FileUploadField.class);
    }

    /**
     * A class is accepted only if the base check passes and the class is not FileMultiUploadField
     * or a subclass of it.
     */
    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !FileMultiUploadField.class.isAssignableFrom(componentClass);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    /**
     * Keys and labels are equal, and the LinkedHashMap keeps MANUAL, the default, first in the
     * list.
     */
    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> map = new LinkedHashMap<>();

        map.put("MANUAL", "MANUAL");
        map.put("IMMEDIATE", "IMMEDIATE");

        return map;
    }
}
