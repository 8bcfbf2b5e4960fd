/*
 * Generates screen files from a screen template and writes them into a module package. The
 * constructor builds one shared map of template bindings, which every rendering step reuses.
 * `create` first renders each descriptor and its matching controller, plus any resource files, in
 * memory through `generateScreens`. It then hands them to `writeScreens`, which adds the files to
 * the package directory, writes resources, reformats descriptors, registers screens, adds menu
 * entries and saves localized messages. `create` changes PSI and files, so outside a write context
 * callers should use `createInWriteCommandAction`.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.dom.menu.MenuConfigItem;
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CommonTemplate.ResourceFileItem;
import com.telsaria.studio.backend.model.CommonTemplate.SourceFileItem;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.ScreenConfig;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.telsaria.studio.intellij.action.creation.template.TemplateCreator;
import com.intellij.application.options.CodeStyle;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlCodeStyleSettings;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Relies on `project`, `template`, `templateEngine`, `fileFactory` and `locMessageLoader`, which
 * are not declared here and so come from `TemplateCreator`.
 */
public class ScreenCreator extends TemplateCreator {

    /**
     * Screen ids ending with this are never added to the menu; generated ids such as
     * "app$Customer.edit" end with it.
     */
    private static final String EDIT_SCREEN_SUFFIX = ".edit";

    private static final String GROOVY_FILE_EXT = "groovy";
    /**
     * Default controller language used by the five-argument constructor.
     */
    private static final String JAVA_FILE_EXT = "java";

    /**
     * Matched against `getNameLastPart()` of source items and passed to `getSourcesByName` to find
     * the controller and descriptor of a group.
     */
    private static final String CONTROLLER_SOURCE_FILE_NAME = "controller";
    private static final String DESCRIPTOR_SOURCE_FILE_NAME = "descriptor";
    private static final String COMMAND_NAME = "Create screen";
    private final Logger log = Logger.getInstance(ScreenCreator.class);

    private final Module module;
    private final String packageName;
    private final XmlFile windowsConfig;
    /**
     * File extension compared with `SourceFileItem.getFileExt()` when choosing which controller
     * source to render.
     */
    private final String language;

    /**
     * Built once per creator and shared by descriptor, controller, resource, id and message
     * rendering.
     */
    private final Map<String, Object> bindings;

    public ScreenCreator(Project project, Module module,
                         String packageName, CommonTemplate template, XmlFile windowsConfig,
                         String language) {
        super(project, template, windowsConfig);
        this.module = module;
        this.packageName = packageName;
        this.windowsConfig = windowsConfig;
        this.language = language;
        // Must stay after the field assignments, because `createBindings` reads `packageName` and
        // `getClassComment` uses it too.
        bindings = createBindings();
    }

    public ScreenCreator(Project project, Module module,
                         String packageName, CommonTemplate template, XmlFile windowsConfig
    ) {
        this(project, module, packageName, template, windowsConfig, JAVA_FILE_EXT);
    }

    /**
     * If generation failed, `generateScreens` returns an empty list. `writeScreens` then still
     * locates the package directory and saves processed messages, and the result is an empty
     * array.
     */
    public PsiFile[] create() {
        List<ScreenCreator.CreatedScreen> screens = generateScreens();
        return writeScreens(screens);
    }

    /**
     * Runs `create` as a single command named "Create screen", which supplies the write access
     * that PSI changes need.
     */
    public PsiFile[] createInWriteCommandAction() {
        return WriteCommandAction.writeCommandAction(project)
                .withName(COMMAND_NAME)
                .compute(this::create);
    }

    /**
     * Renders everything in memory before any file is touched. Any `RuntimeException` is posted as
     * an `ExceptionEvent` and an empty list is returned. This includes the
     * `ProcessCanceledException` thrown by `createScreen` and the missing-id exception from
     * `findId`.
     */
    private List<CreatedScreen> generateScreens() {
        try {
            List<CreatedScreen> screens = new ArrayList<>();
            MetadataUtil.ra(() -> {
                Set<String> generatedDescriptors = new HashSet<>();
                for (SourceFileItem item : template.getSourceFileItems()) {
                    String name = item.getName();
                    // One screen per descriptor item; a descriptor item whose name was already
                    // handled is skipped, so each distinct name is rendered once.
                    if (StringUtils.equals(item.getNameLastPart(), DESCRIPTOR_SOURCE_FILE_NAME) && !generatedDescriptors.contains(name)) {
                        CreatedScreen screen = createScreen(template, item.getGroup(), bindings);
                        generatedDescriptors.add(name);
                        screens.add(screen);
                    }
                }

                // Resources from all resource items are gathered into one list regardless of
                // group.
                List<CreatedResourceItem> resourceItems = new ArrayList<>();
                for (ResourceFileItem item : template.getResourceFileItems()) {
                    resourceItems.addAll(processResources(item.getFiles(), bindings, item.isComputable()));
                }
                // Resources ride on the first screen only; when no descriptor was found they are
                // never written.
                if (screens.size() > 0) {
                    screens.get(0).createdResources = resourceItems;
                }
                processLocMessages(template, bindings);
            });
            return screens;
        } catch (RuntimeException e) {
            new ExceptionEvent(this, e, "Error occurred during screen creation", true, false).post(project);
        }
        return Collections.emptyList();
    }

