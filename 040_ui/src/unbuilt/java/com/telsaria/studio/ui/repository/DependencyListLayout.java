/*
 * Vertical list of dependency rows below a header with a caption and an add button, kept in step
 * with a map from GAV string to Dependency. Dependencies arrive either all at once through
 * setDependencies, which rebuilds both rows and map, or one at a time through openAddDialog, whose
 * confirm listener creates and saves the dependency through RepositoryManager, stores it and
 * appends a row. After either path, refreshOptions re-derives the shared componentOptions group by
 * first re-enabling items and then selecting and disabling each component that a stored dependency
 * requires. getDependencies returns a copy of the map's values in insertion order.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.backend.repository.RepositoryManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.common.model.component.BaseComponent;
import com.telsaria.studio.common.model.component.Dependency;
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

public class DependencyListLayout extends VerticalLayout {

    private Messages messages;
    private App app;

    private ConnectionContext projectContext;
    private OptionGroup componentOptions;

    /**
     * Keyed by the group:artifact:version string. LinkedHashMap keeps insertion order, which
     * getDependencies and refreshOptions follow, and putting an existing key replaces its value
     * without moving it.
     */
    Map<String, Dependency> dependenciesByGav = new LinkedHashMap<>();

    /**
     * Holds one picker-field row per addRow call, below the header.
     */
    final VerticalLayout rowsLayout;

    public DependencyListLayout(Messages messages, App app, OptionGroup componentOptions) {
        this.messages = messages;
        this.app = app;
        this.componentOptions = componentOptions;
        this.projectContext = app.getBean(ConnectionContext.class);

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth("100%");
        headerLayout.setSpacing(true);

        Label dependencyLabel = new Label(messages.getMessage("OtherComponentsLayout.caption"));
        dependencyLabel.setWidthUndefined();
        headerLayout.addComponent(dependencyLabel);
        headerLayout.setComponentAlignment(dependencyLabel, Alignment.MIDDLE_RIGHT);
        headerLayout.setExpandRatio(dependencyLabel, 1);

        Button addDependencyButton = new StudioButton();
        addDependencyButton.setStyleName("add-dependency-btn");
        addDependencyButton.setIcon(FontAwesome.PLUS);
        // The handler gets this layout as its owner, plus the app and a fixed version string that
        // it passes to its superclass.
        addDependencyButton.addClickListener(new AddDependencyClickHandler(this, app, "6.3.0"));
        headerLayout.addComponent(addDependencyButton);
        headerLayout.setComponentAlignment(addDependencyButton, Alignment.MIDDLE_RIGHT);

        addComponent(headerLayout);

        rowsLayout = new VerticalLayout();
        rowsLayout.setSizeFull();
        addComponent(rowsLayout);
    }

    /**
     * The confirm listener returns true only when the group ID passes validateNotBuiltIn and
     * addDependency succeeds; on either failure it returns false without refreshing options.
     */
    final void openAddDialog() {
        AddDependencyDialog addDialog = new AddDependencyDialog(app, messages);
        addDialog.setConfirmListener((groupId, artifactId, version) -> {
            if (validateNotBuiltIn(groupId)) {
                if (addDependency(groupId, artifactId, version)) {
                    refreshOptions();
                    return true;
                }
            }
            return false;
        });

        app.showWindow(addDialog);
    }

    /**
     * The caller passes the group ID here, so membership is tested against that part alone. A
     * match shows a notification and blocks the add.
     */
    private boolean validateNotBuiltIn(String gav) {
        if (BaseComponent.USED_CUBA_DEPENDS.contains(gav)) {
            app.showNotification(messages.getMessage("ComponentBaseProjectsLayout.usedCubaDepends"));

            return false;
        }
        return true;
    }

    /**
     * Creates the dependency on the current project connection. Only a non-null result is saved,
     * stored and shown as a row; a null result shows a notification naming the GAV and changes
     * nothing.
     */
    private boolean addDependency(String groupId, String artifactId, String version) {
        // Example: group g, artifact a and version 1 give the key and row text g:a:1.
        String gav = groupId + ":" + artifactId + ":" + version;

        RepositoryManager repositoryService = app.getBean(RepositoryManager.class);
        Dependency dependency = repositoryService.createDependency(
                projectContext.getConnection(), groupId, artifactId, version);

        if (dependency != null) {
            dependency.setPresentationGav(gav);

            // The save comes before the map update and the row, so a save that throws leaves both
            // unchanged.
            repositoryService.saveDependency(dependency, app.getBean(ConnectionContext.class));
            dependenciesByGav.put(gav, dependency);

            addRow(gav);

            return true;
        }

        app.showNotification(messages.getMessage("OtherComponentsLayout.baseProjectNotCreated", gav));

        return false;
    }

    /**
     * Runs in two passes over componentOptions. Example: with selection {A}, a dependency
     * requiring {B, X}, and X not an option, the result is selection {A, B} with B disabled.
     */
    public void refreshOptions() {
        // Items disabled by an earlier refresh are re-enabled here, so a component whose
        // dependency is gone becomes editable again, although its selection is left as it is.
        // Required BaseComponents keep whatever enabled state they already had.
        for (Object item : componentOptions.getItemIds()) {
            if (item instanceof BaseComponent && ((BaseComponent) item).isRequired()) {
                continue;
            }

            componentOptions.setItemEnabled(item, true);
        }

        // select and lock the components each dependency requires
        for (Dependency dependency : dependenciesByGav.values()) {
            Set<BaseComponent> required = dependency.getRequiredComponents();
            if (required.isEmpty()) {
                continue;
            }

            // Only required components that are also items of the group are kept; the others are
            // ignored.
            List<BaseComponent> components = new ArrayList<>();
            for (Object component : componentOptions.getItemIds()) {
                if (component instanceof BaseComponent && required.contains(component)) {
                    components.add((BaseComponent) component);
                }
            }

            if (components.isEmpty()) {
                continue;
            }

            // The cast assumes the group is in multi-select mode, so that its value is a
            // collection.
            @SuppressWarnings("unchecked")
            Collection<BaseComponent> selected = (Collection<BaseComponent>) componentOptions.getValue();

            // A new collection holds the current selection plus the required items, so components
            // the user had already picked stay selected.
            Collection<BaseComponent> componentsToApply = new ArrayList<>(selected);
            componentsToApply.addAll(components);

            componentOptions.setValue(componentsToApply);

            // Disabled so the user cannot deselect them; the next refresh re-enables them in its
            // first pass before deciding again.
            for (BaseComponent component : components) {
                componentOptions.setItemEnabled(component, false);
            }
        }
    }

    /**
     * Rebuilds the rows from the list. Existing dependenciesByGav entries are cleared, and an entry
     * with the same GAV is replaced.
     */
    public void setDependencies(List<Dependency> dependencies) {
        // Rows and map are cleared together so they start empty and stay in step. A list with a
        // repeated GAV still adds one row per element.
        rowsLayout.removeAllComponents();
        dependenciesByGav.clear();

        for (Dependency dependency : dependencies) {
            dependenciesByGav.put(dependency.getPresentationGav(), dependency);

            addRow(dependency.getPresentationGav());
        }

        refreshOptions();
    }

    /**
     * Each row is a picker field showing the GAV with its text entry turned off, and it carries a
     * remove action bound to that same field. A null GAV shows as an empty string through the null
     * representation.
     */
    private void addRow(@Nullable String gav) {
        PickerField dependencyField = new PickerField();
        dependencyField.setWidth("100%");
        dependencyField.setNullRepresentation("");

        AbstractPickerField.Action removeAction = new RemoveDependencyAction(this, "remove", dependencyField);
        removeAction.setIcon(FontAwesome.MINUS);
        dependencyField.addAction(removeAction);
        dependencyField.setValue(gav);
        dependencyField.setEnabledTextField(false);

        rowsLayout.addComponent(dependencyField);
    }

    /**
     * The list is a copy, so changing it does not touch the map; the Dependency objects themselves
     * are shared.
     */
    public List<Dependency> getDependencies() {
        return new ArrayList<>(dependenciesByGav.values());
    }
}
