/*
 * Offers the put mode of an upload field as a strict choice between two strings, with MANUAL as
 * the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class FileStoragePutModeComponentProperty extends StringComponentProperty {
    public FileStoragePutModeComponentProperty() {
        super("fileStoragePutMode", "MANUAL", FileUploadField.class);
    }

    @Override
    public boolean isValid(Class clz) {
        // Adds to the parent check: FileMultiUploadField and its subclasses are never valid for
        // this property.
        return super.isValid(clz) && !FileMultiUploadField.class.isAssignableFrom(clz);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // LinkedHashSet keeps insertion order, so MANUAL is listed before IMMEDIATE; a new set is
        // built on each call.
        Set<Object> res = new LinkedHashSet<>();
        res.add("MANUAL");
        res.add("IMMEDIATE");
        return res;
    }
}
