/*
 * String property whose options are the component ids found in the screen that contains the
 * component.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.psi.PsiClass;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StudioComponentRefProperty extends StudioComponentProperty {

  public StudioComponentRefProperty(String property, Object defaultValue, PsiClass componentClass,
                                    String caption, boolean required, boolean actionProperty) {
    super(property, StudioPropertyType.COMPONENT_REF, Type.STRING, defaultValue, componentClass,
          caption, required, actionProperty);
  }

  @Override
  public OptionsType getOptionsType() {
    return OptionsType.NON_STRICT;
  }

  @Override
  public Collection<Object> getOptions(com.vaadin.ui.Component component, Screen screen) {
    Set<Object> options = new LinkedHashSet<>();
    // A LinkedHashSet keeps insertion order, so the single-space entry always comes first. It also
    // drops ids that appear more than once.
    options.add(" ");
    com.telsaria.studio.ui.sd.layout.gui.impl.Layout rootWindow = ModelHelper.findRootWindowNN(component).getLayout();
    // The walk starts at the root window's layout and is run through UiWrapper.runComponent for
    // the given component. A child contributes an id only if it is Identifiable and its id is not
    // blank.
    UiWrapper.runComponent(component, () -> ModelHelper.acceptChildrenRecursively(rootWindow, child -> {
      if (child instanceof com.telsaria.studio.ui.sd.layout.gui.Identifiable
          && StringUtils.isNotBlank(((com.telsaria.studio.ui.sd.layout.gui.Identifiable) child).getComponentId())) {
        options.add(((com.telsaria.studio.ui.sd.layout.gui.Identifiable) child).getComponentId());
      }
      return true;
    }));
    return options;
  }
}
