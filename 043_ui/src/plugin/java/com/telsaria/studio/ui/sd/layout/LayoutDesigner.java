/*
 * Defines the contract of the screen layout designer: copying and pasting components through the
 * clipboard, setting the selected hierarchy, setting component properties through the inherited
 * change manager, reaching the project, screen and code navigator, and registering listeners told
 * of visibility changes.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Collection;

public interface LayoutDesigner extends PropertyChangeManager {

  /**
   * A plain new Object, so it equals only itself and can be matched only by identity.
   */
  public static final Object IGNORE_CHANGE = new Object();

  public Project getProject();

  public void setHierarchyValue(Collection<Component> selected);

  public void copyComponentsToClipboard(Collection<Component> selected);

  public void pasteComponentsFromClipboard(Component dropTarget);

  @Override
  public void setComponentProperty(Component owner, ComponentProperty property, Object newValue);

  public Screen getScreen();

  public CodeNavigator getCodeNavigator();

  public void addListener(VisibilityChangeListener listener);

  public void removeListener(VisibilityChangeListener listener);

  interface VisibilityChangeListener {
    void visibilityChanged(boolean visible);
  }
}