    /**
     * Maps each source path to its target path. Computable resources are read and rendered with
     * the bindings. Others get null content, which `writeScreens` treats as a plain file copy.
     */
    private List<CreatedResourceItem> processResources(Map<Path, Path> resources, Map<String, Object> bindings, Boolean isComputable) {
        List<CreatedResourceItem> result = new ArrayList<>();
        for (Entry<Path, Path> entry : resources.entrySet()) {
            if (isComputable) {
                String text = StudioFiles.readString(entry.getKey());
                String content = templateEngine.processString(text, bindings);
                result.add(new CreatedResourceItem(entry.getKey(), entry.getValue(), content));
            } else {
                result.add(new CreatedResourceItem(entry.getKey(), entry.getValue(), null));
            }
        }
        return result;
    }

    /**
     * Descriptors containing either of the two schema namespaces skip the windows config. They
     * only update the main or login screen properties, depending on the template name prefix. Any
     * other descriptor is registered in the windows config under its package-relative path.
     */
    private void registerScreen(PsiDirectory packageDirectory, CreatedScreen screen) {
        if (screen.descriptorText.contains("http://schemas.telsaria.com/cuba/screen/window.xsd") ||
                screen.descriptorText.contains("http://schemas.telsaria.com/cuba/screen/fragment.xsd")) {
            if (template.getName().startsWith("Main")) {
                registerMainScreen(screen);
            }

            AppPropertiesFacade properties = AppPropertiesFacade.getInstance(project);
            if (template.getName().startsWith("Login")) {
                // Forces the login screen id for the module to the generated screen.
                properties.setPropertyForce(module, "cuba.web.loginScreenId", screen.id);
            }
            return;
        }
        JavaDirectoryService javaDirectoryService = JavaDirectoryService.getInstance();
        PsiPackage aPackage = javaDirectoryService.getPackage(packageDirectory);
        assert aPackage != null;
        // For package `com.example.ui` and descriptor "customer-browse.xml" this yields
        // "com/example/ui/customer-browse.xml".
        String path = aPackage.getQualifiedName().replace('.', '/') + "/" + screen.descriptorName;
        ScreenConfig config = ScreenConfig.getInstance(windowsConfig);
        // A null result is only logged, and the config is saved either way.
        if (config.registerScreen(screen.id, path) == null) {
            log.warn("Unable to register screen");
        }
        config.save();
    }

    /**
     * Changes nothing on platforms below 7.1. The id "main" clears the property, and any other id
     * becomes the main screen id.
     */
    private void registerMainScreen(CreatedScreen screen) {
        if (PlatformVersion.platform_7_1_plus(project)) {
            AppPropertiesFacade properties = AppPropertiesFacade.getInstance(project);
            if ("main".equals(screen.id)) {
                // base main
                properties.setPropertyForce(module, "cuba.web.mainScreenId", null);
            } else {
                properties.setPropertyForce(module, "cuba.web.mainScreenId", screen.id);
            }
        }
    }

