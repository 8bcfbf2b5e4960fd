/*
 * Edits a list of extra component dependencies and keeps a multi-select of base projects in step
 * with them. Each dependency sits in an insertion-ordered map keyed by its "group:module:version"
 * text and is shown as one read-only PickerField row in pickersLayout; RemoveDependencyAction
 * reaches into both package-visible fields to delete one. Adding runs from the dialog callback
 * through the reserved-group check to dependency creation, and every change to the set ends in
 * refreshOptions, which selects and locks the base-project options the current dependencies
 * require.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.artifact.CubaVersionProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.artifact.BaseProject;
import com.telsaria.studio.common.model.artifact.Dependency;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class OtherComponentsLayout extends VerticalLayout {

    /**
     * Keys are the text shown in each picker; RemoveDependencyAction deletes by the picker's
     * value, so key and displayed text must stay equal.
     */
    Map<String, Dependency> dependencies;
    private Messages messages;
    private App app;
    private Project projectSettings;
    final VerticalLayout pickersLayout;
    private OptionGroup dependencyOptions;

    public OtherComponentsLayout(Messages messages, App app, OptionGroup dependencyOptions) {
        this.messages = messages;
        this.app = app;
        this.dependencyOptions = dependencyOptions;
        dependencies = new LinkedHashMap<>();
        projectSettings = app.getBean(Project.class);

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth("100%");
        headerLayout.setSpacing(true);
        Label headerLabel = new Label(messages.getMessage("OtherComponentsLayout.caption"));
        headerLabel.setWidthUndefined();
        headerLayout.addComponent(headerLabel);
        headerLayout.setComponentAlignment(headerLabel, Alignment.MIDDLE_RIGHT);
        headerLayout.setExpandRatio(headerLabel, 1);

        Button addDependencyBtn = new StudioButton();
        addDependencyBtn.setStyleName("add-dependency-btn");
        addDependencyBtn.setIcon(FontAwesome.PLUS);

        addDependencyBtn.addClickListener(new DependencyDialogOpener(this, app, "6.3.0"));

        headerLayout.addComponent(addDependencyBtn);
        headerLayout.setComponentAlignment(addDependencyBtn, Alignment.MIDDLE_RIGHT);
        addComponent(headerLayout);

        // Holds one picker row per map entry, in the order they were added.
        pickersLayout = new VerticalLayout();
        pickersLayout.setSizeFull();

        addComponent(pickersLayout);
    }

    final void showAddDialog() {
        ComponentCoordinatesDialog dialog = new ComponentCoordinatesDialog(app, messages);
        dialog.setCallback((group, id, version) -> {
            // Short-circuit: a reserved group is rejected with a notification before any
            // dependency is created, and the boolean goes back to the dialog as the callback's
            // result.
            if (validateNotUsed(group) && addDependency(group, id, version)) {
                refreshOptions();
                return true;
            } else {
                return false;
            }
        });
        app.showDialog(dialog);
    }

    private boolean validateNotUsed(String value) {
        if (BaseProject.RESERVED_GROUPS.contains(value)){
            app.showTrayNotification(messages.getMessage("ComponentBaseProjectsLayout.usedCubaDepends"));
            return false;
        } else {
            return true;
        }
    }

    private boolean addDependency(String group, String module, String version) {
        // For group g, module m and version 1.0 the key is "g:m:1.0".
        String presentationGav = group + ":" + module + ":" + version;
        CubaVersionProvider bean = app.getBean(CubaVersionProvider.class);
        Dependency dependency = bean.createDependency(projectSettings.getRepository(), group, module, version);
        // A null result from createDependency leaves the map and rows unchanged and shows a
        // notification naming the coordinates.
        if (dependency != null) {
            dependency.setPresentationGav(presentationGav);
            bean.initDependency(dependency, app.getBean(Project.class));
            // Reusing an existing key replaces the stored dependency and keeps its one row.
            if (dependencies.put(presentationGav, dependency) == null) {
                addPickerRow(presentationGav);
            }
            return true;
        } else {
            app.showTrayNotification(messages.format("OtherComponentsLayout.baseProjectNotCreated", presentationGav));
        }
        return false;
    }

    public void refreshOptions() {
        // The first pass unlocks every option except required base projects; the second pass locks
        // again those still needed, so options freed by a removed dependency become editable but
        // stay selected.
        for (Object item : dependencyOptions.getItemIds()) {
            if (!(item instanceof BaseProject && ((BaseProject) item).isRequired())) {
                dependencyOptions.setItemEnabled(item, true);
            }
        }

        for (Dependency dependency : dependencies.values()) {
            Set<BaseProject> requiredFor = dependency.getRequiredProjects();
            if (requiredFor.isEmpty()) {
                continue;
            }

            List<BaseProject> toEnable = new ArrayList<>();

            for (Object item : dependencyOptions.getItemIds()) {
                if (item instanceof BaseProject) {
                    BaseProject option = (BaseProject) item;
                    if (requiredFor.contains(option)) {
                        toEnable.add(option);
                    }
                }
            }

            if (toEnable.isEmpty()) {
                continue;
            }

            // Assumes a multi-select group with a Collection value; the required options are
            // merged into the current selection before being disabled. Example: selection [A] and
            // a dependency requiring B give the value [A, B], with B disabled.
            Collection value = ((Collection)dependencyOptions.getValue());
            List<BaseProject> items = new ArrayList<>(value);
            items.addAll(toEnable);
            dependencyOptions.setValue(items);

            for (Object option : toEnable) {
                dependencyOptions.setItemEnabled(option, false);
            }
        }
    }

    public void setDependencies(List<Dependency> dependencies) {
        // Rows and map are both cleared before rebuilding from the given list, then the options
        // are recomputed.
        pickersLayout.removeAllComponents();
        this.dependencies.clear();
        for (Dependency dependency : dependencies) {
            this.dependencies.put(dependency.getPresentationGav(), dependency);
            addPickerRow(dependency.getPresentationGav());
        }
        refreshOptions();
    }

    private void addPickerRow(@Nullable final String dependency) {
        PickerField pickerField = new PickerField();
        pickerField.setWidth("100%");
        pickerField.setNullRepresentation("");

        AbstractPickerField.Action action = new RemoveDependencyAction(this, "remove", pickerField);
        action.setIcon(FontAwesome.MINUS);

        pickerField.addAction(action);
        pickerField.setValue(dependency);
        // The text cannot be edited, so the value changes only in code and keeps matching its map
        // key.
        pickerField.setEnabledTextField(false);

        pickersLayout.addComponent(pickerField);
    }

    public List<Dependency> getDependencies() {
        // Returns a copy in insertion order, so callers cannot change the map through the list.
        return new ArrayList<>(dependencies.values());
    }

}
