/*
 * Dialog that duplicates an existing entity and opens the copy in the entity design page. The
 * constructor builds the copy up front with a fresh class name, no views, no listeners and renamed
 * unique constraints. It then seeds the class name and package fields from that copy. On commit
 * the field values are written back into the copy, which is checked against existing class names
 * and source files. It is then handed to the design page with one change event per non-id
 * attribute.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.validator.AnnotationNameReservedValidator;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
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

public class CopiedEntityWindow extends AbstractEditor {
    private Project project;
    private Entity copiedEntity;
    private EntitySourceParser entitySourceParser;
    private TextField classNameField;
    private TextField packageField;

    public CopiedEntityWindow(App app, String caption, Project project, Entity sourceEntity) {
        super(app, caption);
        this.project = project;
        this.entitySourceParser = app.getBean(EntitySourceParser.class);

        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
        // copyEntity must run before the two field initializers, which read the copy's class and
        // package names. Those initializers also dereference classNameField and packageField,
        // which are assigned only in initContentLayout.
        copyEntity(sourceEntity);
        initClassNameField();
        initPackageField();
    }

    private void copyEntity(Entity sourceEntity) {
        copiedEntity = new Entity().copyFrom(sourceEntity);
        copiedEntity.setClassName(generateClassName(copiedEntity.getClassName()));
        copiedEntity.setViews(new ArrayList<>());
        // Walks a separate list, so the loop never iterates the copy's own listener list while
        // removeListener is applied to that copy.
        List<String> listeners = new ArrayList<>(copiedEntity.getListeners());
        if (listeners.size() > 0) {
            listeners.forEach(l -> entitySourceParser.removeListener(copiedEntity, l, l));
        }
        // Suffixing keeps constraint names apart from the source entity's, so UQ_ORDER_CODE
        // becomes UQ_ORDER_CODE_COPY.
        copiedEntity.getUniqueConstraints().forEach(uc -> uc.setName(uc.getName() + "_COPY"));
    }

    /**
     * Tries the Copy suffix first, then numbered variants from 1; for Order with OrderCopy and
     * OrderCopy1 taken, the result is OrderCopy2.
     */
    private String generateClassName(String sourceName) {
        String className = sourceName + "Copy";
        int i = 1;
        while (nameIsUsed(className)) {
            className = sourceName + "Copy" + i++;
        }
        return className;
    }

    /**
     * Case-sensitive comparison against the class names of all project entities.
     */
    private boolean nameIsUsed(String className) {
        for (Entity e : project.getEntities()) {
            if (className.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        contentLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        contentLayout.setHeightUndefined();

        // Filled row by row, with labels in column 0 and text fields in column 1, which takes all
        // spare width.
        GridLayout grid = new GridLayout(2, 2);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setSpacing(true);
        grid.setColumnExpandRatio(1, 1);

        Label classNameLab = new Label(msg.get("EntityPropertiesPanel.className"));
        classNameLab.setWidthUndefined();
        grid.addComponent(classNameLab);

        classNameField = new TextField();
        classNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(classNameField);

        Label packageLab = new Label(msg.get("EntityPropertiesPanel.packageName"));
        packageLab.setWidthUndefined();
        grid.addComponent(packageLab);

        packageField = new TextField();
        packageField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(packageField);

        contentLayout.addComponent(grid);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void commit() {
        PageContainer pageContainer = app.getBean(PageContainer.class);
        // Field values go into the entity before validation, so the checks see the names the user
        // edited.
        updateCopiedEntity();
        if (validateEntity()) {
            EntityDesignPage page = app.getBean(EntityDesignPage.class);
            // Non-id attributes are collected before the copy is handed to the page, then each is
            // registered as a new attribute change.
            List<EntityAttribute> newAttrs = copiedEntity.getAttributes()
                    .stream()
                    .filter(attribute -> !attribute.isId())
                    .collect(Collectors.toList());
            page.setEntity(copiedEntity, true);
            newAttrs.forEach(page::addNewAttrChangeEvent);
            close();
            pageContainer.openPage(page);
        }
    }

    private void initClassNameField() {
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.setValue(copiedEntity.getClassName());
        classNameField.selectAll();

        classNameField.addValidator(new JavaClassNameValidator());
        classNameField.addValidator(new AnnotationNameReservedValidator());
    }

    private void initPackageField() {
        packageField.setRequired(true);
        packageField.setRequiredError("Field Package name is required\n");
        packageField.setValue(copiedEntity.getPackageName());

        packageField.addValidator(new JavaPackageNameValidator());
        packageField.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
    }

    private void updateCopiedEntity() {
        String className = classNameField.getValue();
        String packageName = packageField.getValue();
        String reference = ClassName.from(packageName, className).getReference(".java");

        copiedEntity.setClassName(className);
        copiedEntity.setPackageName(packageName);
        // Joins the namespace and class name with '$', so namespace shop and class OrderCopy give
        // shop$OrderCopy.
        copiedEntity.setName(project.getNamespace() + "$" + className);
        copiedEntity.setReference(reference);
        // The table name derives from the edited class name, so renaming the class in the dialog
        // also changes the table.
        copiedEntity.setTable(EntityDesignHelper.generateTableName(className, project));
    }

    /**
     * Rejects a class name equal to any existing entity's, then a source file already present at
     * the copy's reference path. Each failure shows a notification and returns false.
     */
    private boolean validateEntity() {
        String className = copiedEntity.getClassName();
        for (Entity anEntity : project.getEntities()) {
            if (anEntity.getClassName().equals(className)) {
                app.showWrapNotification("Entity with class name " + className + " already exists");
                return false;
            }
        }
        Path entityPath = copiedEntity.getModule().getReferencePath(copiedEntity.getReference());
        if (Files.exists(entityPath)) {
            app.showWrapNotification("Validation error",
                    String.format(msg.get("fileAlreadyExist"), entityPath));
            return false;
        }
        return true;
    }
}
