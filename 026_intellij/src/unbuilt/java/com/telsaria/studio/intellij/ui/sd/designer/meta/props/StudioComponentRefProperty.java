/*
 * Component-reference property whose options are the ids of other components in the same screen.
 * getOptions resolves the configured class FQNs once. It then walks every child of the screen's
 * root window and offers each identified component other than the one being edited, optionally
 * filtered by class. getChildId decides the id shown for a component and qualifies action ids with
 * their owner's id.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class StudioComponentRefProperty extends StudioComponentProperty {
    private List<String> options;

    public StudioComponentRefProperty(StudioPropertyInfo studioPropertyInfo, List<String> options) {
        super(studioPropertyInfo, StudioPropertyType.COMPONENT_REF, ComponentProperty.Type.STRING);
        this.options = options;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // An empty entry always comes first, ahead of any component id.
        options.add("");

        Project project = screen.getProject();
        JavaPsiFacade instance = JavaPsiFacade.getInstance(project);

        // FQNs that do not resolve are dropped. If none resolve, the list is empty and the class
        // filter below is turned off, so every identified component is offered.
        List<PsiClass> classes = StreamEx.of(this.options)
                .map(fqn -> instance.findClass(fqn, GlobalSearchScope.allScope(project)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        UiWrapper.runComponent(component, () -> {
            // The walk starts at the root window found from the edited component, so the whole
            // screen is searched.
            RootWindow rootWindow = ModelHelper.findRootWindowNN(component);

            ModelHelper.acceptChildrenRecursively(rootWindow, c -> {
                String componentId = getChildId(c);
                // Skips the component being edited and components that have no id.
                if (c != component && componentId != null) {
                    if (classes.isEmpty()) {
                        options.add(componentId);
                    } else {
                        if (c instanceof HasClassName) {
                            // With a filter, a component qualifies when its class is one of the
                            // resolved classes or inherits from one. Components without
                            // HasClassName, or whose class does not resolve, are left out.
                            PsiClass componentClass = instance.findClass(((HasClassName) c).getClassQualifiedName(), GlobalSearchScope.allScope(project));
                            if (componentClass != null) {
                                for (PsiClass possibleParent : classes) {
                                    if (InheritanceUtil.isInheritorOrSelf(componentClass, possibleParent, true)) {
                                        options.add(componentId);
                                        // One matching class is enough to add the id.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            });
        });

        return options;
    }

    @Nullable
    private String getChildId(Component c) {
        // An action with a non-blank id is named after the component two levels above it: action
        // create under a container with id table1 gives table1.create.
        if (c instanceof Action && StringUtils.isNotBlank(((Action) c).getActionId())) {
            String actionId = ((Action) c).getActionId();
            Component container = c.getParent().getParent();
            // When that container is the root window, is not Identifiable, or has a blank id, the
            // bare action id is used.
            if (!(container instanceof RootWindow) && container instanceof Identifiable) {
                String componentId = ((Identifiable) container).getComponentId();
                if (StringUtils.isNotBlank(componentId)) {
                    actionId = componentId + '.' + actionId;
                }
            }
            return actionId;
        } else if (c instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) c).getComponentId())) {
            return ((Identifiable) c).getComponentId();
        }
        return null;
    }

}
