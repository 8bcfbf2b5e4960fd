/*
 * Dialog that prepares a copy of an entity, lets the user set the copy's class and package name,
 * and then opens the copy in the entity designer. The constructor builds the copy up front: it
 * gets a unique class name, no views, copied listeners and renamed unique constraints. It then
 * prefills the two fields and attaches their validators. On commit, the field values are written
 * into the copy and its class name and target source file are checked against the project. Only a
 * copy that passes is loaded into the design page, after which this dialog closes and the page is
 * shown.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.JavaNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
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
import com.telsaria.studio.ui.ed.EntityDesignPage;

public class EntityCopyDialog extends AbstractEditor {

    private Project project;
    /**
     * Working copy built once in the constructor and updated by applyInput on each commit attempt,
     * so a failed validation keeps the user's values for the next try.
     */
    private Entity copiedEntity;

    private EntitySourceParser entityService;

    private TextField classNameField;
    private TextField packageNameField;

    public EntityCopyDialog(App app, String caption, Project project, Entity entity) {
        super(app, caption);
        this.project = project;
        // entityService must be assigned before initCopy, which uses it to copy listeners.
        this.entityService = app.getBean(EntitySourceParser.class);

        setWidth("400px");
        setHeightUndefined();
        setResizable(false);

        // initCopy must run before the bind methods, which read the copy's class and package
        // names. Those methods also use the text fields that only initContentLayout creates, so
        // that method must already have run by this point.
        initCopy(entity);

        bindClassNameField();
        bindPackageNameField();
    }

    private void initCopy(Entity entity) {
        copiedEntity = new Entity().copyFrom(entity);
        copiedEntity.setClassName(uniqueClassName(copiedEntity.getClassName()));
        copiedEntity.setViews(new ArrayList<>());
        // A snapshot of the listener list is iterated, so changes to the entity's own list during
        // the loop do not change which listeners are visited.
        List<String> entityListeners = new ArrayList<>(copiedEntity.getListeners());
        if (entityListeners.size() > 0) {
            entityListeners.forEach(listener -> entityService.copyListener(copiedEntity, listener, listener));
        }
        // Example: a constraint named "UK_CUSTOMER" on the copy becomes "UK_CUSTOMER_COPY".
        copiedEntity.getUniqueConstraints().forEach(constraint -> constraint.setName(constraint.getName() + "_COPY"));
    }

    /**
     * Tries a plain "Copy" suffix first and then numbered ones. For "Customer", when
     * "CustomerCopy" already exists, the loop tests "CustomerCopy1", then "CustomerCopy2", and so
     * on. The post-increment makes the first numbered try use 1.
     */
    private String uniqueClassName(String className) {
        String newClassName = className + "Copy";

        int copyNumber = 1;
        while (classNameExists(newClassName)) {
            newClassName = className + "Copy" + copyNumber++;
        }

        return newClassName;
    }

    /**
     * equals is called on the candidate name, so entities whose class name is null simply do not
     * match.
     */
    private boolean classNameExists(String className) {
        for(Entity e : project.getEntities()) {
            if (className.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        contentLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        contentLayout.setHeightUndefined();

        // Two columns and two rows, filled in order by addComponent: the class-name label and
        // field on row 0, the package-name label and field on row 1. Expand ratio 1 on column 1
        // gives the fields all spare width, while the labels keep their natural width.
        GridLayout gridLayout = new GridLayout(2, 2);
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.setSpacing(true);
        gridLayout.setColumnExpandRatio(1, 1);

        Label label = new Label(msg.getMessage("EntityPropertiesPanel.className"));
        label.setWidthUndefined();
        gridLayout.addComponent(label);
        classNameField = new TextField();
        classNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.addComponent(classNameField);

        label = new Label(msg.getMessage("EntityPropertiesPanel.packageName"));
        label.setWidthUndefined();
        gridLayout.addComponent(label);
        packageNameField = new TextField();
        packageNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.addComponent(packageNameField);

        contentLayout.addComponent(gridLayout);

        // The base class finishes the layout after the grid has been added.
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected void commit() {
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);

        // applyInput writes the current field text into the copy before validateCopy checks it.
        applyInput();

        // On a failed check nothing below runs: the dialog stays open, and the error that was
        // already shown gives the reason.
        if (validateCopy()) {
            EntityDesignPage designPage = app.getBean(EntityDesignPage.class);
            // Identifier attributes are left out of the list passed to refreshAttribute;
            // loadEntity still receives the whole copy, id included.
            List<EntityAttribute> attributes = copiedEntity.getAttributes()
                    .stream()
                    .filter(attribute -> !attribute.isId())
                    .collect(Collectors.toList());

            // The attributes are refreshed after loadEntity, against the entity the page has just
            // loaded.
            designPage.loadEntity(copiedEntity, true);
            attributes.forEach(designPage::refreshAttribute);

            close();

            pageNavigator.showPage(designPage);
        }
    }

    private void bindClassNameField() {
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.setValue(copiedEntity.getClassName());
        // The prefilled name is selected, so typing replaces it.
        classNameField.selectAll();

        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new JavaNameValidator());
    }

    private void bindPackageNameField() {
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.setValue(copiedEntity.getPackageName());

        packageNameField.addValidator(new PackageNameValidator());
        // The package name must also pass a RootPackageValidator built with the project's root
        // package.
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));
    }

    private void applyInput() {
        String className = classNameField.getValue();
        String packageName = packageNameField.getValue();
        // The reference is built from the package and class names; validateCopy later resolves it
        // against the copy's module to find the target file.
        String reference = ClassName.of(packageName, className).toFilePath(".java");

        copiedEntity.setClassName(className);
        copiedEntity.setPackageName(packageName);
        // Example: namespace "sales" and class "Order" give the name "sales$Order".
        copiedEntity.setName(project.getNamespace() + "$" + className);
        copiedEntity.setReference(reference);
        // The table name is derived again from the entered class name, so it follows any rename
        // made in the dialog.
        copiedEntity.setTable(EntityDesignHelper.generateTableName(className, project));
    }

    private boolean validateCopy() {
        String className = copiedEntity.getClassName();

        // Only class names are compared, so a name equal to an existing entity's fails even when
        // that entity is in another package.
        for(Entity e: project.getEntities()) {
            if (e.getClassName().equals(className)) {
                app.showError("Entity with class name " + className + " already exists");
                return false;
            }
        }

        // Second check: the source file at the copy's module-resolved reference must not exist
        // yet.
        Path file = copiedEntity.getModule().resolve(copiedEntity.getReference());
        if (Files.exists(file)) {
            app.showErrorDialog("Validation error", String.format(msg.getMessage("fileAlreadyExist"), file));
            return false;
        }

        return true;
    }
}
