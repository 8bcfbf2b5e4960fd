/*
 * Panel that lists a project's extra component dependencies as removable rows and lets the user
 * add more through a selection dialog. Dependencies are kept in a map keyed by their presentation
 * coordinates, and each row's value is that same key, which RemoveDependencyAction uses to drop
 * both the entry and the row. Adding a dependency also selects, in a shared option group, the
 * artifact groups it depends on.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.settings.AppSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.artifact.ArtifactDependency;
import com.telsaria.studio.common.model.artifact.ArtifactGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DependenciesLayout extends VerticalLayout {

    private Messages messages;
    private App app;
    private OptionGroup optionGroup;

    /**
     * Insertion-ordered so getDependencies returns dependencies in the order their rows were
     * added.
     */
    Map<String, ArtifactDependency> dependencies = new LinkedHashMap<>();
    /**
     * Package-visible so RemoveDependencyAction can remove its row.
     */
    final VerticalLayout rowsLayout;

    public DependenciesLayout(Messages messages, App app, OptionGroup optionGroup) {
        this.messages = messages;
        this.app = app;
        this.optionGroup = optionGroup;

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth("100%");
        headerLayout.setSpacing(true);

        Label label = new Label(messages.getMessage("OtherComponentsLayout.caption"));
        label.setWidthUndefined();
        headerLayout.addComponent(label);
        headerLayout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
        headerLayout.setExpandRatio(label, 1);

        Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);
        // "6.3.0" is passed through as the presentation action of the click listener.
        addButton.addClickListener(new AddComponentDependencyListener(this, app, "6.3.0"));
        headerLayout.addComponent(addButton);
        headerLayout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);
        addComponent(headerLayout);

        rowsLayout = new VerticalLayout();
        rowsLayout.setSizeFull();
        addComponent(rowsLayout);
    }


    final void openDependencyDialog() {
        DependencySelectionDialog dialog = new DependencySelectionDialog(app, messages);
        // The short-circuit && means a blocked group never reaches addDependency, so nothing is
        // saved or shown for it.
        dialog.setFilter((g, n, v) -> isAllowedGroup(g) && addDependency(g, n, v));
        app.showWindow(dialog);
    }

    private boolean isAllowedGroup(String groupId) {
        // Exact string match only: "com.telsaria.bpm" is refused, but a subgroup such as
        // "com.telsaria.bpm.ext" is not.
        List<String> cubaGroups = Arrays.asList("com.telsaria.cuba", "com.telsaria.fts", "com.telsaria.bpm",
                "com.telsaria.workflow", "com.telsaria.ccpayments", "com.telsaria.reports", "com.telsaria.charts");
        if (cubaGroups.contains(groupId)) {
            app.showTrayMessage(messages.getMessage("ComponentBaseProjectsLayout.usedCubaDepends"));
            return false;
        }
        return true;
    }

    private boolean addDependency(String groupId, String name, String version) {
        // Coordinates are joined as group:name:version, for example "g:core:1.0", and this string
        // becomes both the map key and the row text.
        String gav = groupId + ":" + name + ":" + version;

        AppSettings appSettings = this.app.getBean(AppSettings.class);
        ArtifactDependency dependency = appSettings.findArtifactDependency(groupId, name, version);

        // Only a dependency known to the app settings is saved for the project and shown;
        // otherwise a tray message names the coordinates and the filter returns false.
        if (dependency != null) {
            dependency.setPresentationGav(gav);
            appSettings.saveDependency(dependency, this.app.getBean(Project.class));

            // Adding the same coordinates again replaces the map entry while another row is added.
            dependencies.put(gav, dependency);
            addDependencyRow(gav);

            selectDependentItems(dependency);

            return true;
        } else {
            app.showTrayMessage(messages.getMessage("OtherComponentsLayout.baseProjectNotCreated", gav));
            return false;
        }
    }

    private void selectDependentItems(ArtifactDependency dependency) {
        Set artifactGroupsDependsOn = dependency.getArtifactGroupDependsOn();
        // Nothing to select when the dependency depends on no artifact groups, or when none of
        // them is offered in the option group below.
        if (artifactGroupsDependsOn.isEmpty()) {
            return;
        }

        List<ArtifactGroup> dependentGroups = new ArrayList<>();
        for (Object item : optionGroup.getItemIds()) {
            if (item instanceof ArtifactGroup
                    && artifactGroupsDependsOn.contains(((ArtifactGroup) item).getArtifactGroup())) {
                dependentGroups.add((ArtifactGroup) item);
            }
        }
        if (dependentGroups.isEmpty()) {
            return;
        }

        // The option group's value is treated as a collection, so it must be in multi-select mode;
        // the current selection is kept and the dependent groups are appended before the new
        // collection is set.
        Collection<ArtifactGroup> oldValue = (Collection) optionGroup.getValue();
        Collection<ArtifactGroup> newValue = new ArrayList<>(oldValue);
        newValue.addAll(dependentGroups);
        optionGroup.setValue(newValue);
    }

    public void setDependencies(List<ArtifactDependency> compDependencies) {
        // Both the rows and the map are cleared first, so calling this again shows only the given
        // list.
        rowsLayout.removeAllComponents();
        dependencies.clear();
        for (ArtifactDependency dependency : compDependencies) {
            dependencies.put(dependency.getPresentationGav(), dependency);
            addDependencyRow(dependency.getPresentationGav());
        }
    }

    /**
     * The text is disabled, so the row can only be removed, never edited; its value is the map
     * key.
     */
    private void addDependencyRow(@Nullable String details) {
        PickerField field = new PickerField();
        field.setWidth("100%");
        field.setNullRepresentation("");
        Action removeAction = new RemoveDependencyAction(this, "remove", field);
        removeAction.setIcon(FontAwesome.MINUS);
        field.addAction(removeAction);
        field.setValue(details);
        field.setEnabledTextField(false);
        rowsLayout.addComponent(field);
    }

    public List<ArtifactDependency> getDependencies() {
        // A copy, so callers changing the list do not affect this layout.
        return new ArrayList<>(dependencies.values());
    }
}
