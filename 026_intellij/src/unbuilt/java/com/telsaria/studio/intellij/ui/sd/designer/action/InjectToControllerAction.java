/*
 * Injects selected descriptor components into the screen controller as fields, or navigates to the
 * field when they are already injected. Screens that extend another screen take a separate path.
 * It works on a single selected component and addresses it by component path, which is its id,
 * prefixed with the owner id for actions not owned by the window. Other screens work on the
 * writable XML tags of every suitable selected component. Update mirrors actionPerformed: it hides
 * or disables the action when nothing qualifies, and it switches the caption to "navigate" once
 * everything is injected.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InjectToControllerAction extends ComponentActionBase {

  /**
   * When true, setVisible disables the action rather than hiding it.
   */
  protected boolean isNeverHide = false;

  public InjectToControllerAction(ComponentHierarchy hierarchy) {
    super(SdResourceBundle.message("InjectToControllerAction.inject.caption"), null, AllIcons.ToolbarDecorator.Import, hierarchy);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Screen screen = hierarchy.getScreen();
    // Extended screens are handled by component path instead of by writable tags.
    if (screen != null && screen.isExtends()) {
      actionPerformedForExtendedScreen();
      return;
    }
    List<XmlTag> tags = getSuitableForInjectTags();
    if (tags.isEmpty()) return;
    // The first tag's file is used to check every tag, so all selected tags are expected to come
    // from one descriptor.
    XmlFile file = (XmlFile) tags.get(0).getContainingFile();
    List<XmlTag> notInjected = StreamEx.of(tags)
        .filter(xmlTag -> !DescriptorComponentInjectHelper.isInjected(file, xmlTag))
        .toList();
    // All selected tags are already injected: navigate to the field of the last one
    if (notInjected.isEmpty()) {
      // For example, if three selected tags are all injected, only the third one's field is
      // opened.
      PsiField injectedField = DescriptorComponentInjectHelper.getInjectedField(file, tags.get(tags.size() - 1));
      if (injectedField != null) {
        PsiNavigateUtil.navigate(injectedField);
      }
    } else {
      // In a mixed selection, only the missing fields are injected, and no navigation happens.
      for (XmlTag tag : notInjected) {
        DescriptorComponentInjectHelper.inject(file, tag);
      }
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Presentation presentation = e.getPresentation();

    Screen screen = hierarchy.getScreen();
    if (screen != null && screen.isExtends()) {
      updateForExtendedScreen(presentation, screen);
      return;
    }

    List<XmlTag> tags = getSuitableForInjectTags();
    if (tags.isEmpty()) {
      setVisible(presentation, false);
      return;
    }
    XmlFile file = (XmlFile) tags.get(0).getContainingFile();
    // If the descriptor does not have a single controller that supports injection, the action is
    // hidden and the caption is left unchanged.
    boolean visible = DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported(file);
    setVisible(presentation, visible);
    if (!visible) return;
    boolean allInjected = StreamEx.of(tags)
        .allMatch(xmlTag -> DescriptorComponentInjectHelper.isInjected(file, xmlTag));
    if (allInjected) {
      presentation.setText(SdResourceBundle.message("InjectToControllerAction.navigate.caption"));
    } else {
      presentation.setText(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
    }
  }

  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Update runs on a background thread, so these lookups happen off the event dispatch thread.
    return ActionUpdateThread.BGT;
  }

  /**
   * Keeps selected components that own a non-null writable tag accepted by isSuitableTagForInject,
   * in selection order; empty when none qualify.
   */
  public List<XmlTag> getSuitableForInjectTags() {
    return StreamEx.of(hierarchy.getSelectedComponents())
        .select(XmlTagOwner.class)
        .map(XmlTagOwner::getWritableTag)
        .filter(Objects::nonNull)
        .filter(DescriptorComponentInjectHelper::isSuitableTagForInject)
        .toList();
  }

  private void actionPerformedForExtendedScreen() {
    Screen screen = hierarchy.getScreen();
    if (screen == null) return;
    Component single = hierarchy.getSingleSelected();
    // A null or non-Identifiable selection ends the action with nothing done.
    if (!(single instanceof Identifiable)) return;
    String id = ((Identifiable) single).getComponentId();

    XmlFile xmlFile = screen.getDescriptor();
    // A field that is already injected takes priority: it is opened, and nothing is injected.
    PsiField injectedField = DescriptorComponentInjectHelper.getInjectedField(xmlFile, getComponentPath(single));
    if (injectedField != null) {
      PsiNavigateUtil.navigate(injectedField);
    } else if (DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported(xmlFile)) {
      Project project = hierarchy.getProject();
      // A component without id must get one before it can be injected
      if (StringUtil.isEmpty(id)) {
        // The dialog validates the entered id against the descriptor, and it returns null when
        // cancelled, which aborts the action.
        String newId = Messages.showInputDialog(project,
            CubaResourceBundle.message("cuba.descriptor.emptyId"),
            "Enter Component Id",
            null,
            null,
            new HandlersUtil.IdValidator(xmlFile));

        if (newId == null) return;
        // The new id is applied through the inspector's property-change path before injection is
        // scheduled.
        ObjectInspector.getInstance(project).componentPropertyChange(single, ComponentProperties.ID, newId);
      }
      // The injection is deferred, and getComponentPath runs inside the lambda at execution time,
      // not when the task is scheduled.
      ApplicationManager.getApplication().invokeLater(() ->
        DescriptorComponentInjectHelper.inject(xmlFile, getComponentPath(single))
      );
    }
  }

  public void updateForExtendedScreen(Presentation presentation, Screen screen) {
    // Only the first selected node counts; with no selection, or a component that is not
    // Identifiable, the presentation keeps its previous state.
    ComponentTreeNode[] selected = hierarchy.getSelectedNodes(ComponentTreeNode.class, null);
    if (selected.length == 0) return;
    ComponentTreeNode node = selected[0];
    Component selectedComponent = node.getComponent();
    if (!(selectedComponent instanceof Identifiable)) return;
    String id = ((Identifiable) selectedComponent).getComponentId();
    // A component without an id is offered only when its node is NEW in the inheritance hierarchy,
    // so it can receive an id when the action runs.
    if (StringUtil.isEmpty(id)) {
      setVisible(presentation, node.getInheritanceState() == InheritanceState.NEW);
      return;
    }
    XmlFile xmlFile = screen.getDescriptor();
    // Extended screens are expected to have a descriptor here; with assertions disabled, a null
    // descriptor is passed on to the helper unchecked.
    assert xmlFile != null;
    boolean visible = DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported(xmlFile);
    setVisible(presentation, visible);
    if (!visible) return;
    // The caption reads "navigate" when a field is already injected for this path, and "inject"
    // otherwise.
    boolean isInjected = DescriptorComponentInjectHelper.getInjectedField(xmlFile, getComponentPath(selectedComponent)) != null;
    if (isInjected) {
      presentation.setText(SdResourceBundle.message("InjectToControllerAction.navigate.caption"));
    } else {
      presentation.setText(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
    }
  }

  /**
   * Actions are addressed as "ownerId.actionId" unless they belong to the window itself.
   */
  @Nullable
  private String getComponentPath(Component selectedComponent) {
    // For example, an action "save" two levels below a RootWindow gives "save", and one two levels
    // below an Identifiable with id "table" gives "table.save". A missing parent gives null. An
    // owner with an empty id, or of another type, falls back to the plain id.
    if (!(selectedComponent instanceof Identifiable)) return null;
    if (selectedComponent instanceof Action) {
      String id = ((Action) selectedComponent).getComponentId();
      HasComponents parent = selectedComponent.getParent();
      if (parent == null) return null;
      // The owner is looked up two levels up, at the parent's parent.
      parent = parent.getParent();
      if (parent instanceof RootWindow) {
        return id;
      } else if (parent instanceof Identifiable) {
        String parentId = ((Identifiable) parent).getComponentId();
        if (StringUtil.isNotEmpty(parentId)) {
          return parentId + "." + id;
        }
      }
    }
    return ((Identifiable) selectedComponent).getComponentId();
  }

  /**
   * Central switch between hiding and disabling, so every visibility decision in update follows
   * isNeverHide.
   */
  private void setVisible(Presentation presentation, boolean visible) {
    if (isNeverHide) {
      presentation.setEnabled(visible);
    } else {
      presentation.setVisible(visible);
    }
  }
}
