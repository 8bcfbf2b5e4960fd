/*
 * Shows a small dialog that prepares a copy of an existing entity and lets the user choose the
 * copy's class and package name. The constructor clones the source into a separate Entity with a
 * free class name. The two text fields are created by initContentLayout and then filled and given
 * validators from that clone. On commit, the field values are written back into the clone, which
 * derives its name, file reference and table, and the result is checked against the project's
 * entities and the module's files. A valid copy is passed to an EntityPersister together with its
 * non-id attributes, and the navigator opens that persister.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.IdentifierValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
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

public class EntityCopyDialog extends AbstractEditor {

    private Project project;
    /**
     * Working clone that every later step edits; the source entity is only read through copyFrom.
     */
    private Entity entity;
    private EntityService entityService;

    private TextField classNameField;
    private TextField packageNameField;

    public EntityCopyDialog(App app, String title, Project p, Entity sourceEntity) {
        super(app, title);
        project = p;
        entityService = app.getBean(EntityService.class);
        setWidth("400px"); setHeightUndefined(); setResizable(false);
        // The text fields are created in initContentLayout, so the two setup calls below rely on
        // the layout already existing when the constructor reaches them. initCopy must come first
        // because those calls read the clone's names.
        initCopy(sourceEntity);
        setupClassNameField();
        setupPackageNameField();
    }

    private void initCopy(Entity sourceEntity) {
        entity = new Entity().copyFrom(sourceEntity);
        entity.setClassName(uniqueClassName(entity.getClassName()));
        // The copy starts with an empty view list, so none of the source's views carry over.
        entity.setViews(new ArrayList<>());

        // Listeners are snapshotted and registered again on the copy through entityService, with
        // each name passed as both arguments. Iterating the snapshot keeps the loop independent of
        // any change addListener makes to the entity's own list.
        List<String> listeners = new ArrayList<>(entity.getListeners());

        if (listeners.size() > 0)
            listeners.forEach(l -> entityService.addListener(entity, l, l));

        // Constraint names get a _COPY suffix, e.g. UK_ORDER becomes UK_ORDER_COPY, so they differ
        // from the source's.
        entity.getUniqueConstraints().forEach(uc -> uc.setName(uc.getName() + "_COPY"));
    }

    /**
     * Tries the name plus Copy, then Copy1, Copy2 and so on. For Order with OrderCopy taken, the
     * postfix i++ gives OrderCopy1 on the first pass and OrderCopy2 on the next.
     */
    private String uniqueClassName(String initialName) {
        String className = initialName + "Copy";

        int i = 1;
        while (classNameExists(className)) {
            className = initialName + "Copy" + i++;
        }

        return className;
    }

    /**
     * Linear scan of the project's entities for an exact, case-sensitive class name match.
     */
    private boolean classNameExists(String className) {
        for (Entity e : project.getEntities()) {
            if (className.equals(e.getClassName()))
                return true;
        }
        return false;
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        contentLayout.setSpacing(true); contentLayout.setMargin(true);
        contentLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE); contentLayout.setHeightUndefined();

        // A two-column grid filled row by row: a label and then a field for the class name, then
        // the same for the package name. Only column 1 stretches, so the labels keep their natural
        // width.
        GridLayout grid = new GridLayout(2, 2);
        grid.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        grid.setSpacing(true); grid.setColumnExpandRatio(1, 1f);
        Label l = new Label(msg.getMessage("EntityPropertiesPanel.className"));
        l.setWidthUndefined();
        grid.addComponent(l);
        classNameField = new TextField();
        classNameField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(classNameField);

        l = new Label(msg.getMessage("EntityPropertiesPanel.packageName"));
        l.setWidthUndefined();
        grid.addComponent(l);
        packageNameField = new TextField();
        packageNameField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(packageNameField);

        contentLayout.addComponent(grid);

        // Called after the grid is added, so the grid comes first in contentLayout.
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected void commit() {
        AppNavigator navigator = app.getBean(AppNavigator.class);

        // Field values must be applied before validate, which reads the class name and reference
        // that applyChanges sets on the clone.
        applyChanges();

        if (validate()) {
            EntityPersister persister = app.getBean(EntityPersister.class);

            // id attributes are not added again
            List<Attribute> attributes = entity.getAttributes().stream()
                    .filter(attr -> !attr.isId())
                    .collect(Collectors.toList());
            persister.setEntity(entity, true);
            attributes.forEach(persister::addAttribute);
            // The dialog closes and navigates only on success; a failed validation keeps it open
            // with the user's input.
            close();
            navigator.navigateTo(persister);
        }
    }

    private void setupClassNameField() {
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.setValue(entity.getClassName());
        // The suggested copy name is preselected, so typing replaces it.
        classNameField.selectAll();

        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new IdentifierValidator());
    }

    private void setupPackageNameField() {
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.setValue(entity.getPackageName());

        packageNameField.addValidator(new PackageNameValidator());
        // The package must also pass a check against the project's root package.
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));
    }

    private void applyChanges() {
        String className = (String) classNameField.getValue();
        String packageName = (String) packageNameField.getValue();
        String classRef = ClassName.of(packageName, className).toFilePath(".java");

        entity.setClassName(className);
        entity.setPackageName(packageName);
        // The name joins namespace and class with a dollar sign, e.g. namespace sales and class
        // OrderCopy give sales$OrderCopy. The reference is the .java file path that ClassName
        // derives from package and class.
        entity.setName(project.getNamespace() + "$" + className);
        entity.setReference(classRef);
        // The table name is recomputed from the new class name instead of being kept from the
        // source.
        entity.setTable(EntityHelper.getTableName(className, project));
    }

    private boolean validate() {
        String className = entity.getClassName();
        // Any existing entity with the same class name, in any package, blocks the copy.
        boolean notUniqueClassName = project.getEntities().stream().anyMatch(e -> e.getClassName().equals(className));
        if (notUniqueClassName) {
            app.showNotification("Entity with class name " + className + " already exists");
            return false;
        }

        // The reference is resolved against the copy's module, and an existing file there also
        // blocks the copy; this is reported as an error rather than a notification.
        Path reference = entity.getModule().resolvePath(entity.getReference());
        if (Files.exists(reference)) {
            app.showError("Validation error",
                    String.format(msg.getMessage("fileAlreadyExist"), reference));
            return false;
        }

        return true;
    }
}