    /**
     * Takes the first descriptor source of the group, then scans the group's controller sources
     * for the first whose extension equals the effective language. If either is missing, the user
     * is notified and a `ProcessCanceledException` aborts generation. The id comes from `findId`
     * after both files are rendered.
     */
    private CreatedScreen createScreen(CommonTemplate template,
                                       String group,
                                       Map<String, Object> bindings) {
        SourceFileItem descriptorSource = template.getSourcesByName(DESCRIPTOR_SOURCE_FILE_NAME, group).stream()
                .findFirst()
                .orElse(null);
        if (descriptorSource == null) {
            errorNotification("Descriptor source file not found in screen template");
            throw new ProcessCanceledException();
        }
        SourceFileItem controllerSource = null;
        for (SourceFileItem item :
                template.getSourcesByName(CONTROLLER_SOURCE_FILE_NAME, group)) {
            String language = this.language;
            // Templates that are not new-screen templates have no Kotlin controllers, so a Kotlin
            // request falls back to Java. The notice is shown for each controller item checked
            // before the match.
            if (!TemplateUtils.isNewScreensTemplate(this.template) && this.language.equals(SourceLanguage.KOTLIN.getExt())) {
                language = SourceLanguage.JAVA.getExt();
                CubaNotificationsManager.showNotification(
                        SdResourceBundle.message("ScreenCreator.LegacyKotlinScaffolding",
                                getSourceName(item, bindings)
                        ), project);
            }

            // Items in other languages are ignored, for example a "groovy" controller when the
            // language is "java".
            if (Objects.equals(language, item.getFileExt())) {
                controllerSource = item;
                break;
            }
        }
        if (controllerSource == null) {
            errorNotification("Controller source file not found in screen template");
            throw new ProcessCanceledException();
        }

        Pair<String, String> descriptor = generateFile(descriptorSource, bindings);
        Pair<String, String> controller = generateFile(controllerSource, bindings);
        String screenId = findId(group);
        return new CreatedScreen(
                screenId,
                descriptor.first, descriptor.second,
                controller.first, controller.second
        );
    }

    /**
     * Prefers the first non-null SCREEN_ID property of the same group and otherwise derives an id
     * the legacy way. A null from both paths becomes a `RuntimeException`, which `generateScreens`
     * reports.
     */
    private String findId(String group) {
        String id = StreamEx.of(template.getProperties())
                .filter(p -> TemplateProperty.PropertyType.SCREEN_ID.equals(p.getPropertyType()) &&
                        Objects.equals(group, p.getGroup()))
                .map(p -> (String) p.getValue())
                .nonNull()
                .findFirst()
                .orElseGet(() -> {
                    return generateIdForLegacyProjectTemplates(group);
                });

        if (id == null) {
            throw new RuntimeException("Screen template doesn't have screenId or screenId is not filled");
        }

        return id;
    }

    /**
     * Base templates never get a derived id. A "screenId" binding wins next. Otherwise the id
     * comes from the descriptor's template file name, rendered first if it holds template code,
     * combined with the template's entity property.
     */
    private String generateIdForLegacyProjectTemplates(String group) {
        if (template.isBase()) {
            return null;
        }
        if (bindings.containsKey("screenId")) {
            return bindings.get("screenId").toString();
        }

        SourceFileItem descriptorSource = template.getSourcesByName(DESCRIPTOR_SOURCE_FILE_NAME, group).stream()
                .findFirst()
                .orElse(null);
        if (descriptorSource == null) {
            return null;
        }

        String templateName = descriptorSource.getTemplateFileNameWithExt();
        if (containsCodeInset(templateName)) {
            templateName = templateEngine.processString(templateName, bindings);
        }
        Entity entity = null;
        // The loop does not stop at a match, so the last ENTITY property wins.
        for (TemplateProperty property : template.getProperties()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                entity = (Entity) property.getValue();
            }
        }

