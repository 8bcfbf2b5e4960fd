/*
 * String property of type DATALOADER_REF. Its option list of data loaders comes from
 * ComponentPropertyHelper.getDataLoaderPropertyOptions for the given component.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.intellij.psi.PsiClass;

import java.util.Collection;

public class StudioDataLoaderRefProperty extends StudioComponentProperty {

  public StudioDataLoaderRefProperty(String property, Object defaultValue, PsiClass componentClass,
                                        String caption, boolean required, boolean actionProperty) {
    super(property, StudioPropertyType.DATALOADER_REF, Type.STRING, defaultValue,
          componentClass, caption, required, actionProperty);
  }

  @Override
  public OptionsType getOptionsType() {
    return OptionsType.NON_STRICT;
  }

  @Override
  public Collection<Object> getOptions(com.vaadin.ui.Component component, Screen screen) {
    return ComponentPropertyHelper.getDataLoaderPropertyOptions(component);
  }
}
