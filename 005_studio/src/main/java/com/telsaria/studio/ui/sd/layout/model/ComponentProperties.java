/*
 * Global registry of component properties. It is a static, insertion-ordered set filled by
 * addProperty and read by ComponentModel.fromXml through an unmodifiable view. ID and UNKNOWN are
 * shared constants that the model handles separately.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ComponentProperties implements Serializable {

    /**
     * LinkedHashSet keeps registration order for reading and ignores duplicate registrations.
     */
    private static Set<ComponentProperty> properties = new LinkedHashSet<>();

    public static void addProperty(ComponentProperty property) {
        properties.add(property);
    }

    public static Collection<ComponentProperty> getProperties() {
        return Collections.unmodifiableCollection(properties);
    }

    public static final ComponentProperty ID = new IdComponentProperty();
    public static final ComponentProperty UNKNOWN = new UnknownComponentProperty();

}
