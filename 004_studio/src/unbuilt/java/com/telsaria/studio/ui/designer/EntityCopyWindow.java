/*
 * Dialog that duplicates an existing entity under a new class and package name. The constructor
 * builds a copy with a free class name, no views, copied listeners and renamed unique constraints,
 * then fills the two text fields with its names. On commit the typed names are written into the
 * copy, which then gets its derived name, reference and table. Duplicates are checked against the
 * project and the file system. Only after both checks pass are the entity and its non-id
 * attributes saved, the dialog closed and the new entity's page shown.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.IdentifierValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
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

public class EntityCopyWindow extends AbstractDialog {

    /**
     * Project that supplies the entities used for name clashes, the namespace, the root package
     * and the table naming.
     */
    private Project model;
    private Entity entity;
    private EntityService service;
    /**
     * Both fields are created in initContentLayout; setupClassNameField and setupPackageNameField
     * then give them initial values and validators.
     */
    private TextField classNameField;
    private TextField packageNameField;

    /**
     * Order matters: the service must be fetched before initEntityCopy uses it to copy listeners,
     * and the copy must exist before the field setup reads its names. The fields themselves must
     * already have been created by initContentLayout before setupClassNameField runs.
     */
    public EntityCopyWindow(App app, String caption, Project model, Entity entity) {
        super(app, caption);
        this.model = model;
        service = app.getBean(EntityService.class);
        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
        initEntityCopy(entity);
        setupClassNameField();
        setupPackageNameField();
    }

    private void initEntityCopy(Entity entity) {
        // Builds a new entity from the source, then replaces its class name, views and constraint
        // names so that it does not collide with the original.
        this.entity = new Entity().copyFrom(entity);
        this.entity.setClassName(uniqueClassName(this.entity.getClassName()));
        this.entity.setViews(new ArrayList<>());
        // Iterates over a snapshot of the listener names, so changes made to the entity's own list
        // while copying cannot disturb the loop; each listener is copied under its existing name.
        List<String> copyListeners = new ArrayList<>(this.entity.getListeners());
        if (copyListeners.size() > 0) {
            copyListeners.forEach(name -> service.copyListener(this.entity, name, name));
        }
        // Each unique constraint gets a _COPY suffix, for example UK_NAME becomes UK_NAME_COPY.
        this.entity.getUniqueConstraints().forEach(constraint ->
                constraint.setName(constraint.getName() + "_COPY"));
    }

    /**
     * Tries className plus Copy, then Copy1, Copy2 and so on until the name is free. For Order,
     * with OrderCopy and OrderCopy1 taken, the loop tests OrderCopy, then OrderCopy1, and returns
     * OrderCopy2.
     */
    private String uniqueClassName(String className) {
        String newClassName = className + "Copy";
        int suffix = 1;
        while (isClassNameTaken(newClassName)) {
            newClassName = className + "Copy" + suffix++;
        }
        return newClassName;
    }

    /**
     * Compares simple class names only, so a name used in any package counts as taken.
     */
    private boolean isClassNameTaken(String className) {
        List<Entity> entities = model.getEntities();
        for (Entity entity : entities) {
            if (className.equals(entity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonsLayout) {
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setHeightUndefined();
        // Two columns and two rows, filled left to right: labels sit in column 0 at their natural
        // width, and fields sit in column 1, which takes all the remaining width through its
        // expand ratio.
        GridLayout grid = new GridLayout(2, 2);
        grid.setWidth(100, Unit.PERCENTAGE);
        grid.setSpacing(true);
        grid.setColumnExpandRatio(1, 1);
        Label classNameLabel = new Label(msg.getMessage("EntityPropertiesPanel.className"));
        classNameLabel.setWidthUndefined();
        grid.addComponent(classNameLabel);
        classNameField = new TextField();
        classNameField.setWidth(100, Unit.PERCENTAGE);
        grid.addComponent(classNameField);
        Label packageNameLabel = new Label(msg.getMessage("EntityPropertiesPanel.packageName"));
        packageNameLabel.setWidthUndefined();
        grid.addComponent(packageNameLabel);
        packageNameField = new TextField();
        packageNameField.setWidth(100, Unit.PERCENTAGE);
        grid.addComponent(packageNameField);
        layout.addComponent(grid);
        super.initContentLayout(layout, buttonsLayout);
    }

    @Override
    protected void commit() {
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);
        applyFields();
        if (validateEntity()) {
            EntityModelService entityModelService = app.getBean(EntityModelService.class);
            // Non-id attributes are collected first; the entity is saved, and then each collected
            // attribute is saved separately.
            List<Attribute> attributes = entity.getAttributes().stream()
                    .filter(attribute -> !attribute.isId())
                    .collect(Collectors.toList());
            entityModelService.saveEntity(entity, true);
            attributes.forEach(entityModelService::saveAttribute);
            close();
            pageNavigator.showPage(entity);
        }
    }

    private void setupClassNameField() {
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.setValue(entity.getClassName());
        classNameField.selectAll();
        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new IdentifierValidator());
    }

    private void setupPackageNameField() {
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.setValue(entity.getPackageName());
        packageNameField.addValidator(new PackageNameValidator());
        packageNameField.addValidator(new RootPackageValidator(model.getRootPackage()));
    }

    /**
     * Derives the dependent values from the two typed names. For package com.acme and class
     * OrderCopy, the name becomes namespace$OrderCopy, the reference is built by QualifiedName
     * with a .java extension, and EntityUtils chooses the table name.
     */
    private void applyFields() {
        String className = classNameField.getValue();
        String packageName = packageNameField.getValue();
        String reference = QualifiedName.of(packageName, className).withExtension(".java");
        entity.setClassName(className);
        entity.setPackageName(packageName);
        entity.setName(model.getNamespace() + "$" + className);
        entity.setReference(reference);
        entity.setTable(EntityUtils.toTableName(className, model));
    }

    /**
     * Fails when another entity already has the same package and class name (the copy itself is
     * excluded by equals). It also fails when the reference resolved against the entity's module
     * already names an existing file. Each failure shows its own tray message.
     */
    private boolean validateEntity() {
        String className = entity.getClassName();
        String packageName = entity.getPackageName();
        List<Entity> entities = model.getEntities();
        for (Entity e : entities) {
            if (e.getClassName().equals(className) && e.getPackageName().equals(packageName) && !e.equals(entity)) {
                app.showTrayMessage("Entity " + packageName + "." + className + " already exists");
                return false;
            }
        }
        Path file = entity.getModule().resolve(entity.getReference());
        if (Files.exists(file)) {
            app.showTrayMessageWithDescription("Validation error", String.format(msg.getMessage("fileAlreadyExist"), file));
            return false;
        }
        return true;
    }
}