        return generateIdForTemplate(templateName, entity);
    }

    /**
     * Strips the last extension. With an entity and a non-blank name it builds namespace + "$" +
     * name with a capitalized first letter and '-' turned into '.'. For "customer-edit.xml" and
     * namespace "app" this gives "app$Customer.edit". Without an entity, "customer-edit" is
     * returned as is.
     */
    private String generateIdForTemplate(@Nonnull String screenName, @Nullable Entity entity) {
        int extIndex = screenName.lastIndexOf(".");
        if (extIndex > -1) {
            screenName = screenName.substring(0, extIndex);
        }

        if (!StringUtils.isBlank(screenName) && entity != null) {
            String modelScreenName = StudioProject.getInstance(project).getNamespace()
                    + "$"
                    + Character.toUpperCase(screenName.charAt(0))
                    + screenName.substring(1)
                    .replace('-', '.');
            return modelScreenName;
        }
        return screenName;
    }

    @NotNull
    private Pair<String, String> generateFile(SourceFileItem source, Map<String, Object> bindings) {
        String processedSourceCode = templateEngine.processString(source.getSourceCode(), bindings);
        String sourceName = getSourceName(source, bindings);
        String fileName = sourceName + "." + source.getFileExt();
        return new Pair<>(fileName, processedSourceCode);
    }

    /**
     * Uses the first non-null file-name property whose source name and group match the item.
     * Otherwise it falls back to the item's template file name rendered with the bindings.
     */
    private String getSourceName(SourceFileItem source, Map<String, Object> bindings) {
        return StreamEx.of(template.getProperties())
                .filter(TemplateProperty::isFileNameProperty)
                .filter(p -> p.getSourceName().equals(source.getNameLastPart()) &&
                        Objects.equals(p.getGroup(), source.getGroup()))
                .map(p -> (String) p.getValue())
                .nonNull()
                .findFirst()
                .orElse(templateEngine.processString(source.getTemplateFileName(), bindings));
    }

    /**
     * Fixed entries go in first, and then each template property is prepared into the map. Because
     * puts replace earlier values, the last two entries overwrite anything of the same name set
     * before them. "editorActionBottom" falls back to the plugin setting only when no property
     * supplied it.
     */
    private Map<String, Object> createBindings() {
        String classComment = getClassComment();
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("api", TemplateApi.getInstance(project));
        bindings.put("classComment", classComment);
        bindings.put("platform_7_1_plus", PlatformVersion.platform_7_1_plus(project));
        bindings.put("platform_7_2_plus", PlatformVersion.platform_7_2_plus(project));
        bindings.put("packageName", packageName);
        bindings.put("version", PlatformVersion.getInstance(project).getVersion());
        bindings.put("project", project);
        bindings.put("studioUtils", new StudioUtils());
        bindings.put("id", TemplateUtils.getTemplateId(template));
        for (TemplateProperty property : template.getProperties()) {
            TemplateUtils.prepareProperty(project, bindings, template, property);
        }
        Map<String, String> messageKeys = new HashMap<>();
        for (TemplateLocMessage message : template.getMessages()) {
            if (StringUtil.isNotEmpty(message.getExpressionKey())) {
                messageKeys.put(message.getKey(), "msg://" + message.getExpressionKey());
            }
        }
        bindings.put("messageKeys", messageKeys);

        if (!bindings.containsKey("editorActionBottom")) {
            PluginProjectConfig config = PluginProjectConfig.getInstance(project);
            bindings.put("editorActionBottom", config.getState().keepEditorActionsAtBottom);
        }
        bindings.put("xmlNamespace_window", "http://schemas.telsaria.com/cuba/window.xsd");
        bindings.put("copyright", StudioProject.getInstance(project).getCopyright());

        return bindings;
    }

    /**
     * Renders the IDE's "File Header.java" pattern with the package name. If rendering throws
     * `IOException`, templates receive an empty comment.
     */
    @NotNull
    private String getClassComment() {
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        Properties properties = fileTemplateManager.getDefaultProperties();
        properties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, packageName);
        FileTemplate fileTemplate = fileTemplateManager.getPattern("File Header.java");
        String text;
        try {
            text = fileTemplate.getText(properties);
        } catch (IOException e) {
            log.warn("Error during class comment generation. Providing empty string.", e);
            return "";
        }
        return text;
    }

    /**
     * Files are created in this order: descriptor, controller, then resources. After that come
     * reformatting, registration and the menu entry, and message packs are collected per screen.
     * Messages are saved once for all screens at the end.
     */
    private PsiFile[] writeScreens(List<CreatedScreen> screens) {
        PsiDirectory targetDirectory = DirectoryUtil.findOrCreatePackageDirectory(project,
                CubaModule.fromModule(module), packageName);
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();

        // Without a package directory nothing can be written, so generation is aborted.
        if (targetDirectory == null) {
            errorNotification(String.format("Unable to generateFile directory for package %s", packageName));
            throw new ProcessCanceledException();
        }

        List<PsiFile> createdFiles = new ArrayList<>();
        // Insertion order is kept so the joined include list follows screen order without
        // duplicates.
        LinkedHashSet<String> messagePacks = new LinkedHashSet<>();
        // Collected across all screens and refreshed after each screen's resources.
        Set<String> refreshPaths = new LinkedHashSet<>();
        for (CreatedScreen screen : screens) {

            PsiFile psiDescriptorFile = createFile(screen.descriptorName, screen.descriptorText, targetDirectory);
            PsiFile psiControllerFile = createFile(screen.controllerName, screen.controllerText, targetDirectory);

            for (CreatedResourceItem resource : screen.createdResources) {
                try {
                    // `Files.copy` without replace options fails on an existing target, so any old
                    // file is removed first.
                    Files.deleteIfExists(resource.to);
                    // Returns the target directory, which is needed below to find its PSI
                    // counterpart.
                    Path resourceDir = Files.createDirectories(resource.to.getParent());

                    if (resource.content == null) {
                        Files.copy(resource.from, resource.to);
                    } else {
                        // Rendered content goes through PSI in the module's directory, so the
                        // editor sees it directly.
                        PsiDirectory sourceDirectory = SearchHelper.getInstance(project).findDirectory(resourceDir,
                                GlobalSearchScope.moduleScope(module)
                        );
                        createFile(resource.to.getFileName().toString(), resource.content, sourceDirectory);
                    }
                    // Only resources written without error are refreshed; an `IOException` is
                    // logged and shown, and the loop moves on.
                    refreshPaths.add(resource.to.toString());
                } catch (IOException e) {
                    log.warn("Unable to create resource file " + resource.to, e);
                    errorNotification(String.format("Unable to create resource file %s: %s", resource.to, e.getMessage()));
                }
            }
            // Files written through `java.nio` are unknown to the virtual file system until
            // refreshed.
            refreshPaths.forEach(fileSystem::refreshAndFindFileByPath);

            createdFiles.add(psiDescriptorFile);
            createdFiles.add(psiControllerFile);

            // Only the descriptor is reformatted, using settings that keep no blank lines in XML.
            reformat(project, () -> CodeStyleManager.getInstance(project).reformatText(psiDescriptorFile, 0, psiDescriptorFile.getTextLength()));

            // Without a windows config, no registration of any kind takes place, including main
            // and login properties.
            if (windowsConfig != null) {
                registerScreen(targetDirectory, screen);
            }

            // In case of screen template contains message for screen caption and itemMenu property we add this screen to menu.xml
            TemplateLocMessage menuCaption = template.getProcessedMessages()
                    .stream()
                    .filter(m -> "menuCaption".equals(m.getKey()))
                    .findFirst()
                    .orElse(null);

            // The property's value must be a submenu, and edit screens are skipped.
            TemplateProperty<MenuConfigItem> itemMenuProperty = template
                    .getProperty(TemplateProperty.PropertyType.MENU_ITEM);

            if (menuCaption != null
                    && itemMenuProperty.getValue() instanceof SubMenuConfigItem
                    && !StringUtils.endsWith(screen.id, EDIT_SCREEN_SUFFIX)) {
                addScreenToMenu(screen.id, menuCaption, module, (SubMenuConfigItem) itemMenuProperty.getValue());
                // Removing the caption keeps it out of the screen's own messages, and later
                // screens in the loop no longer find it.
                template.getProcessedMessages().remove(menuCaption);
            }

            collectMessagePackIncludeIfNeeded(psiDescriptorFile, messagePacks);
        }

        // Packs {a, b} are joined as "a, b"; an empty set becomes null through `trimToNull`.
        locMessageLoader.saveMessages(
                targetDirectory,
                StringUtils.trimToNull(Joiner.on(", ").join(messagePacks)),
                template.getProcessedMessages(),
                false);

        return createdFiles.toArray(PsiFile.EMPTY_ARRAY);
    }

    /**
     * Works on a clone of the project settings with XML blank lines set to 0. The runnable uses
     * them temporarily, and the project's own settings are not modified.
     */
    public static void reformat(Project project, Runnable computable) {
        CodeStyleSettings codeStyleSettings = CodeStyle.getSettings(project).clone();
        XmlCodeStyleSettings xmlSettings = codeStyleSettings.getCustomSettings(XmlCodeStyleSettings.class);
        xmlSettings.XML_KEEP_BLANK_LINES = 0;
        CodeStyle.doWithTemporarySettings(project, codeStyleSettings, computable);
    }

    /**
     * Only XML files that parse as screens are checked. The ancestor's message pack is collected
     * when both packs are non-blank and differ, e.g. "a.b" for a screen using "c.d".
     */
    private void collectMessagePackIncludeIfNeeded(PsiFile file, Set<String> messagePacks) {
        if (!(file instanceof XmlFile)) {
            return;
        }
        ScreenItem screenItem = ScreenItem.fromFile((XmlFile) file);
        if (screenItem != null) {
            ScreenItem ancestor = screenItem.getAncestorScreen().getValue();

            if (ancestor != null
                    && StringUtils.isNotBlank(screenItem.getMessagePack().getValue())
                    && StringUtils.isNotBlank(ancestor.getMessagePack().getValue())
                    && !Objects.equals(
                    screenItem.getMessagePack().getValue(),
                    ancestor.getMessagePack().getValue())) {
                messagePacks.add(ancestor.getMessagePack().getValue());
            }
        }
    }

    /**
     * Builds an in-memory file typed by its name and adds it to the directory. The element
     * returned by `add` is the one placed in the directory.
     */
    private PsiFile createFile(String fileName, String fileText, PsiDirectory targetDirectory) {
        FileTypeRegistry typeRegistry = FileTypeRegistry.getInstance();
        FileType fileType = typeRegistry.getFileTypeByFileName(fileName);
        PsiFile file = fileFactory.createFileFromText(fileName, fileType, fileText);
        file = (PsiFile) targetDirectory.add(file);
        return file;
    }

    /**
     * A screen already listed in the submenu, or declared by any base project, gets no new entry.
     */
    private void addScreenToMenu(String screenId, TemplateLocMessage caption, Module module, SubMenuConfigItem menuItem) {
        if (screenAbsentInMenu(menuItem, screenId)) {
            if (!isScreenOverriden(screenId)) {
                registerScreenInMenu(screenId, caption, menuItem, module);
            }
        }
    }

    /**
     * Searches the screens of every base project of the studio project for an equal id.
     */
    private boolean isScreenOverriden(String screenId) {
        StudioProject studioProject = StudioProject.getInstance(this.project);
        StreamEx<BaseScreen> parentScreens = StreamEx.of(studioProject)
                .flatCollection(ProjectInfoProvider::allBaseProjects)
                .flatCollection(BaseProject::getScreens);
        return parentScreens.anyMatch(screen -> screen.getId().equals(screenId));
    }

    private void registerScreenInMenu(String screenId, @Nullable TemplateLocMessage caption,
                                      SubMenuConfigItem menuItem,
                                      Module module) {
        MenuConfigItem addedMenu = menuItem.addMenuItem();
        addedMenu.getScreen().setValue(screenId);
        String mainMessagePack = locMessageLoader.getMainMessagePack(module);
        if (mainMessagePack == null) {
            return;
        }

        String menuMessageKey = "menu-config." + screenId;

        if (PlatformVersion.platform_7_2_plus(project)) {
            menuMessageKey = "menu_config." + screenId;
            addedMenu.getCaption().setValue("mainMsg://" + menuMessageKey);
        }

        LocMessage loadedMessage = locMessageLoader.loadMessage(module, mainMessagePack, menuMessageKey);

        // Old values for the key are discarded. The template's caption values replace them, or a
        // caption derived from the screen id is used as "default".
        loadedMessage.getValues().clear();
        if (caption != null) {
            loadedMessage.getValues().putAll(caption.getValues());
        } else {
            String naturalCaption = StudioUtils.makeScreenNaturalCaption(screenId, project);
            loadedMessage.getValues().put("default", naturalCaption);
        }
        locMessageLoader.saveMessage(module, mainMessagePack, loadedMessage);
    }

    /**
     * Compares only the submenu's direct children by their item identifier.
     */
    private boolean screenAbsentInMenu(SubMenuConfigItem menuItem, String id) {
        List<MenuConfigItem> items = menuItem.getItems();
        for (MenuConfigItem item : items) {
            if (Objects.equals(id, item.getItemIdentifier())) {
                return false;
            }
        }
        return true;
    }

    private void errorNotification(String message) {
        super.errorNotification("Screen generation error", message);
    }

    /**
     * Rendered descriptor and controller of one screen, held until `writeScreens` creates the
     * files.
     */
    private static class CreatedScreen {
        public final String id;
        public final String descriptorName;
        public final String descriptorText;
        public final String controllerName;
        public final String controllerText;
        // only the first generated screen carries the template's resources
        public List<CreatedResourceItem> createdResources = Collections.emptyList();

        public CreatedScreen(String id,
                             String descriptorName,
                             String descriptorText,
                             String controllerName,
                             String controllerText) {
            this.id = id;
            this.descriptorName = descriptorName;
            this.descriptorText = descriptorText;
            this.controllerName = controllerName;
            this.controllerText = controllerText;
        }
    }

    /**
     * Resource from source path to target path; null content means the source is copied as is,
     * otherwise content is written as a new file.
     */
    private static class CreatedResourceItem {
        public final Path from;
        public final Path to;
        public final String content;

        public CreatedResourceItem(Path from, Path to, String content) {
            this.from = from;
            this.to = to;
            this.content = content;
        }
    }
}
