/*
 * Datatype-id property whose options are datatype FQNs: first the built-in basic datatypes, then
 * the custom datatypes that DatatypeManager loads for the screen's project.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class StudioDatatypeIdProperty extends StudioComponentProperty {
    public StudioDatatypeIdProperty(StudioPropertyInfo studioPropertyInfo) {
        super(studioPropertyInfo, StudioPropertyType.DATATYPE_ID, ComponentProperty.Type.STRING);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        DatatypeManager datatypeManager = DatatypeManager.getInstance(screen.getProject());
        // select keeps only the BasicDatatype values that are Datatype instances. The
        // LinkedHashSet keeps built-in types ahead of custom ones and drops a repeated FQN after
        // its first occurrence. The raw Collection cast lets the set of strings be returned as
        // Collection<Object>.
        return (Collection) StreamEx.of(Datatypes.BasicDatatype.values())
                .select(Datatype.class)
                .append(datatypeManager.loadAllCustomDatatypes())
                .map(Datatype::getFqn)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
