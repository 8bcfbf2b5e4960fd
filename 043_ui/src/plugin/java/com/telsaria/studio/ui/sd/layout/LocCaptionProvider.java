/*
 * Turns raw captions in the screen designer into localized text by looking them up as message keys
 * against the screen's descriptor. Plain captions, window actions and entity attributes each take
 * their own path. Actions are first resolved to the caption declared among the root window's
 * actions. Attributes are resolved through the named datasource's entity, following dotted paths
 * into related entities and up the entity parent chain. Every path falls back to the text it
 * started with when no message is found.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.autocompleate.EntitySuggestionHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocCaptionProvider {
  /**
   * Key under which an instance is placed in a component's user data map, where the layout helper
   * reads it.
   */
  public static final String NAME = "locCaptionProvider";
  private static final Set<String> STANDARD_ACTIONS = ImmutableSet.of(
      "create", "edit", "remove", "refresh", "add", "exclude", "excel");

  private final MessageUtilsWrapper messageUtils;
  private Screen screen;

  @Nullable
  private final ComponentSelecter componentSelecter;

  public LocCaptionProvider(@NotNull Screen screen, @Nullable ComponentSelecter componentSelecter) {
    this.screen = screen;
    this.componentSelecter = componentSelecter;
    // The message helper is bound once, at construction, to the project of the screen given here.
    messageUtils = MessageUtilsWrapper.getInstance(screen.getProject());
  }

  @Nullable
  public ComponentSelecter getComponentSelecter() {
    return componentSelecter;
  }

  /**
   * Only strings the message helper recognises as message references are looked up; an empty or
   * missing result returns the input unchanged.
   */
  public String getLocCaption(String caption) {
    if (messageUtils.isMessageString(caption)) {
      String loc = messageUtils.findPropertyValue(screen.getDescriptor(), caption);
      if (StringUtil.isNotEmpty(loc)) {
        return loc;
      }
    }
    return caption;
  }

  /**
   * 1. Get the caption of the window action with the given id
   * 2. Load localized message for it from properties file
   * 3. For a standard action, use the localized standard action caption instead
   */
  public String getLocActionCaption(String actionId, AbstractComponent component) {
    String caption = actionId;
    RootWindow rootWindow = ModelHelper.findRootWindow(component);
    if (rootWindow == null)
      return caption;

    Actions actions = rootWindow.getActions();

    if (actions != null) {
      // The first action with a matching id and a non-empty caption supplies the caption; with
      // none, the id itself is kept.
      caption = actions.getActions().stream()
          .filter(action -> ObjectUtils.equals(action.getComponentId(), actionId))
          .filter(action -> !Strings.isNullOrEmpty(action.getComponentCaption()))
          .map(Action::getComponentCaption)
          .findFirst()
          .orElse(actionId);
    }

    String message = null;
    if (messageUtils.isMessageString(caption)) {
      message = messageUtils.findPropertyValue(screen.getDescriptor(), caption);
    }

    // Takes the part after the last dot; with no dot lastIndexOf gives -1, so the whole id is
    // used. For "table.create" this is "create", which gives the key "actions.Create".
    String localizable = actionId.substring(actionId.lastIndexOf('.') + 1);
    if (STANDARD_ACTIONS.contains(localizable)) {
      String messageKey = "actions." +
          Character.toUpperCase(localizable.charAt(0)) +
          localizable.substring(1);
      // This replaces any message found above even when the standard lookup yields null, in which
      // case the action caption is returned.
      message = messageUtils.findPropertyValue(screen.getDescriptor(), "mainMsg://" + messageKey);
    }

    return message != null ? message : caption;
  }

  /**
   * Resolves the datasource with id dsId to its entity and localizes the attribute against it,
   * returning the attribute text itself when there is no module, no root window or no message.
   */
  public String getAttributeCaptionById(AbstractComponent thisComponent, String attribute, String dsId) {
    Module module = screen.getModule();
    if (module == null)
      return attribute;
    StudioProject project = StudioProject.getInstance(screen.getProject());

    RootWindow rootWindow = ModelHelper.findRootWindow(thisComponent);
    if (rootWindow == null)
      return attribute;

    Entity entityDs = ScreenDesignHelper.getEntityDs(
        project,
        rootWindow.getAllDataDatasources().stream()
            .filter(ds -> ObjectUtils.equals(ds.getComponentId(), dsId))
            .findFirst()
            .orElse(null)
    );

    // For a path such as "customer.name", the entity reached through the leading fields becomes
    // the lookup entity and only "name" is localized; a path ending in a dot keeps the original
    // entity and text.
    if (StringUtils.contains(attribute, ".") && entityDs != null) {
      String[] traversedFields = attribute.split("\\.");
      Entity targetEntity = EntitySuggestionHelper.getTargetEntity(
          entityDs,
          EntitySuggestionHelper.getTraversedFields(attribute, traversedFields)
      );
      if (targetEntity != null) {
        String attr = attribute.endsWith(".") ? "" : traversedFields[traversedFields.length - 1];
        if (StringUtils.isNotBlank(attr)) {
          entityDs = targetEntity;
          attribute = attr;
        }
      }
    }

    String localisedCaption = getLocalizedAttributeName(attribute, entityDs);

    return localisedCaption != null ? localisedCaption : attribute;
  }

  @Nullable
  private String getLocalizedAttributeName(@Nullable String attributeName, @Nullable Entity entity) {
    if (entity == null || StringUtils.isBlank(attributeName))
      return null;

    String localizedName = null;

    int indexOfDot = attributeName.indexOf('.');
    if (indexOfDot > 0) {
      String baseAttribute = attributeName.substring(0, indexOfDot);
      EntityAttribute attr = entity.getAttribute(baseAttribute);
      if (attr != null && attr.isClass()) {
        Datatype type = attr.getType();
        if (type instanceof Entity) {
          localizedName = getLocalizedAttributeName(attributeName.substring(indexOfDot + 1), (Entity) type);
        }
      }
    } else if (entity instanceof EntityPsi) {
      PsiClass entityClass = getEntityClass((EntityPsi) entity);
      if (entityClass != null) {
        // PSI access here has to run inside a read action.
        localizedName = ReadAction.compute(
            () -> messageUtils.findPropertyValue(entityClass,
                MessageUtilsWrapper.createFullMessageKey(entityClass, attributeName)));
      }
    }

    return localizedName != null
        ? localizedName
        : getLocalizedAttributeName(attributeName, entity.getParent());
  }

  private PsiClass getEntityClass(@NotNull EntityPsi entity) {
    return ReadAction.compute(() -> {
      PsiClass psiClass = entity.getPsiClass();
      // A compiled class is swapped for its source mirror before messages are looked up against
      // it.
      if (psiClass instanceof ClsClassImpl) {
        psiClass = ((ClsClassImpl) psiClass).getSourceMirrorClass();
      }
      return psiClass;
    });
  }

  /**
   * Callback for selecting a component; the provider may be built without one.
   */
  public interface ComponentSelecter {
    void select(@NotNull Component component);
  }
}
