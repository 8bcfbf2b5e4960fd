/*
 * Shows a project's component dependencies as a header with an add button above one read-only
 * picker row per base project, and keeps an option group of base projects in step with them. Added
 * components are held in an insertion-ordered map keyed by a presentation GAV of the form
 * group:name:version. The picker dialog, setBaseProjects and the row actions change that map, and
 * refreshOptionGroup then selects and locks every option a held component depends on.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ProjectInfo;
import com.telsaria.studio.common.model.base.BaseProject;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectDependenciesLayout extends VerticalLayout {
    private Logger log = LoggerFactory.getLogger(ProjectDependenciesLayout.class);
    /**
     * Keeps insertion order, so getBaseProjects returns components in the order they were added;
     * putting an existing GAV again replaces the value but keeps its original position.
     */
    Map<String, com.telsaria.studio.common.model.base.ComponentProject> baseProjects = new LinkedHashMap<>(); // gav -> base project
    final VerticalLayout projectsLayout;
    Messages messages;
    App app;
    private ProjectInfo project;
    BaseProjectSelection selection;
    private OptionGroup optionGroup;

    public ProjectDependenciesLayout(Messages messages, App app, OptionGroup optionGroup, BaseProjectSelection selection) {
        this.messages = messages;
        this.app = app;
        this.optionGroup = optionGroup;
        this.project = app.getBean(ProjectInfo.class);
        this.selection = selection;

        // Header
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);
        Label label = new Label(messages.getMessage("OtherComponentsLayout.caption"));
        label.setWidthUndefined();
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
        layout.setExpandRatio(label, 1.0f);
        Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);
        addButton.addClickListener(new AddDependencyListener(this, app, "6.3.0"));
        layout.addComponent(addButton);
        layout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);

        addComponent(layout);

        projectsLayout = new VerticalLayout();
        projectsLayout.setSizeFull();
        addComponent(projectsLayout);
    }

    final void openBaseProjectPicker() {
        // Returns early when a selection window is already open, so repeated clicks do not stack
        // two selectors.
        if (app.isWindowOpen(BaseProjectSelectionWindow.class)) {
            return;
        }
        BaseProjectSelectionWindow baseProjectSelector = new BaseProjectSelectionWindow(app, messages, true);
        baseProjectSelector.setSelectionHandler(selectedItem -> {
            // A single artifact is screened, then created with the current repository list; the
            // handler returns true only when both steps succeed, after the option group is
            // refreshed.
            if (selectedItem instanceof com.telsaria.studio.backend.pm.ArtifactCoordinates) {
                com.telsaria.studio.backend.pm.ArtifactCoordinates selectedInfo = (com.telsaria.studio.backend.pm.ArtifactCoordinates) selectedItem;
                if (checkBaseProject(selectedInfo.group, selectedInfo.version)) {
                    if (addBaseProject(selectedInfo.group, selectedInfo.name, selectedInfo.version, true,
                            selection.getRepositories())) {
                        refreshOptionGroup();
                        return true;
                    }
                }
            } else if (selectedItem instanceof com.telsaria.studio.backend.pm.RepositoryArtifacts) {
                com.telsaria.studio.common.model.Repository newAddon = ((com.telsaria.studio.backend.pm.RepositoryArtifacts) selectedItem).getRepository();
                List<com.telsaria.studio.backend.pm.ArtifactCoordinates> addonProjects = ((com.telsaria.studio.backend.pm.RepositoryArtifacts) selectedItem).getArtifacts();
                List<com.telsaria.studio.common.model.Repository> newAddons;
                // The repository list is copied before the new repository is added, so the
                // selection's own list is not changed here; when the repository is already present
                // the existing list is reused as is.
                if (!selection.getRepositories().contains(newAddon)) {
                    newAddons = new ArrayList<>(selection.getRepositories());
                    newAddons.add(newAddon);
                } else {
                    newAddons = selection.getRepositories();
                }
                // Artifacts are added one by one; the first that fails a check or creation makes
                // the handler return false at once, leaving those added before it in the map and
                // layout and the selection's repositories unchanged.
                for (com.telsaria.studio.backend.pm.ArtifactCoordinates selectedInfo : addonProjects) {
                    if (checkBaseProject(selectedInfo.group, selectedInfo.version)) {
                        if (addBaseProject(selectedInfo.group, selectedInfo.name, selectedInfo.version, true,
                                newAddons)) {
                            refreshOptionGroup();
                            continue;
                        }
                    }
                    return false;
                }
                // The sizes differ only when newAddons is the copy with one extra repository, so
                // the selection is updated only when a repository was actually added; with an
                // empty artifact list the loop is skipped and the repository is still recorded.
                if (newAddons.size() != selection.getRepositories().size()) {
                    selection.setRepositories(newAddons);
                }
                return true;
            }
            return false;
        });
        app.showWindow(baseProjectSelector);
    }

    /**
     * Rejects, after showing an error, only a project whose group is one of the platform group IDs
     * and whose version ProjectGroups reports as unsupported; any other group passes regardless of
     * version.
     */
    final boolean checkBaseProject(String groupId, String version) {
        // Reject platform base projects whose version does not pass the version check
        if (BaseProject.PLATFORM_GROUP_IDS.contains(groupId) && !ProjectGroups.isSupportedVersion(version)) {
            app.showError(messages.getMessage("ComponentBaseProjectsLayout.usedCubaDepends"));
            return false;
        }
        return true;
    }

    final boolean addBaseProject(String group, String name, String version,
                          boolean addComponent, List<com.telsaria.studio.common.model.Repository> addons) {
        // Built first so it can label the error message even when creation fails; group g, name n
        // and version 1.0 give g:n:1.0.
        String presentationGav = group + ":" + name + ":" + version;
        BaseProjectsRepo projectsRepo = app.getBean(BaseProjectsRepo.class);
        com.telsaria.studio.common.model.base.ComponentProject baseProject;
        try {
            baseProject = projectsRepo.createProject(addons, group, name, version);
        } catch (com.telsaria.studio.backend.pm.BaseProjectCreationException e) {
            app.showErrorWithDetails(messages.formatMessage("OtherComponentsLayout.baseProjectNotCreated", new Object[]{presentationGav}), e.getMessage());
            log.error(e.getMessage(), e);
            return false;
        }
        baseProject.setPresentationGav(presentationGav);
        projectsRepo.initProject(baseProject, app.getBean(ProjectInfo.class), addons);

        baseProjects.put(presentationGav, baseProject);
        if (addComponent) {
            addProjectRow(presentationGav);
        }
        return true;
    }

    public void refreshOptionGroup() {
        // Reset all items
        for (Object item : optionGroup.getItemIds()) {
            if (item instanceof BaseProject) {
                BaseProject bp = (BaseProject) item;
                if (bp.isRequired()) {
                    continue;
                }
            }
            optionGroup.setItemEnabled(item, true);
        }

        // Select and lock the base projects that added components depend on
        for (com.telsaria.studio.common.model.base.ComponentProject baseProject : baseProjects.values()) {
            Set<BaseProject> baseProjectOptions = baseProject.getBaseProjects();
            if (baseProjectOptions.isEmpty()) {
                continue;
            } else {
                // Collects only the options this component depends on; if it needs A and the group
                // offers A and B, the list is [A].
                List<BaseProject> requiredBaseProjects = new ArrayList<>();
                for (Object item : optionGroup.getItemIds()) {
                    if (item instanceof BaseProject && baseProjectOptions.contains(item)) {
                        requiredBaseProjects.add((BaseProject) item);
                    }
                }
                if (requiredBaseProjects.isEmpty()) {
                    continue;
                }

                // The current value is read as a collection, so the group is expected to be
                // multi-select; the required options are appended, so selected [B] plus required
                // [A] gives [B, A], and then disabled so the user cannot deselect them.
                Collection<BaseProject> selectedBaseProjects = (Collection<BaseProject>) optionGroup.getValue();
                List<BaseProject> newValue = new ArrayList<>(selectedBaseProjects);
                newValue.addAll(requiredBaseProjects);
                optionGroup.setValue(newValue);

                for (BaseProject requiredBaseProject : requiredBaseProjects) {
                    optionGroup.setItemEnabled(requiredBaseProject, false);
                }
            }
        }
    }

    public void setBaseProjects(List<com.telsaria.studio.common.model.base.ComponentProject> projects) {
        // Rows and map are cleared together so each row matches a map entry; projects are keyed by
        // the presentation GAV they already carry.
        projectsLayout.removeAllComponents();
        baseProjects.clear();

        for (com.telsaria.studio.common.model.base.ComponentProject project : projects) {
            baseProjects.put(project.getPresentationGav(), project);
            addProjectRow(project.getPresentationGav());
        }
        refreshOptionGroup();
    }

    /**
     * Each row is a picker whose edit and remove actions receive this layout and the picker
     * itself, so each action works on its own row.
     */
    private void addProjectRow(@Nullable String projectName) {
        PickerField projectsPicker = new PickerField();
        projectsPicker.setWidth("100%");
        projectsPicker.setNullRepresentation("");

        AbstractPickerField.Action pickerAction = new BaseProjectEditAction(this, "edit", projectsPicker);

        pickerAction.setIcon(FontAwesome.ELLIPSIS_H);
        projectsPicker.addAction(pickerAction);

        AbstractPickerField.Action removeAction = new BaseProjectRemoveAction(this, "remove", projectsPicker);
        removeAction.setIcon(FontAwesome.MINUS);
        projectsPicker.addAction(removeAction);

        projectsPicker.setValue(projectName);
        // The text field is disabled, so the row's value changes only through its actions.
        projectsPicker.setEnabledTextField(false);
        projectsLayout.addComponent(projectsPicker);
    }

    public List<com.telsaria.studio.common.model.base.ComponentProject> getBaseProjects() {
        // Returns a new list, so callers can modify it without changing the map.
        return new ArrayList<>(baseProjects.values());
    }
}
