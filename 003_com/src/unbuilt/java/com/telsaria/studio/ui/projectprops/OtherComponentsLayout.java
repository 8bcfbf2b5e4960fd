/*
 * Lets the user attach extra components to a project, each named by group, name and version, and
 * keeps the project's base-project option group consistent with them. Each component is stored in
 * the dependencies map under its "group:name:version" string and shown as a read-only picker row
 * in dependencyLayout. Adding one goes through openAddDialog, isAllowedProject, addBaseProject and
 * then updateSelection, while setDependencies replaces the whole list and rebuilds the rows. After
 * each change, updateSelection works out again which options are selected and locked, using only
 * the stored components.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.pm.BaseProjectException;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CustomBaseProject;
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

public class OtherComponentsLayout extends VerticalLayout  {

    private Logger logger = LoggerFactory.getLogger(OtherComponentsLayout.class);

    /**
     * Keyed by the "group:name:version" string. The LinkedHashMap keeps the order in which
     * components were added, and getDependencies returns that order. Putting a key that is already
     * present replaces its value and adds no new entry.
     */
    Map<String, CustomBaseProject> dependencies = new LinkedHashMap<>();
    final VerticalLayout dependencyLayout;

    Messages messages;
    App app;

    private Project projectModel;
    private RepositoryPickerField projectProvider;
    private OptionGroup dependencyOptions;

    public OtherComponentsLayout(Messages messages, App app, OptionGroup dependencyOptions, RepositoryPickerField projectProvider) {
        this.messages = messages;
        this.app = app;
        this.dependencyOptions = dependencyOptions;
        this.projectModel = app.getBean(Project.class);
        this.projectProvider = projectProvider;

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidth("100%");
        buttonLayout.setSpacing(true);

        Label caption = new Label(messages.getMessage("OtherComponentsLayout.caption"));
        caption.setWidthUndefined();

        buttonLayout.addComponent(caption);
        buttonLayout.setComponentAlignment(caption, Alignment.MIDDLE_RIGHT);
        buttonLayout.setExpandRatio(caption, 1);

        Button addDependencyBtn = new StudioButton();
        addDependencyBtn.setStyleName("add-dependency-btn");
        addDependencyBtn.setIcon(FontAwesome.PLUS);
        addDependencyBtn.addClickListener(new AddDependencyClickListener(this, app, "6.3.0"));

        buttonLayout.addComponent(addDependencyBtn);
        buttonLayout.setComponentAlignment(addDependencyBtn, Alignment.MIDDLE_RIGHT);
        addComponent(buttonLayout);

        dependencyLayout = new VerticalLayout();
        dependencyLayout.setSizeFull();

        addComponent(dependencyLayout);
    }

    final void openAddDialog() {
        // Only one GAV dialog can be open at a time, so a second click while it is open does
        // nothing.
        if (app.isWindowOpened(GavInputDialog.class)) {
            return;
        }
        GavInputDialog dialog = new GavInputDialog(app, messages);
        // The boolean result tells the dialog whether the entry was accepted. isAllowedProject
        // runs first, so a reserved group never reaches the repository.
        dialog.setCommitHandler((group, name, version) -> {
            if (isAllowedProject(group) && addBaseProject(group, name, version, true)) {
                updateSelection();
                return true;
            }
            return false;
        });
        app.showWindow(dialog);
    }

    /**
     * Groups listed in BaseProject.RESERVED_GROUPS are refused with a warning and a false result.
     * Every other group passes.
     */
    boolean isAllowedProject(String group) {
        if (BaseProject.RESERVED_GROUPS.contains(group)) {
            app.showWarning(messages.getMessage("ComponentBaseProjectsLayout.usedCubaDepends"));
            return false;
        }
        return true;
    }


    /**
     * Builds the project from the picker's current base projects. On BaseProjectException the
     * error is shown and logged, nothing is stored, and false is returned. With updateUi false the
     * project is stored but no row is added.
     */
    final boolean addBaseProject(String group, String name, String version, boolean updateUi) {
        String gav = group + ":" + name + ":" + version;

        BaseProjectsRepo baseProjectsRepo = app.getBean(BaseProjectsRepo.class);
        List<BaseProject> baseProjects = projectProvider.getBaseProjects();
        CustomBaseProject bp;
        try {
            bp = baseProjectsRepo.createBaseProject(baseProjects, group, name, version);
        } catch (BaseProjectException e) {
            app.showError(messages.format("OtherComponentsLayout.baseProjectNotCreated", new Object[]{gav}), e.getMessage());

            logger.error(e.getMessage(), e);
            return false;
        }

        // The presentation GAV is what setDependencies later uses as the map key and as the row
        // value.
        bp.setPresentationGav(gav);
        baseProjectsRepo.initBaseProject(bp, app.getBean(Project.class), baseProjects);

        // A component added again keeps its one row.
        if (dependencies.put(gav, bp) == null && updateUi) {
            addDependencyRow(gav);
        }
        return true;
    }

    public void updateSelection() {
        // The first pass re-enables every option except base projects marked required. This clears
        // locks left by components that may since have been removed.
        for (Object o : dependencyOptions.getItemIds()) {
            if (!(o instanceof BaseProject) || !((BaseProject) o).isRequired()) {
                dependencyOptions.setItemEnabled(o, true);
            }
        }

        // select and lock the base projects required by the added components
        for (CustomBaseProject baseProject : dependencies.values()) {
            Set<BaseProject> ds = baseProject.getDependsOn();

            if (ds.isEmpty()) {
                continue;
            }

            List<BaseProject> additional = new ArrayList<>();
            // Only options the group actually offers are selected. A dependsOn entry that is not
            // among the item ids is skipped.
            for (Object o : dependencyOptions.getItemIds()) {
                if (o instanceof BaseProject) {
                    if (ds.contains(o)) {
                        additional.add((BaseProject) o);
                    }
                }
            }
            if (additional.isEmpty()) {
                continue;
            }

            // The cast assumes a multi-select group, whose value is a collection. A copy is
            // extended and set back as a new value.
            Collection curSelected = (Collection) dependencyOptions.getValue();
            Collection selected = new ArrayList(curSelected);

            selected.addAll(additional);

            dependencyOptions.setValue(selected);

            // These options stay disabled until the next call's first pass enables them again.
            for (BaseProject bp : additional) {
                dependencyOptions.setItemEnabled(bp, false);
            }
        }
    }

    public void setDependencies(List<CustomBaseProject> dependencies) {
        // All state is replaced. Rows and map are cleared first, so calling this twice does not
        // stack old rows.
        dependencyLayout.removeAllComponents();
        this.dependencies.clear();

        for (CustomBaseProject dep : dependencies) {
            this.dependencies.put(dep.getPresentationGav(), dep);
            addDependencyRow(dep.getPresentationGav());
        }
        updateSelection();
    }

    private void addDependencyRow(@Nullable String gav) {
        PickerField field = new PickerField();
        field.setWidth("100%");
        // A null gav is displayed as an empty string.
        field.setNullRepresentation("");

        AbstractPickerField.Action editAction = new EditDependencyAction(this, "edit", field);
        editAction.setIcon(FontAwesome.ELLIPSIS_H);
        field.addAction(editAction);

        AbstractPickerField.Action removeAction = new RemoveDependencyRowAction(this, "remove", field);
        removeAction.setIcon(FontAwesome.MINUS);
        field.addAction(removeAction);

        field.setValue(gav);
        // The row cannot be typed into, so editing and removal go only through the two actions
        // added above.
        field.setEnabledTextField(false);

        dependencyLayout.addComponent(field);
    }

    public List<CustomBaseProject> getDependencies() {
        // Returns a copy in insertion order, so changing the list leaves the stored map untouched.
        return new ArrayList<>(dependencies.values());
    }
}
