/*
 * Creates front-end component files in a target directory from a template, in one of two ways.
 * When the front project is generated outside, the template's properties become JSON and an
 * external generator runs asynchronously once tooling info is ready; a write command then finds
 * the produced file and registers it. Otherwise each component-name property's source is rendered
 * inside a write command and each resulting file is registered. If addToMenu is set, the first
 * registered component is added to the menu and to the shell's imports and pages. The callback
 * receives the created PSI files.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.google.common.base.CaseFormat;
import com.google.gson.Gson;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.export.ProjectExportUtils;
import com.telsaria.studio.backend.export.dto.RestServiceMethodInfo;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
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
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.intellij.action.creation.template.TemplateCreator;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
     * Caption for the error notifications raised when generation cannot go on.
     */
    private static final String ERROR_NOTIFICATION_CAPTION = "Front component generation error";

    private final CommonTemplate componentTemplate;
    private final PsiFileFactory fileFactory;
    private final TemplateEngine templateEngine;
    private final FrontGeneratorRunner frontGeneratorRunner;
    private final StudioProject studioProject;
    private final Gson gson;
    /**
     * Captured once at construction, while create reads the front project again through
     * studioProject.
     */
    private final FrontProject frontProject;
    private final PsiDirectory targetDirectory;
    private final boolean addToMenu;

    /**
     * The template handed to the superclass is also kept here as componentTemplate, and both are
     * read in the methods below.
     */
    FrontComponentCreator(@NotNull Project project, CommonTemplate componentTemplate,
                          PsiDirectory targetDirectory, boolean addToMenu) {
        super(project, componentTemplate);
        this.componentTemplate = componentTemplate;
        this.targetDirectory = targetDirectory;
        this.addToMenu = addToMenu;
        this.fileFactory = PsiFileFactory.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        this.frontGeneratorRunner = FrontGeneratorRunner.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.gson = ProjectExportUtils.createGson(project);
        this.frontProject = StudioProject.getInstance(project).getFrontProject();
    }

    /**
     * In the generator path the callback runs later on the UI thread, and not at all if the
     * generator is missing or an exception occurs. In the template path it runs on the calling
     * thread once the write command returns.
     */
    public void create(Consumer<List<PsiFile>> callback) {
        FrontProject frontProject = studioProject.getFrontProject();
        if (frontProject.isGeneratedOutside()) {
            // The component is produced by an external generator, then bound to the project
            String relativeToSrcFrontDirectory = FrontDesignHelper.getRelativeToSrcFrontDirectory(targetDirectory.getVirtualFile().getPath(), project);

            // The generator is matched by exact equality with the template name, and the first
            // match wins.
            GeneratorInfo generatorInfo = StreamEx.of(frontProject.getGeneratorsInfo().getGenerators())
                    .findFirst(generator -> template.getName().equals(generator.getName()))
                    .orElse(null);

            // Without a generator only a notification is shown and nothing is created.
            if (generatorInfo == null) {
                CubaNotificationsManager.showNotification(ERROR_NOTIFICATION_CAPTION, "Generator info not found", NotificationType.ERROR);
                return;
            }

            // Keys are property codes; properties whose extracted value is null are left out of
            // the JSON, and StreamEx's toMap fails if two properties share a code.
            Map<String, Object> props = StreamEx.of(template.getProperties())
                    .mapToEntry(TemplateProperty::getCode, this::extractTemplatePropertyValue)
                    .nonNullValues()
                    .toMap();

            // getToolingInfo yields a future, so generation and binding happen in its continuation
            // rather than before create returns.
            GradleNodeRunner.getInstance(project).getToolingInfo()
                    .thenAccept(toolingInfo -> {
                        // The generator writes into the target directory on disk, getting the
                        // props as a JSON string and a relative directory shift derived from the
                        // path below the front source directory.
                        frontGeneratorRunner.createComponent(frontProject.getClientType(), generatorInfo, toolingInfo, Paths.get(targetDirectory.getVirtualFile().getPath()),
                                gson.toJson(props), FrontDesignHelper.getRelDirShift(relativeToSrcFrontDirectory));

                        // Binding changes the project model and files, so it is wrapped in a write
                        // command named for the undo history.
                        List<PsiFile> psiFiles = WriteCommandAction.writeCommandAction(project)
                                .withName("Building front component")
                                .compute(() -> bindGeneratedComponent(relativeToSrcFrontDirectory));

                        // The continuation may run off the UI thread, so the callback is posted
                        // back with invokeLater.
                        ApplicationManager.getApplication().invokeLater(() -> callback.accept(psiFiles));
                    }).exceptionally(ex -> {
                        // Any failure in generation or binding is turned into an ExceptionEvent
                        // posted to the project, and the callback is skipped.
                        new ExceptionEvent(this, ex, true, false)
                                .post(project);
                        return null;
                    });
        } else {
            // The template path runs synchronously inside a single write command.
            List<PsiFile> psiFiles = StudioUtils.runWriteCommandAction(
                    project,
                    "Create front component",
                    this::generateUsingStudioTemplate
            );
            callback.accept(psiFiles);
        }
    }

    /**
     * Returns an empty list, with no error, when the front project is not Polymer-based, when the
     * expected file is absent, or when the loader returns no component for it.
     */
    private List<PsiFile> bindGeneratedComponent(String relativeDirectory) {
        if (!studioProject.getFrontProject().isPolymerBased()) {
            return Collections.emptyList();
        }

        FrontLoader frontLoader = FrontLoader.getInstance(project);
        // Only the first component-name property is used; if there is none, the exception built by
        // cancelExceptionWithNotification is thrown.
        TemplateProperty componentNameProperty = StreamEx.of(template.getProperties())
                .findFirst(prop -> prop.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .orElseThrow(() -> cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION, "Component name not specified"));

        // The cast assumes the component-name property holds a String.
        String componentName = (String) componentNameProperty.getValue();
        String componentFilePath = FrontDesignHelper.getComponentPath(project, relativeDirectory, componentName);

        // The file was just written by the external generator, so the virtual file system is
        // refreshed before lookup; a plain find could miss it and return null.
        VirtualFile componentFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(componentFilePath);

        if (componentFile == null) {
            return Collections.emptyList();
        }

        PolymerComponent polymerComponent = frontLoader.addComponent(componentFile);
        if (polymerComponent == null) {
            return Collections.emptyList();
        }

        if (addToMenu) {
            // The menu caption comes from the component name, e.g. "app-user-list" becomes "app
            // user list", then "App User List" once addToMenu capitalizes each word.
            addToMenu(polymerComponent, polymerComponent.getName().replace("-", " "));
        }

        return Collections.singletonList(PsiUtil.getPsiFile(project, componentFile));
    }

    private List<PsiFile> generateUsingStudioTemplate() {
        FrontLoader frontLoader = FrontLoader.getInstance(project);
        Map<String, Object> bindings = createBindings();

        // Each property is passed to prepareProperty along with the bindings before any source is
        // rendered, so the renders below see whatever it puts there.
        for (TemplateProperty property : template.getProperties()) {
            TemplateUtils.prepareProperty(project, bindings, template, property);
        }

        List<PsiFile> files = new ArrayList<>();

        // Every component-name property yields one file, in the order the template lists them.
        List<TemplateProperty> componentNameProperties = componentTemplate.getProperties().stream()
                .filter(tp -> tp.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .collect(Collectors.toList());

        if (componentNameProperties.isEmpty())
            throw cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION, "Missing component name fields - nothing to create");

        PolymerComponent rootPolymerComponent = null;

        // A name property with code "componentName" must have a source item whose template file
        // name is exactly "${componentName}", otherwise generation is cancelled.
        for (TemplateProperty componentNameField : componentNameProperties) {
            String componentNameFieldCode = componentNameField.getCode();

            CommonTemplate.SourceFileItem componentSourceItem = componentTemplate.getSourceFileItems().stream()
                    .filter(sf -> sf.getTemplateFileName().equals("${" + componentNameFieldCode + "}"))
                    .findFirst()
                    .orElseThrow(() -> cancelExceptionWithNotification(ERROR_NOTIFICATION_CAPTION,
                            String.format("Source not found for component name field with given code: %s", componentNameFieldCode)));

            PsiFile file = create(componentSourceItem, targetDirectory, bindings);

            files.add(file);

            // The root component is the first non-null result of addComponent, so a later file can
            // become root if an earlier one was not loaded.
            PolymerComponent polymerComponent = frontLoader.addComponent(file.getVirtualFile());

            if (rootPolymerComponent == null)
                rootPolymerComponent = polymerComponent;
        }


        // Only that root component is added to the menu, even when several files were created.
        if (addToMenu && rootPolymerComponent != null) {
            addToMenu(rootPolymerComponent, rootPolymerComponent.getName().replace("-", " "));
        }

        return files;
    }

    @NotNull
    private PsiFile create(CommonTemplate.SourceFileItem fileItem, PsiDirectory directory, Map<String, Object> bindings) {
        // The file name ("${code}") is rendered with the bindings, so the component name names the file. The
        // ".html" suffix also decides the file type used to build the PSI file.
        String fileName = templateEngine.processString(fileItem.getTemplateFileName(), bindings) + ".html";
        FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(fileName);

        String sourceCode = fileItem.getSourceCode();
        // Source without template code is copied as is, skipping the template engine.
        if (containsCodeInset(sourceCode)) {
            sourceCode = templateEngine.processString(sourceCode, bindings);
        }

        PsiElement added = directory.add(fileFactory.createFileFromText(fileName, fileType, sourceCode));
        return (PsiFile) added;
    }

    /**
     * Returns silently when there is no descriptor or no shell path, and only warns when the shell
     * or menu component cannot be found.
     */
    private void addToMenu(PolymerComponent component, String name) {
        if (frontProject.getDescriptor() == null) return;

        FrontLoader frontLoader = FrontLoader.getInstance(project);

        String shellPath = frontProject.getDescriptor().getShell();
        if (StringUtils.isEmpty(shellPath)) return;

        // The shell is looked up by its file name without extension, e.g. "src/app-shell.html"
        // gives "app-shell".
        PolymerComponent shell = getComponentByName(FilenameUtils.removeExtension(new File(shellPath).getName()));
        // The menu is expected to be named after the namespace, e.g. namespace "app" gives
        // "app-menu".
        PolymerComponent menu = getComponentByName(getComponentPrefix() + "menu");

        if (shell != null && menu != null) {
            PolymerMenuModifier menuModifier = new PolymerMenuModifier(menu);
            menuModifier.addItem(component.getName(), WordUtils.capitalize(name));
            // Each modified component is reloaded so the loader's model matches the edited file.
            frontLoader.reloadComponent(menu);

            Integer lazyPagesMajorVersion = null;
            // The iron-lazy-pages Bower dependency supplies the major number of its minimum
            // specified version to addPage; it stays null when the dependency is absent or has no
            // minimum version.
            String lazyPagesVersion = frontProject.getBowerDescriptor().getDependencies().get("iron-lazy-pages");
            if (StringUtils.isNotEmpty(lazyPagesVersion)) {
                BowerDependency.Version minSpecifiedVersion = new BowerDependency(lazyPagesVersion).getMinSpecifiedVersion();
                if (minSpecifiedVersion != null) {
                    lazyPagesMajorVersion = minSpecifiedVersion.getMajorNumber();
                }
            }

            PolymerShellModifier shellModifier = new PolymerShellModifier(shell);
            // The component's import is added to the shell before its page entry.
            shellModifier.addImport(component.getReference())
                    .addPage(component.getName(), lazyPagesMajorVersion);
            frontLoader.reloadComponent(shell);
        } else {
            CubaNotificationsManager.showNotification(null, "Unable to add component to menu", NotificationType.WARNING);
        }
    }

    /**
     * A null value stays null, and create then drops that property from the generator's JSON.
     */
    private Object extractTemplatePropertyValue(TemplateProperty prop) {
        Object value = prop.getValue();
        if (value == null)
            return null;

        switch (prop.getPropertyType()) {
            // views, entities and queries as the project model exporter writes them
            case VIEW: {
                // Serialising with the declared model class yields a JSON tree using the Gson set
                // up for project export.
                return gson.toJsonTree(value, View.class);
            }
            case ENTITY: {
                return gson.toJsonTree(value, Entity.class);
            }
            case REST_QUERY: {
                return gson.toJsonTree(value, RestQuery.class);
            }
            case REST_SERVICE_METHOD: {
                // the DTO reads the web studio's pair: the service's and the method's names carried over
                ServiceMethodInfo methodInfo = (ServiceMethodInfo) value;
                // The method stays null when the info has none, so only the service name is
                // carried.
                RestMethod method = null;
                if (methodInfo.getMethod() != null) {
                    method = new RestMethod();
                    method.setName(methodInfo.getMethod().getName());
                }
                RestServiceMethodInfo restServiceMethodInfo = new RestServiceMethodInfo(
                        new com.telsaria.studio.common.model.template.ServiceMethodInfo(new RestService(methodInfo.getService().getName()), method));
                return restServiceMethodInfo;
            }
            default: {
                // Other property types are passed through as their raw value.
                return prop.getValue();
            }
        }
    }

    /**
     * Each property code is put after "api" and "relDirShift", so a property with either code
     * replaces that entry.
     */
    private Map<String, Object> createBindings() {
        Map<String, Object> bindings = new HashMap<>();

        String relativeToSrcFrontDirectory = FrontDesignHelper.getRelativeToSrcFrontDirectory(targetDirectory.getVirtualFile().getPath(), project);

        bindings.put("api", TemplateApi.getInstance(project));
        bindings.put("relDirShift", FrontDesignHelper.getRelDirShift(relativeToSrcFrontDirectory));
        for (TemplateProperty prop : componentTemplate.getProperties()) {
            bindings.put(prop.getCode(), prop.getValue());
        }

        return bindings;
    }

    @Nullable
    private PolymerComponent getComponentByName(String name) {
        // Exact name match over the front project's loaded components; null when none matches.
        return frontProject.getComponents().stream()
                .filter(component -> component.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    private String getComponentPrefix() {
        // Reads the namespace fresh from the project model on each call.
        return StudioProject.getInstance(project).getNamespace() + "-";
    }

    /**
     * Returns "" for a missing entity or name; Polymer-based projects get the hyphenated form with
     * namespace, others the camel-case form.
     */
    public String getEntityPrefix(Entity entity) {
        if (entity == null || entity.getName() == null) {
            return "";
        }
        return frontProject.isPolymerBased() ? getHyphenSeparatedEntityPrefix(entity, true) : getCamelCaseEntityPrefix(entity);
    }

    /**
     * For entity name "sales$OrderLine", class name "OrderLine" and namespace "app", the result is
     * "app-sales-order-line"; with namespace "sales" it is "sales-order-line", and without
     * namespace just "order-line". The hyphenated part always comes from the class name, not the
     * text after "$".
     */
    public String getHyphenSeparatedEntityPrefix(Entity entity, boolean withNamespace) {
        String entityName = entity.getName();
        String[] packageSplit = entityName.split("\\$");
        String prefix = "";
        String entityBaseName = packageSplit[0];
        if (withNamespace) {
            prefix = studioProject.getNamespace() + "-";
            if (!studioProject.getNamespace().equals(entityBaseName)) {
                prefix = prefix + entityBaseName + "-";
            }
        }
        return prefix + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
    }

    /**
     * For "sales$OrderLine" with namespace "app" this gives "SalesOrderLine", and with namespace
     * "sales" just "OrderLine". A name without "$" is its own base part.
     */
    private String getCamelCaseEntityPrefix(Entity entity) {
        String entityName = entity.getName();
        String[] packageSplit = entityName.split("\\$");
        String entityBaseName = packageSplit[0];
        StringBuilder prefix = new StringBuilder();
        if (!studioProject.getNamespace().equals(entityBaseName)) {
            prefix.append(StringUtils.capitalize(entityBaseName));
        }
        prefix.append(entity.getClassName());
        return prefix.toString();
    }
}
