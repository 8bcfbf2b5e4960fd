/*
 * String property whose options are data container references. When onlyCollection is set, the
 * options are limited to collection containers.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.intellij.psi.PsiClass;

import java.util.Collection;

public class StudioDataContainerRefProperty extends StudioComponentProperty {

  private boolean onlyCollection;

  public StudioDataContainerRefProperty(String property, Object defaultValue, PsiClass componentClass,
                                        String caption, boolean required, boolean onlyCollection, boolean actionProperty) {
    super(property, StudioPropertyType.DATACONTAINER_REF, Type.STRING, defaultValue,
          componentClass, caption, required, actionProperty);
    this.onlyCollection = onlyCollection;
  }

  @Override
  public OptionsType getOptionsType() {
    return OptionsType.NON_STRICT;
  }

  @Override
  public Collection<Object> getOptions(com.vaadin.ui.Component component, Screen screen) {
    // When onlyCollection is false, the predicate accepts every container. When it is true, only
    // containers whose isCollection is true pass.
    return ComponentPropertyHelper.getDataContainerPropertyOptions(component,
        data -> !onlyCollection || data.isCollection());
  }
}
