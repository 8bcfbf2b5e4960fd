/*
 * String property whose options are datatype fully qualified names: the built-in basic datatypes
 * plus the project's custom datatypes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class StudioDatatypeIdProperty extends StudioComponentProperty {

  public StudioDatatypeIdProperty(String property, Object defaultValue, PsiClass componentClass,
                                  String caption, boolean required, boolean actionProperty) {
    super(property, StudioPropertyType.DATATYPE_ID, Type.STRING, defaultValue,
          componentClass, caption, required, actionProperty);
  }

  @Override
  public OptionsType getOptionsType() {
    return OptionsType.NON_STRICT;
  }

  @Override
  public Collection<Object> getOptions(com.vaadin.ui.Component component, Screen screen) {
    DatatypeManager datatypeManager = DatatypeManager.getInstance(screen.getProject());
    // The built-in values that are Datatype instances come first, followed by the custom
    // datatypes, which are reloaded from the project on every call. Both are mapped to fully
    // qualified names. The LinkedHashSet keeps that order and drops duplicate names. The raw cast
    // turns the string set into Collection<Object>.
    return (Collection) StreamEx.of(Datatypes.BasicDatatype.values())
        .select(Datatype.class)
        .append(datatypeManager.loadAllCustomDatatypes())
        .map(Datatype::getFqn)
        .collect(Collectors.toCollection(LinkedHashSet::new));

  }
}
