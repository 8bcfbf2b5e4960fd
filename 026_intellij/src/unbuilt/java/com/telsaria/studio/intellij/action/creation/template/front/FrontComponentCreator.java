/*
 * Creates a front-end component from a template in one of two ways, picked by whether the front
 * project is generated outside. In the generator path, template property values are turned into
 * export DTOs and sent as JSON to an external generator. That generator runs once tooling info
 * arrives asynchronously, and its output is then registered inside a write command and handed to
 * the consumer on the UI thread. In the template path, each component-name property's source file
 * is rendered, added to the target directory and registered as a Polymer component, all
 * synchronously inside a write command. Either path can add the new component to the shell and
 * menu, and separate helpers build entity name prefixes.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.google.common.base.CaseFormat;
import com.google.gson.Gson;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.export.ProjectExportUtils;
import com.telsaria.studio.backend.export.dto.EntityInfo;
import com.telsaria.studio.backend.export.dto.RestQueryInfo;
import com.telsaria.studio.backend.export.dto.RestServiceMethodInfo;
import com.telsaria.studio.backend.export.dto.ViewInfo;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.telsaria.studio.backend.model.template.ServiceMethodInfo;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.BowerDependency;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.FrontLoader;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.modification.PolymerMenuModifier;
import com.telsaria.studio.backend.polymer.modification.PolymerShellModifier;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.action.creation.template.TemplateCreator;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.jetbrains.annotations.NotNull;

public class FrontComponentCreator extends TemplateCreator {

    /**
     * Caption shared by every error notification and cancel exception raised during generation.
     */
    private static final String ERROR_NOTIFICATION_CAPTION = "Front component generation error";

    public static final String TEMPLATE_PROPERTY_EDIT_VIEW = "editView";
    public static final String TEMPLATE_PROPERTY_ENTITY = "entity";

    /**
     * Key under which the map of nested composition attributes is added to the generator bindings.
     */
    public static final String ANSWERS_PARAM_NESTED_ENTITY_INFO = "nestedEntityInfo";

    /**
     * Generator name that switches on the nested-entity handling in create.
     */
    public static final String GENERATOR_TEMPLATE_ENTITY_MANAGEMENT = "entity-management";

    private final CommonTemplate componentTemplate;
    private final PsiFileFactory fileFactory;
    private final TemplateEngine templateEngine;
    private final FrontGeneratorRunner frontGeneratorRunner;

    private final StudioProject studioProject;

    private final Gson gson;

    private final FrontProject frontProject;
    /**
     * Filesystem path of the output directory; it is passed to the generator and also looked up in
     * the VFS afterwards.
     */
    private final String targetDirectory;

    /**
     * When set, the first registered component is added to the shell pages and to the menu.
     */
    private final boolean addToMenu;
    /**
     * When set, the TS model is regenerated before the generator runs, but only if an entity was
     * chosen.
     */
    private final boolean updateModel;

    FrontComponentCreator(@NotNull Project project,
                          CommonTemplate componentTemplate,
                          String targetDirectory,
                          boolean addToMenu,
                          boolean updateModel) {
        super(project, componentTemplate);
        this.componentTemplate = componentTemplate;
        this.targetDirectory = targetDirectory;
        this.addToMenu = addToMenu;
        this.updateModel = updateModel;

        fileFactory = PsiFileFactory.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        frontGeneratorRunner = FrontGeneratorRunner.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        gson = ProjectExportUtils.createGson(project);
        // This field is read by addToMenu and getComponentByName, while create fetches the front
        // project again from studioProject.
        frontProject = StudioProject.getInstance(project).getFrontProject();
    }

    /**
     * In the generator path the consumer is called later, on the UI thread, and never if the
     * generator info is missing or any step fails. In the template path it is called synchronously
     * with the created files.
     */
    public void create(Consumer<List<PsiFileSystemItem>> consumer) {
        FrontProject frontProject = studioProject.getFrontProject();
        if (frontProject.isGeneratedOutside()) {
            String relativeToSrcFrontDirectory = FrontDesignHelper.getRelativeToSrcFrontDirectory(targetDirectory, project);
            // The generator is matched by template name; with no match the user is notified and
            // the method returns without calling the consumer.
            GeneratorInfo generatorInfo = StreamEx.of(frontProject.getGeneratorsInfo().getGenerators())
                    .findFirst(gen -> template.getName().equals(gen.getName())).orElse(null);
            if (generatorInfo == null) {
                CubaNotificationsManager.showNotification(ERROR_NOTIFICATION_CAPTION, "Generator info not found", NotificationType.ERROR);
                return;
            }
            // Each property code maps to the value converted by extractTemplatePropertyValue, and
            // entries whose value is null are left out.
            Map<String, Object> bindings = StreamEx.of(template.getProperties())
                    .mapToEntry(TemplateProperty::getCode, this::extractTemplatePropertyValue).nonNullValues().toMap();

            TemplateProperty entityProp = template.getPropertyOrNull(TEMPLATE_PROPERTY_ENTITY);
            Entity entity = entityProp == null ? null : entityProp.getValue();
            if (template.getName().equals(GENERATOR_TEMPLATE_ENTITY_MANAGEMENT)) {
                TemplateProperty editViewTemplateProperty = template.getProperty(TEMPLATE_PROPERTY_EDIT_VIEW);
                View editView = editViewTemplateProperty.getValue();

                // composition attributes present in the edit view are passed to the generator as nested entities
                Map<String, String> embeddedEntityLevels = new HashMap<>();
                // For example, a composition attribute "lines" with cardinality many that appears
                // in the edit view yields {"lines": "_base"}. A single-valued composition
                // attribute counts only on the owner side, and the map is added only when it is
                // not empty.
                if (entity != null && editView != null) {
                    entity.getAllAttributes()
                            .stream()
                            .filter(entityAttribute -> editView.getProperty(entityAttribute.getName()) != null
                                    && entityAttribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION
                                    && (entityAttribute.isCardinalityMany() || entityAttribute.isOwner())
                            )
                            .forEach(entityAttribute -> embeddedEntityLevels.put(entityAttribute.getName(), "_base"));
                    if (embeddedEntityLevels.size() > 0) {
                        bindings.put(ANSWERS_PARAM_NESTED_ENTITY_INFO, embeddedEntityLevels);
                    }
                }
            }

            // Everything below runs after the tooling-info future completes: the optional model
            // update first, then generation, then registration, then the consumer.
            GradleNodeRunner.getInstance(project).getToolingInfo()
                    .thenAccept(toolingInfo -> {
                        if (isUpdateModelRequired(entity)) {
                            frontGeneratorRunner.updateTSModel(toolingInfo);
                        }
                        frontGeneratorRunner.createComponent(
                                frontProject.getClientType(),
                                generatorInfo,
                                toolingInfo,
                                Paths.get(this.targetDirectory),
                                gson.toJson(bindings),
                                FrontDesignHelper.getRelDirShift(relativeToSrcFrontDirectory)
                        );

                        // Registering the generated component changes project PSI, so it runs as a
                        // write command whose return value becomes the consumer's list.
                        List<PsiFileSystemItem> psiFileSystemItems = WriteCommandAction.writeCommandAction(project)
                                .withName("Building front component")
                                .compute(() -> bindGeneratedComponent(relativeToSrcFrontDirectory));

                        // The consumer is deferred to the UI thread through invokeLater, because
                        // this code runs in the future's completion callback.
                        ApplicationManager.getApplication().invokeLater(() -> consumer.accept(psiFileSystemItems));

                    })
                    .exceptionally(throwable -> {
                        // Failures from the tooling lookup, generator, registration or a cancel
                        // exception are posted as an ExceptionEvent. Returning null completes the
                        // chain, and the consumer is not called.
                        new ExceptionEvent(this, throwable, true, false).post(project);
                        return null;
                    });
        } else {
            // The template path renders and registers files inside a single write command.
            List<PsiFileSystemItem> result = StudioUtils.runWriteCommandAction(project,
                    "Create front component",
                    () -> generateUsingStudioTemplate());
            consumer.accept(result);
        }
    }

    private boolean isUpdateModelRequired(Entity entity) {
        return updateModel && entity != null;
    }

    /**
     * refreshAndFindFileByPath makes the VFS see files the external generator wrote to disk. For
     * non-Polymer projects the result is just the target directory, or an empty list if it cannot
     * be found. For Polymer projects the component file is located, registered and optionally
     * added to the menu.
     */
    private List<PsiFileSystemItem> bindGeneratedComponent(String relativeToSrcFrontDirectory) {
        if (!studioProject.getFrontProject().isPolymerBased()) {
            VirtualFile targetDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(targetDirectory);
            if (targetDir != null) {
                PsiDirectory directory = PsiManager.getInstance(project).findDirectory(targetDir);
                if (directory != null) {
                    return Collections.singletonList(directory);
                }
            }
            return Collections.emptyList();
        }
        FrontLoader frontLoader = FrontLoader.getInstance(project);
        // A missing component-name property raises a cancel exception with a notification; in
        // create it ends up in the exceptionally handler.
        TemplateProperty nameProperty = StreamEx.of(template.getProperties())
                .findFirst(prop -> prop.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .orElseThrow(() -> cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION,
                        "Component name not specified"));
        String componentPath = FrontDesignHelper.getComponentPath(project, relativeToSrcFrontDirectory, nameProperty.getValue());
        VirtualFile componentVFile =
                LocalFileSystem.getInstance().refreshAndFindFileByPath(componentPath);
        if (componentVFile == null) {
            return Collections.emptyList();
        }
        PolymerComponent addedComponent = frontLoader.addComponent(componentVFile);
        if (addedComponent == null) {
            return Collections.emptyList();
        }
        if (addToMenu) {
            // The caption is the component name with hyphens turned into spaces: "app-order-list"
            // becomes "app order list", which addToMenu capitalizes to "App Order List".
            addToMenu(addedComponent, addedComponent.getName().replace("-", " "));
        }
        return Collections.singletonList(PsiUtil.getPsiFile(project, componentVFile));
    }

    private List<PsiFileSystemItem> generateUsingStudioTemplate() {
        FrontLoader frontLoader = FrontLoader.getInstance(project);
        // prepareProperty receives the shared bindings map and may add to or change it for each
        // property before any file is rendered.
        Map<String, Object> bindings = createBindings();

        for(TemplateProperty property : template.getProperties()) {
            TemplateUtils.prepareProperty(project, bindings, template, property);
        }

        List<PsiFileSystemItem> files = new ArrayList<>();

        // Each component-name property must have a source file item whose template file name is
        // exactly "${code}". For example, code "componentName" matches the item named
        // "${componentName}".
        List<TemplateProperty> nameProperties = componentTemplate.getProperties().stream()
                .filter(prop -> prop.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .collect(Collectors.toList());

        // Without any component-name property nothing could be rendered, so generation is
        // cancelled with a notification.
        if (nameProperties.isEmpty()) {
            throw cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION,
                    "Missing component name fields - nothing to create");
        }

        PolymerComponent addedComponent = null;
        for (TemplateProperty nameProperty : nameProperties) {
            String code = nameProperty.getCode();
            CommonTemplate.SourceFileItem fileItem = componentTemplate.getSourceFileItems().stream()
                    .filter(item -> item.getTemplateFileName().equals("${" + code + "}"))
                    .findFirst()
                    .orElseThrow(() ->  cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION,
                            String.format("Source not found for component name field with given code: %s", code)));
            PsiFile psiFile = create(fileItem, targetDirectory, bindings);
            files.add(psiFile);
            final PolymerComponent component = frontLoader.addComponent(psiFile.getVirtualFile());
            // Only the first non-null component that FrontLoader registers is added to the menu;
            // the files list still holds every created file.
            if (addedComponent == null) {
                addedComponent = component;
            }
        }
        if (addToMenu && addedComponent != null) {
            addToMenu(addedComponent, addedComponent.getName().replace("-", " "));
        }
        return files;
    }

    @NotNull
    private PsiFile create(CommonTemplate.SourceFileItem sourceFileItem, String directoryPath, Map<String, Object> bindings) {
        final String name = templateEngine.processString(sourceFileItem.getTemplateFileName(), bindings) + ".html";
        FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(name);
        String processedSourceCode = sourceFileItem.getSourceCode();
        if (containsCodeInset(processedSourceCode)) {
            processedSourceCode = templateEngine.processString(processedSourceCode, bindings);
        }
        final PsiFile rawFile = fileFactory.createFileFromText(name, fileType, processedSourceCode);
        VirtualFile directoryFile =
                VfsUtil.findFile(Paths.get(directoryPath), true);
        return (PsiFile) Objects.requireNonNull(PsiManager.getInstance(project).findDirectory(Objects.requireNonNull(directoryFile))).add(rawFile);
    }

    /**
     * This requires a descriptor with a non-empty shell. The shell component's name is the shell
     * file name without its extension, so "src/app-shell.html" gives "app-shell". The menu
     * component is named with the namespace prefix plus "menu", for example "app-menu". If either
     * component is missing, only a warning is shown.
     */
    private void addToMenu(PolymerComponent component, String caption) {
        if (frontProject.getDescriptor() == null) {
            return;
        }

        FrontLoader frontLoader = FrontLoader.getInstance(project);

        String shell = frontProject.getDescriptor().getShell();
        if (StringUtils.isEmpty(shell)) {
            return;
        }

        String shellName = FilenameUtils.removeExtension(new File(shell).getName());
        PolymerComponent shellComponent = getComponentByName(shellName);
        PolymerComponent menuComponent = getComponentByName(getComponentPrefix() + "menu");
        if (shellComponent == null || menuComponent == null) {
            CubaNotificationsManager.showNotification(null, "Unable to add component to menu", NotificationType.WARNING);
            return;
        }

        PolymerMenuModifier menuModifier = new PolymerMenuModifier(menuComponent);
        menuModifier.addItem(component.getName(), WordUtils.capitalize(caption));

        // The menu component is reloaded after the modifier edits it; the shell is reloaded the
        // same way at the end.
        frontLoader.reloadComponent(menuComponent);

        // The major number of the lowest version allowed by the iron-lazy-pages bower dependency
        // is passed to addPage. It stays null when the dependency is absent or no minimum version
        // is found.
        String ironLazyPagesVersionStr = frontProject.getBowerDescriptor().getDependencies().get("iron-lazy-pages");
        Integer ironLazyPagesMajorVersion = null;
        if (StringUtils.isNotEmpty(ironLazyPagesVersionStr)) {
            BowerDependency dependency = new BowerDependency(ironLazyPagesVersionStr);
            BowerDependency.Version version = dependency.getMinSpecifiedVersion();
            if (version != null) {
                ironLazyPagesMajorVersion = version.getMajorNumber();
            }
        }

        PolymerShellModifier shellModifier = new PolymerShellModifier(shellComponent);
        // The shell receives an import of the component reference first and then a page entry
        // keyed by the component name.
        shellModifier
                .addImport(component.getReference())
                .addPage(component.getName(), ironLazyPagesMajorVersion);

        frontLoader.reloadComponent(shellComponent);
    }

    /**
     * View, entity, REST query and service method values become export DTOs so the generator's
     * JSON holds their serialized form. Other values pass through unchanged, and a null value
     * stays null so create drops it from the bindings.
     */
    private Object extractTemplatePropertyValue(TemplateProperty prop) {
        if (prop.getValue() == null) {
            return null;
        }
        switch (prop.getPropertyType()) {
            case VIEW_COMPONENT:
            case VIEW: {
                View view = prop.getValue();
                return new ViewInfo(view);
            }
            case ENTITY: {
                Entity entity = prop.getValue();
                return new EntityInfo(entity);
            }
            case REST_QUERY: {
                RestQuery query = prop.getValue();
                return new RestQueryInfo(query);
            }
            case REST_SERVICE_METHOD: {
                ServiceMethodInfo methodInfo = prop.getValue();
                return new RestServiceMethodInfo(methodInfo);
            }
            default: {
                return prop.getValue();
            }
        }
    }

    /**
     * Unlike the generator path, raw property values are bound here and nulls are kept. Properties
     * are put last, so a property coded "api" or "relDirShift" replaces the built-in entry.
     */
    private Map<String, Object> createBindings() {
        Map<String, Object> bindings = new HashMap<>();

        String relativeToSrcFrontDirectory = FrontDesignHelper.getRelativeToSrcFrontDirectory(targetDirectory, project);

        bindings.put("api", TemplateApi.getInstance(project));
        bindings.put("relDirShift", FrontDesignHelper.getRelDirShift(relativeToSrcFrontDirectory));

        for (TemplateProperty prop : componentTemplate.getProperties()) {
            bindings.put(prop.getCode(), prop.getValue());
        }
        return bindings;
    }

    @Nullable
    private PolymerComponent getComponentByName(String name) {
        return frontProject.getComponents().stream()
                .filter(c -> c.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Namespace plus a hyphen, for example "app-" for namespace "app".
     */
    private String getComponentPrefix() {
        StudioProject studioProject = StudioProject.getInstance(project);
        return studioProject.getNamespace() + "-";
    }

    /**
     * Returns an empty string when the entity or its name is null. Polymer projects get the
     * hyphenated form with the namespace; other projects get the camel-case form.
     */
    public String getEntityPrefix(Entity entity) {
        if (entity != null && entity.getName() != null) {
            if (frontProject.isPolymerBased()) {
                return getHyphenSeparatedEntityPrefix(entity, true);
            } else {
                return getCamelCaseEntityPrefix(entity);
            }
        } else {
            return "";
        }
    }

    /**
     * The part of the entity name before "$" is the entity's own prefix, and a name without "$" is
     * used whole. With namespace "app", entity "sales$Order" and class "OrderLine", the result is
     * "app-sales-order-line". For "app$Order" the duplicate prefix is skipped, giving
     * "app-order-line", and without the namespace flag the result is just "order-line".
     */
    public String getHyphenSeparatedEntityPrefix(Entity entity, boolean needAddNamespace) {
        String prefix = entity.getName().split("\\$")[0];
        String entityPrefix = "";
        if (needAddNamespace) {
            entityPrefix = studioProject.getNamespace() + "-";
            if (!studioProject.getNamespace().equals(prefix)) {
                entityPrefix += prefix + "-";
            }
        }

        entityPrefix += CaseFormat.UPPER_CAMEL
                .to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
        return entityPrefix;
    }

    /**
     * With namespace "app", "sales$Order" with class "Order" gives "SalesOrder", while "app$Order"
     * gives "Order".
     */
    private String getCamelCaseEntityPrefix(Entity entity) {
        String prefix = entity.getName().split("\\$")[0];
        StringBuilder entityPrefix = new StringBuilder();
        if (!studioProject.getNamespace().equals(prefix)) {
            entityPrefix.append(StringUtils.capitalize(prefix));
        }
        entityPrefix.append(entity.getClassName());
        return entityPrefix.toString();
    }

}
