/*
 * Dialog that copies an existing entity model under a class name no project entity uses, then
 * opens the copy in the entity design page. The constructor clones the entity before the setup
 * methods run, because those methods fill the class and package fields from the clone. On commit,
 * the field values are written back into the clone and the derived names are recomputed. The copy
 * goes to the design page only if no project entity or existing file clashes with it.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.ReservedWordValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CopyEntityDialog extends AbstractEditWindow {

    private Project project;
    private EntityModel entity;
    private EntityPersister service;
    private TextField classNameField;
    private TextField packageNameField;

    public CopyEntityDialog(App app, String caption, Project project,  EntityModel modelEntity) {
        super(app, caption);
        this.project = project;
        this.service = app.getBean(EntityPersister.class);
        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
        // copyEntity must run before the two setup calls, since they read the clone's class and
        // package names into the text fields.
        copyEntity(modelEntity);
        setupClassNameField();
        setupPackageNameField();
    }

    private void copyEntity(EntityModel entityModel) {
        // The clone gets a class name that is free in the project and starts with an empty view
        // list, so the original's views are not carried over.
        entity = new EntityModel().copyFrom(entityModel);
        String newEntityClassName = uniqueClassName(entity.getClassName());
        entity.setClassName(newEntityClassName);
        entity.setViews(new ArrayList<>());
        // Iterates a snapshot of the listener names, so changes the persister makes to the
        // entity's own list cannot disturb the loop. Each name is passed as both the old and the
        // new value.
        List<String> listeners = new ArrayList<>(entity.getListeners());
        if (listeners.size() > 0) {
            listeners.forEach(l -> {
                service.updateListener(entity, l, l);
            });
        }
        // constraint names must not clash with those of the original entity
        entity.getUniqueConstraints().forEach(uc -> uc.setName(uc.getName() + "_COPY"));
    }

    /**
     * Appends "Copy" and then a counter starting at 1 until the name is free. For "Order" with
     * "OrderCopy" taken, the result is "OrderCopy1", or "OrderCopy2" if that is taken as well.
     */
    private String uniqueClassName(String className) {
        String ref = className + "Copy";
        int i = 1;
        while (classNameExists(ref)) {
            ref = className + "Copy" + i++;
        }
        return ref;
    }

    /**
     * Exact-match linear scan over the project's entities; an empty project yields false.
     */
    private boolean classNameExists(String className) {
        boolean exists = false;
        List<EntityModel> addedEntities = project.getEntities();
        for (EntityModel e : addedEntities) {
            if (className.equals(e.getClassName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonsLayout) {
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();

        // Components fill the two-by-two grid row by row (label, field, label, field), so each
        // label sits left of its field. Only column 1 stretches to the full width.
        GridLayout gridLayout = new GridLayout(2, 2);
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.setSpacing(true);
        gridLayout.setColumnExpandRatio(1, 1.0f);

        Label classNameLabel = new Label(msg.getMessage("EntityPropertiesPanel.className"));
        classNameLabel.setWidthUndefined();
        gridLayout.addComponent(classNameLabel);

        classNameField = new TextField();
        classNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.addComponent(classNameField);

        Label packageNameLabel = new Label(msg.getMessage("EntityPropertiesPanel.packageName"));
        packageNameLabel.setWidthUndefined();
        gridLayout.addComponent(packageNameLabel);

        packageNameField = new TextField();
        packageNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.addComponent(packageNameField);

        layout.addComponent(gridLayout);

        // Called last, so the grid is already in the layout when the base implementation runs.
        super.initContentLayout(layout, buttonsLayout);
    }

    @Override
    protected void commit() {
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);
        // Fields are applied before validation because validate reads the class name and file
        // reference from the entity, not from the text fields.
        applyFields();
        if (validate()) {
            EntityDesignPage entityDesignPage = app.getBean(EntityDesignPage.class);
            // Non-id attributes are collected before loadEntity and then added to the design page
            // one by one; id attributes are not re-added this way.
            List<Attribute> attributesPossible = entity.getAttributes().stream().filter(a -> !a.isId()).collect(Collectors.toList());
            entityDesignPage.loadEntity(entity, true);
            attributesPossible.forEach(entityDesignPage::addAttribute);
            // The dialog closes only on success; a failed validation keeps it open and shows a
            // tray notification instead.
            close();
            pageNavigator.showPage(entityDesignPage);
        }
    }

    private void setupClassNameField() {
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.setValue(entity.getClassName());
        // Preselects the generated name so the user can type over it directly.
        classNameField.selectAll();
        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new ReservedWordValidator());
    }

    private void setupPackageNameField() {
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.setValue(entity.getPackageName());
        packageNameField.addValidator(new PackageNameValidator());
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));
    }

    private void applyFields() {
        // The file reference, logical name and table name are all derived from the edited class
        // name. For example, namespace "app" and class "OrderCopy" give the name "app$OrderCopy".
        String className = classNameField.getValue();
        String packageName = (String) packageNameField.getValue();
        String fileName = ClassFileName.of(packageName, className).toFileName(".java");

        entity.setClassName(className);
        entity.setPackageName(packageName);
        entity.setName(project.getNamespace() + "$" + className);
        entity.setReference(fileName);
        entity.setTable(DbMetadataService.generateTableName(className, project));
    }

    /**
     * The class name is checked again because the user may have edited the generated name into one
     * already taken. A second check rejects the copy when the file its reference points to already
     * exists in the entity's module.
     */
    private boolean validate() {
        String className = entity.getClassName();
        if (project.getEntities().stream().anyMatch(e -> e.getClassName().equals(className))) {
            app.showTrayNotification("Entity with class name " + className + " already exists");
            return false;
        }

        Path containerFile = entity.getModule().getFilePath(entity.getReference());
        if (Files.exists(containerFile)) {
            app.showTrayNotificationWithDescription("Validation error", String.format(msg.getMessage("fileAlreadyExist"), containerFile));
            return false;
        }

        return true;
    }

}
