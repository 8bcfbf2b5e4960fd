/*
 * String property whose reference type is supplied by the caller. Its options are datasource
 * references, limited to collection datasources when that type is COLLECTION_DATASOURCE_REF.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.intellij.psi.PsiClass;

import java.util.Collection;

public class StudioDatasourceRefProperty extends StudioComponentProperty {

  public StudioDatasourceRefProperty(String property, StudioPropertyType propertyType, Object defaultValue,
                                     PsiClass componentClass, String caption, boolean required, boolean actionProperty) {
    super(property, propertyType, Type.STRING, defaultValue,
          componentClass, caption, required, actionProperty);
  }

  @Override
  public OptionsType getOptionsType() {
    return OptionsType.NON_STRICT;
  }

  @Override
  public Collection<Object> getOptions(com.vaadin.ui.Component component, Screen screen) {
    // The only filter is a boolean flag: it is true exactly when the caller built this property
    // with COLLECTION_DATASOURCE_REF.
    return ComponentPropertyHelper.getDatasourcePropertyOptions(component,
        getPropertyType() == StudioPropertyType.COLLECTION_DATASOURCE_REF);
  }

}
