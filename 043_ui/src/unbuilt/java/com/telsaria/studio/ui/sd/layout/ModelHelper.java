/*
 * Static helpers over the designer's Vaadin component tree: walking children, climbing to
 * ancestors and the root window, storing named values in a component's data map, and producing
 * display captions. Captions are localized through the caption provider kept in the component's
 * data map, then cut down to fit. Attribute-bound components inside a form take their caption from
 * the bound attribute when none is set. During the root window search, grid rows and form columns
 * climb to their grid or form and not to their Vaadin parent.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ModelHelper {

  /**
   * Data map key under which a component may carry its root window directly.
   */
  public static final String ROOT_WINDOW_DATA_KEY = "RootWindowDataKey";

  public interface ComponentVisitor {
    public boolean visit(Component comp);
  }

  /**
   * Visits children depth-first, each before its own children. A false result stops only the
   * current level: that component's children and its remaining siblings are skipped, but enclosing
   * levels carry on with their next child.
   */
  public static void acceptChildrenRecursively(HasComponents container, ComponentVisitor visitor) {
    if (container == null)
      return;
    for (Component createdComponent : container) {
      if (!visitor.visit(createdComponent))
        return;
      if (createdComponent instanceof HasComponents) {
        acceptChildrenRecursively((HasComponents) createdComponent, visitor);
      }
    }
  }

  @Nullable
  public static <T extends Component> T findChild(HasComponents container, Class<T> typeClass) {
    // Looks only at direct children and returns the first that is an instance of the type.
    return StreamEx.of(container.iterator())
        .select(typeClass)
        .findFirst()
        .orElse(null);
  }


  @Nullable
  public static<T extends Component> T getParentOfType(@Nullable Component comp, @NotNull Class<T> parentClass, boolean includeAbstract) {
    if (comp == null)
      return null;
    if (includeAbstract && parentClass.isAssignableFrom(comp.getClass())) {
      return parentClass.cast(comp);
    } else {
      return getParentOfType(comp.getParent(), parentClass, true);
    }
  }

  @Nullable
  public static<T extends Component> T findParentComponent(@Nullable Component comp, @NotNull Class<T> parentClass) {
    return getParentOfType(comp, parentClass, false);
  }

  @Nullable
  public static HasComponents getParent(@NotNull Component component) {
    if (component instanceof GridRow)
      return ((GridRow) component).getGridLayout();
    else
      if (component instanceof FormColumn)
        return ((FormColumn) component).getForm();
      else
        return component.getParent();
  }

  /**
   * Return RootWindow for component or null.<br>
   * The RootWindow stored in user data under "RootWindowDataKey" is checked
   * before walking up the parents.
   *
   * @param component research component
   * @return RootWindow or null
   */
  @Nullable
  public static RootWindow findRootWindow(@NotNull Component component) {
    if (component instanceof RootWindow) {
      return (RootWindow) component;
    }
    if (component instanceof AbstractComponent) {
      // The value stored under this key must be a RootWindow, or the cast throws.
      RootWindow rootWindow = (RootWindow) ModelHelper.getUserData((AbstractComponent) component, ROOT_WINDOW_DATA_KEY);
      if (rootWindow != null)
        return rootWindow;
    }
    HasComponents parent = getParent(component);
    return parent == null ? null : ModelHelper.findRootWindow(parent);
  }

  @NotNull
  public static RootWindow findRootWindowNN(@NotNull Component component) {
    RootWindow rootWindow = findRootWindow(component);
    if (rootWindow == null) {
      throw new IllegalStateException("RootWindow component for '" + ModelHelper.getPath(component) + "' must be not null");
    }
    return rootWindow;
  }

  @Nullable
  public static String captionLocalized(@Nullable String caption, Object userData) {
    if (caption == null)
      return null;
    // Without a provider in the data map the caption is only shortened.
    if (userData instanceof Map) {
      LocCaptionProvider loc = (LocCaptionProvider) ((Map) userData).get(LocCaptionProvider.NAME);
      if (loc != null) {
        caption = loc.getLocCaption(caption);
      }
    }
    return shorten(caption);
  }

  public static void setCaptionLocalized(AbstractComponent component) {
    String caption = null;
    // Components without a caption of their own pass null on.
    if (component instanceof HasCaption) {
      caption = ((HasCaption) component).getComponentCaption();
    }
    setCaptionLocalized(caption, component);
  }

  public static void setCaptionLocalized(@Nullable String caption, AbstractComponent component) {
    final String lcaption;
    if (component.getParent() instanceof Form && (component instanceof AttributeDataAware)) {
      // An empty caption becomes null so that the attribute's own caption is used in its place.
      caption = Strings.emptyToNull(caption);
      Form form = (Form) component.getParent();
      String attributeName = ((AttributeDataAware) component).getProperty();
      String dataContainer = ((AttributeDataAware) component).getDataContainer();
      // A component bound to no data container of its own uses the form's.
      if (dataContainer == null) {
        dataContainer = form.getDataContainer();
      }
      lcaption = ModelHelper.attributeNameLocalized(caption, attributeName, dataContainer, (AbstractComponent) component);
    } else {
      lcaption = ModelHelper.captionLocalized(caption, ((AbstractComponent) component).getData());
    }
    component.setCaption(lcaption);
  }

  public static void putUserData(AbstractComponent component, String key, Object data) {
    Map<String, Object> map;
    Object userData = component.getData();

    // Any existing data that is not a map is replaced and lost.
    if (userData instanceof Map) {
      map = (Map) userData;
    } else {
      map = new HashMap<>();
      component.setData(map);
    }

    map.put(key, data);
  }

  public static @Nullable Object getUserData(AbstractComponent component, String key) {
    Object data = component.getData();
    // Null both when the key is absent and when the data is not a map.
    return data instanceof Map ? ((Map) data).get(key) : null;
  }

  /**
   * Localizes the action caption with the component's LocCaptionProvider, if any,
   * and shortens the result.
   */
  public static String actionCaptionLocalized(String actionId, AbstractComponent component) {
    String caption = actionId;
    Object userData = component.getData();
    if (userData instanceof Map) {
      LocCaptionProvider loc = (LocCaptionProvider) ((Map) userData).get(LocCaptionProvider.NAME);
      if (loc != null) {
        caption = loc.getLocActionCaption(actionId, component);
      }
    }
    return shorten(caption);
  }

  public static String attributeNameLocalized(@Nullable String caption, String attributeName,
                                              String dataContainer, AbstractComponent component) {
    Object userData = component.getData();
    if (userData instanceof Map) {
      LocCaptionProvider loc = (LocCaptionProvider) ((Map) userData).get(LocCaptionProvider.NAME);
      if (loc != null) {
        // An explicit caption is localized as a message; without one, the caption comes from the
        // bound attribute and data container.
        caption = caption != null ?
            loc.getLocCaption(caption) :
            loc.getAttributeCaptionById(component, attributeName, dataContainer);
      }
    }
    // With no provider and no caption the raw attribute name is returned, unshortened.
    if (caption == null)
      return attributeName;

    return shorten(caption);
  }

  private static String shorten(String s) {
    // Strings under 30 characters are kept; longer ones keep their first and last 12 characters
    // joined by "..", so any string of 30 or more characters becomes 26.
    int length = s.length();
    if (length < 30)
      return s;
    return s.substring(0, 12) + ".." + s.substring(length - 12, length);
  }

  public static String getPath(@Nonnull Component component) {
    List<String> partNames = new ArrayList<>();
    partNames.add(getComponentName(component));
    Component parent = component.getParent();
    // Climbs Vaadin parents up to the first root component, which is included, or to the top of
    // the tree if there is none; the names are then reversed to read root first, as in
    // "window.box.button".
    while (parent != null && !(parent instanceof RootComponent)) {
      partNames.add(getComponentName(parent));
      parent = parent.getParent();
    }
    if (parent != null) {
      partNames.add(getComponentName(parent));
    }
    Collections.reverse(partNames);
    return Joiner.on(".").join(partNames);
  }

  public static String getComponentName(Component component) {
    // Uses the component id when it is set and not blank, otherwise the component's simple type
    // name.
    if (component instanceof Identifiable &&
        StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
      return ((Identifiable) component).getComponentId();
    }
    return ComponentModelMapperUi.getComponentSimpleName(component);
  }
}
