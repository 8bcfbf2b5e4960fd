/*
 * Panel listing the app components a project depends on, one read-only picker row per component,
 * keyed by its group:artifact:version string. Components arrive through the add dialog, a row's
 * edit action or setValue. Each download builds a ComponentBaseProject from a descriptor found in
 * repositoryField's repositories and stores it in baseProjectMap. getValue reads only
 * baseProjectMap, while mainContent holds the rows shown. After each change,
 * updateBaseProjectsField selects and locks the options of the shared baseProjectsField that the
 * components depend on.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.project.AddComponentDependencyListener;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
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
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentBaseProjectsLayout extends VerticalLayout {

    private Logger log = LoggerFactory.getLogger(ComponentBaseProjectsLayout.class);

    /**
     * Keyed by presentation GAV; insertion order makes getValue list components in the order they
     * were first added.
     */
    public Map<String, ComponentBaseProject> baseProjectMap = new LinkedHashMap<>();
    /**
     * Holds one PickerField row per component, below the caption bar.
     */
    public final VerticalLayout mainContent;
    Messages msg;
    App app;
    private Project project;
    /**
     * Supplies the repository list used for every descriptor download.
     */
    RepositoryField repositoryField;

    /**
     * Caller-owned option group whose selection and enabled state updateBaseProjectsField changes.
     */
    private OptionGroup baseProjectsField;

    public ComponentBaseProjectsLayout(Messages msg, App app, OptionGroup baseProjectsField, RepositoryField repositoryField) {
        this.msg = msg;
        this.app = app;
        this.baseProjectsField = baseProjectsField;

        project = app.getBean(Project.class);
        this.repositoryField = repositoryField;

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidth("100%");
        captionLayout.setSpacing(true);

        Label captionLab = new Label(msg.get("OtherComponentsLayout.caption"));
        captionLab.setWidthUndefined();

        captionLayout.addComponent(captionLab);
        captionLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_RIGHT);
        // The expanding, right-aligned label pushes the caption against the add button at the
        // right edge.
        captionLayout.setExpandRatio(captionLab, 1);

        Button addBtn = new StudioButton();
        addBtn.setStyleName("add-dependency-btn");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addClickListener(new AddComponentDependencyListener(this, app, "6.3.0"));
        captionLayout.addComponent(addBtn);
        captionLayout.setComponentAlignment(addBtn, Alignment.MIDDLE_RIGHT);

        addComponent(captionLayout);

        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        addComponent(mainContent);
    }

    /**
     * Returns early if a DownloadDescriptorDialog is already open, so at most one is shown from
     * here. The commit listener returns true when the chosen components were added and false to
     * report a failure.
     */
    public void showDownloadDescriptorDialog() {
        if (app.containsWindow(DownloadDescriptorDialog.class)) {
            return;
        }

        final DownloadDescriptorDialog downloadDescriptorDialog =
                new DownloadDescriptorDialog(app, msg, true);
        downloadDescriptorDialog.setCommitListener(commitContext -> {
            // Single-component path: validate, download into a new row, then refresh the option
            // locks.
            if (commitContext instanceof BaseProjectsRepo.AppComponentInfo) {
                BaseProjectsRepo.AppComponentInfo aci = (BaseProjectsRepo.AppComponentInfo) commitContext;

                if (!validAppComponentId(aci.appComponentId, aci.version)) {
                    return false;
                }

                if (downloadDescriptor(aci.appComponentId, aci.artifactName, aci.version,
                        true, repositoryField.getRepositories())) {
                    updateBaseProjectsField();
                    return true;
                }

            } else if (commitContext instanceof BaseProjectsRepo.TrialAddonInfo) {
                // Trial path: the trial's repository is appended to a copy of the list when
                // missing, so downloads can reach it before the field itself changes.
                Repository repository = ((BaseProjectsRepo.TrialAddonInfo) commitContext).getRepository();
                List<BaseProjectsRepo.AppComponentInfo> appComponentInfoList =
                        ((BaseProjectsRepo.TrialAddonInfo) commitContext).getAppComponentInfoList();

                List<Repository> repositories;
                // contains relies on Repository equality.
                if (!repositoryField.getRepositories().contains(repository)) {
                    repositories = new ArrayList<>(repositoryField.getRepositories());
                    repositories.add(repository);
                } else {
                    repositories = repositoryField.getRepositories();
                }

                // If any component fails, the method returns before the repository list is written
                // back, but components downloaded earlier in this loop stay in the map and rows.
                for (BaseProjectsRepo.AppComponentInfo aci : appComponentInfoList) {
                    if (!validAppComponentId(aci.appComponentId, aci.version)) {
                        return false;
                    }

                    if (!downloadDescriptor(aci.appComponentId, aci.artifactName, aci.version,
                            true, repositories)) {
                        return false;
                    }

                    updateBaseProjectsField();
                }

                // A size change means the trial repository was appended; for example two
                // repositories plus a new one gives 3 against 2, so the field is updated.
                if (repositories.size() != repositoryField.getRepositories().size()) {
                    repositoryField.setRepositories(repositories);
                }

                return true;

            } else {
                return false;
            }

            // Reached only when the single-component download fails.
            return false;
        });

        app.showWindow(downloadDescriptorDialog);
    }

    /**
     * Rejects a component whose id is one of the platform base artifacts unless its version is a
     * trial version, and shows a notification on rejection.
     */
    boolean validAppComponentId(String appComponentId, String version) {
        if (BaseProject.CUBA_BASE_PROJECT_ARTIFACTS.contains(appComponentId)
                && !BaseProjectVersions.isTrial(version)) {
            app.showWrapNotification(msg.get("ComponentBaseProjectsLayout.usedCubaDepends"));
            return false;
        }
        return true;
    }

    /**
     * Downloads the descriptor.
     *
     * @param appComponentId The app component group id.
     * @param version        The app component version.
     * @return returns the result of the download.
     */
    boolean downloadDescriptor(String appComponentId, String artifactName, String version,
                                       boolean createNewRow, List<Repository> repositories) {

        // For example "com.example", "app-global", "1.0" gives "com.example:app-global:1.0", which
        // is both the row text and the map key.
        String presentationGav = appComponentId + ":" + artifactName + ":" + version;

        BaseProjectsRepo baseProjectsRepo = app.getBean(BaseProjectsRepo.class);
        ComponentBaseProject baseProject;
        try {
            baseProject = baseProjectsRepo.createBaseProjectByAppComponentDescriptor(
                    repositories, appComponentId, artifactName, version);
            // A null result goes through the same catch path as a missing descriptor.
            if (baseProject == null) {
                throw new BaseProjectsRepo.DescriptorNotFoundException("App component descriptor not found: " + presentationGav);
            }

        } catch (BaseProjectsRepo.DescriptorNotFoundException e) {
            // On failure nothing is put in the map and no row is added.
            app.showWrapNotification(msg.format("OtherComponentsLayout.baseProjectNotCreated",
                    presentationGav), e.getMessage());
            log.error(e.getMessage(), e);
            // if the project is not created then the descriptor was not installed
            return false;
        }
        baseProject.setPresentationGav(presentationGav);

        Project project = app.getBean(Project.class);
        // Groups and depends are resolved before the project is stored, because
        // updateBaseProjectsField reads allDependsOn from the stored project.
        // This also resolves the platform version (setCubaVersion), from the project's repositories.
        baseProjectsRepo.resolveGroupsAndDepends(baseProject, project);

        // Putting an existing GAV again replaces the stored project but keeps its place in the
        // map's order.
        ComponentBaseProject previous = baseProjectMap.put(presentationGav, baseProject);

        // The edit path passes false because it reuses its existing row; a component added again
        // keeps its one row.
        if (createNewRow && previous == null) {
            createComponentRow(presentationGav);
        }
        return true;
    }

    /**
     * Updates the base project field according to the downloaded component depends.
     */
    public void updateBaseProjectsField() {
        // First clears the locks of the last pass by enabling every option except required base
        // projects, which are left untouched; selections made earlier are not removed.
        for (Object itemId : baseProjectsField.getItemIds()) {
            if (!(itemId instanceof BaseProject) || !((BaseProject) itemId).isRequired()) {
                baseProjectsField.setItemEnabled(itemId, true);
            }
        }

        for (ComponentBaseProject componentBaseProject : baseProjectMap.values()) {
            // Components with no dependencies are skipped.
            Set<BaseProject> allDependsOn = componentBaseProject.allDependsOn();
            if (allDependsOn.isEmpty()) {
                continue;
            }

            List<BaseProject> toSelectBaseProjects = new ArrayList<>();

            // Only dependencies that are also options in the group can be selected.
            for (Object itemId : baseProjectsField.getItemIds()) {
                if (itemId instanceof BaseProject && allDependsOn.contains((BaseProject) itemId))  {
                    toSelectBaseProjects.add(((BaseProject) itemId));
                }
            }
            if (toSelectBaseProjects.isEmpty()) {
                continue;
            }

            // The value is copied, since the group may return a collection that cannot be
            // modified; the cast assumes a multi-select group.
            Collection<BaseProject> valueUnmodifiable = (Collection<BaseProject>) baseProjectsField.getValue();
            Collection<BaseProject> newValue = new ArrayList<>(valueUnmodifiable);
            newValue.addAll(toSelectBaseProjects);

            baseProjectsField.setValue(newValue);

            // Disabled options cannot be toggled, so a dependency stays selected while a component
            // needs it.
            for (BaseProject toSelectBaseProject : toSelectBaseProjects) {
                baseProjectsField.setItemEnabled(toSelectBaseProject, false);
            }
        }
    }

    /**
     * Replaces the rows and baseProjectMap, so getValue returns only the given base projects.
     */
    public void setValue(List<ComponentBaseProject> baseProjects) {
        // Rows and map are rebuilt from scratch; an empty list leaves no rows and only re-enables
        // options.
        mainContent.removeAllComponents();
        baseProjectMap.clear();
        for (ComponentBaseProject baseProject : baseProjects) {
            // A GAV repeated in the list replaces the earlier map entry but still gets its own
            // row.
            baseProjectMap.put(baseProject.getPresentationGav(), baseProject);

            createComponentRow(baseProject.getPresentationGav());
        }

        updateBaseProjectsField();
    }

    /**
     * Builds one row whose text can change only through the edit and remove actions; a null GAV
     * shows as empty text.
     */
    private void createComponentRow(@Nullable String presentationGav) {
        PickerField componentField = new PickerField();
        componentField.setWidth("100%");
        componentField.setNullRepresentation("");

        AbstractPickerField.Action editAction = new AbstractPickerField.Action("edit") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                final DownloadDescriptorDialog downloadDescriptorDialog =
                        new DownloadDescriptorDialog(app, msg, false);
                // The row's GAV is captured when the dialog opens and is the key to drop after a
                // successful edit.
                String currValue = componentField.getValue();
                downloadDescriptorDialog.setGavValue(currValue);
                downloadDescriptorDialog.setCommitListener(commitContext -> {
                    String newValue = downloadDescriptorDialog.getGavValue();
                    // An unchanged GAV is accepted without downloading again.
                    if (Objects.equals(currValue, newValue)) {
                        return true;
                    }

                    if (commitContext instanceof BaseProjectsRepo.AppComponentInfo) {
                        BaseProjectsRepo.AppComponentInfo aci = (BaseProjectsRepo.AppComponentInfo) commitContext;
                        if (!validAppComponentId(aci.appComponentId, aci.version)) {
                            return false;
                        }

                        // createNewRow is false because this row is reused. The new key is added
                        // before the old one is removed, so editing "g:a:1.0" to "g:a:1.1" moves
                        // the component to the end of getValue's order, and a failed download
                        // leaves the old entry in place.
                        if (downloadDescriptor(aci.appComponentId, aci.artifactName, aci.version,
                                false, repositoryField.getRepositories())) {
                            baseProjectMap.remove(currValue);
                            componentField.setValue(newValue);
                            updateBaseProjectsField();
                            return true;
                        }
                    }
                    // Any other commit context, such as a trial add-on, is rejected on the edit
                    // path.
                    return false;
                });
                app.showWindow(downloadDescriptorDialog);
            }
        };
        editAction.setIcon(FontAwesome.ELLIPSIS_H);
        componentField.addAction(editAction);

        // BaseProjectRemoveAction receives this layout and the row field.
        AbstractPickerField.Action removeAction = new BaseProjectRemoveAction(this, "remove", componentField);
        removeAction.setIcon(FontAwesome.MINUS);
        componentField.addAction(removeAction);

        componentField.setValue(presentationGav);
        componentField.setEnabledTextField(false);

        mainContent.addComponent(componentField);
    }

    public List<ComponentBaseProject> getValue() {
        // A fresh list in map order; changing it does not change the layout.
        return new ArrayList<>(baseProjectMap.values());
    }
}
