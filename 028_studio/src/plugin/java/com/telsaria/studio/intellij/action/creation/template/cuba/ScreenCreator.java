/*
 * Turns a screen template into files in two phases: the constructor builds the template bindings
 * once, then create renders every descriptor group into an in-memory screen and afterwards writes
 * each screen's descriptor and controller into the package directory. Writing also registers the
 * screen in the windows config or the app properties, may add it to a submenu, and saves the
 * remaining localized messages. Rendering runs inside MetadataUtil.runWithProjectPackages, and any
 * RuntimeException there is posted as an ExceptionEvent and yields an empty screen list.
 * createInWriteCommandAction runs create as one named write command.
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
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.ScreenConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.telsaria.studio.host.HostFileTypes;
import com.telsaria.studio.intellij.action.creation.template.TemplateCreator;
import com.intellij.application.options.CodeStyle;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.Language;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlCodeStyleSettings;
import com.intellij.psi.xml.XmlFile;
import com.maddyhome.idea.copyright.actions.UpdateCopyrightProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenCreator extends TemplateCreator {
    /**
     * Screen ids ending with this suffix are never added to the menu in writeScreens.
     */
    private static final String EDIT_SCREEN_SUFFIX = ".edit";
    private static final String GROOVY_FILE_EXT = "groovy";
    private static final String JAVA_FILE_EXT = "java";
    /**
     * Last name parts of source items: a descriptor item starts a screen, and controller items are
     * then picked by language.
     */
    private static final String CONTROLLER_SOURCE_FILE_NAME = "controller";
    private static final String DESCRIPTOR_SOURCE_FILE_NAME = "descriptor";
    private static final String COMMAND_NAME = "Create screen";

    private final Logger log = Logger.getInstance(ScreenCreator.class);

    private final Module module;
    private final String packageName;
    private final XmlFile windowsConfig;
    /**
     * File extension the controller item must have; the short constructor passes java, so a
     * template whose controllers all have another extension fails in createScreen.
     */
    private final String language;

    /**
     * Template-engine variables, built once and shared by every rendered file, file name and
     * legacy id lookup.
     */
    private final Map<String, Object> bindings;

    public ScreenCreator(Project project, Module module,
                         String packageName, CommonTemplate template,
                         XmlFile windowsConfig, String language){
        super(project, template, windowsConfig);

        this.module = module;
        this.packageName = packageName;
        this.windowsConfig = windowsConfig;
        this.language = language;

        // Must come after the fields are set, because createBindings reads packageName and the
        // project and template held by the superclass.
        this.bindings = createBindings();

    }

    public ScreenCreator(Project project, Module module,
                         String packageName, CommonTemplate template,
                         XmlFile windowsConfig){
        this(project, module, packageName, template, windowsConfig, JAVA_FILE_EXT);
    }

    /**
     * Renders before writing; with an empty screen list writeScreens still resolves the directory
     * and saves messages.
     */
    public PsiFile[] create() {
        return writeScreens(generateScreens());
    }

    public PsiFile[] createInWriteCommandAction() {
        return WriteCommandAction.writeCommandAction(project).withName(COMMAND_NAME).compute(this::create);
    }

    /**
     * Builds one screen per descriptor item, skipping an item whose name was already seen, so a
     * repeated descriptor name yields a single screen. Loc messages are processed only after all
     * screens, inside the same project-package context.
     */
    private List<CreatedScreen> generateScreens() {
        try {
            final List<CreatedScreen> screens = new ArrayList<>();
            MetadataUtil.runWithProjectPackages(() -> {
                final Set<String> cachedScreenIds = new HashSet<>();
                for (CommonTemplate.SourceFileItem sourceFileItem : template.getSourceFileItems()) {
                    String id = sourceFileItem.getName();
                    if (StringUtils.equals(sourceFileItem.getNameLastPart(), DESCRIPTOR_SOURCE_FILE_NAME)
                            && !cachedScreenIds.contains(id)) {
                        // Files are chosen by the item's group, so the descriptor and controller
                        // used are the first matching ones of that group.
                        CreatedScreen createdScreen = createScreen(template, sourceFileItem.getGroup(), bindings);
                        cachedScreenIds.add(id);
                        screens.add(createdScreen);
                    }
                }

                processLocMessages(template, bindings);
            });

            return screens;

        } catch (RuntimeException e) {
            // ProcessCanceledException thrown by createScreen is a RuntimeException as well, so a
            // template missing a descriptor or controller also ends here after its own
            // notification.
            new ExceptionEvent(this, e, "Error occurred during screen creation", true, false).post(project);
            return Collections.emptyList();
        }
    }

    /**
     * Descriptors referencing the window or fragment schema get no windows-config entry; only a
     * template whose name starts with Main updates app properties. Any other descriptor is added
     * to the windows config, and Login or Main templates also set the matching screen-id property.
     */
    private void registerScreen(PsiDirectory directory, CreatedScreen screen) {
        if (screen.descriptorText.contains("http://schemas.telsaria.com/cuba/screen/window.xsd") || screen.descriptorText.contains("http://schemas.telsaria.com/cuba/screen/fragment.xsd")) {
            if (template.getName().startsWith("Main")) {
                registerMainScreen(screen);
            }
        } else {
            PsiPackage pp = JavaDirectoryService.getInstance().getPackage(directory);

            assert pp != null;
            // For package app.web and descriptor customer-browse.xml the path is
            // app/web/customer-browse.xml.
            String descriptorPath = pp.getQualifiedName().replace('.', '/') + "/" + screen.descriptorName;
            ScreenConfig screenConfig = ScreenConfig.getInstance(windowsConfig);
            // A null result only logs a warning; the config is saved anyway.
            if (screenConfig.registerScreen(screen.id, descriptorPath) == null) {
                log.warn("Unable to register screen");
            }

            screenConfig.save();
            AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
            if (template.getName().startsWith("Login")) {
                // The login screen id is written whatever the platform version, while the main
                // screen id below needs 7.1 or later.
                appProperties.setPropertyForce(module, "cuba.web.loginScreenId", screen.id);
            }
            //only in 7.1 and later
            if (PlatformVersion.platform_7_1_plus(project)) {
                if (template.getName().startsWith("Main")) {
                    appProperties.setPropertyForce(module, "cuba.web.mainScreenId", screen.id);
                }
            }
        }
    }

    /**
     * Does nothing below platform 7.1. An id of main clears the property instead of storing main.
     */
    private void registerMainScreen(CreatedScreen screen) {
        if (PlatformVersion.platform_7_1_plus(project)) {
            AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
            if ("main".equals(screen.id)) {
                appProperties.setPropertyForce(module, "cuba.web.mainScreenId", null);
            } else {
                appProperties.setPropertyForce(module, "cuba.web.mainScreenId", screen.id);
            }
        }
    }

    /**
     * The descriptor is the first descriptor item of the group, the controller the first
     * controller item whose extension equals language exactly. If either is absent an error
     * notification is shown and ProcessCanceledException stops creation. Both files are rendered
     * with the same bindings before the id is resolved.
     */
    private CreatedScreen createScreen(CommonTemplate template, String group, Map<String, Object> bindings) {
        //generate screen id and files
        //id - for use in menu, files - for write on disk
        CommonTemplate.SourceFileItem descriptorSourceFile = template
                .getSourcesByName(DESCRIPTOR_SOURCE_FILE_NAME, group)
                .stream().findFirst().orElse(null);
        if (descriptorSourceFile == null) {
            errorNotification("Descriptor source file not found in screen template");
            throw new ProcessCanceledException();
        }
        CommonTemplate.SourceFileItem controllerSourceFile = null;
        for (CommonTemplate.SourceFileItem candidateSourceFile : template.getSourcesByName(CONTROLLER_SOURCE_FILE_NAME, group)) {
            if (Objects.equals(language, candidateSourceFile.getFileExt())) {
                controllerSourceFile = candidateSourceFile;
                break;
            }
        }
        if (controllerSourceFile == null) {
            errorNotification("Controller source file not found in screen template");
            throw new ProcessCanceledException();
        }

        Pair<String, String> descriptorEntry = generateFile(descriptorSourceFile, bindings);
        Pair<String, String> controllerEntry = generateFile(controllerSourceFile, bindings);

        String id = findId(group);

        return new CreatedScreen(id, descriptorEntry.first, descriptorEntry.second,
                controllerEntry.first, controllerEntry.second);
    }

    private boolean isMyLanguageController(CommonTemplate.SourceFileItem controllerSourceFile) {
        if (Objects.equals(language, controllerSourceFile.getFileExt())) {
            return true;
        } else {
            Language language = Language.findLanguageByID(this.language);
            if (language != null) {
                LanguageFileType associatedFileType = language.getAssociatedFileType();
                if (associatedFileType != null) {
                    return controllerSourceFile.getFileExt().equals(HostFileTypes.getDefaultExtension(associatedFileType));
                }
            }
        }

        return false;
    }

    /**
     * Takes the first non-null SCREEN_ID property value of this group; only when there is none
     * does it call the legacy derivation, and a null from that becomes a RuntimeException that
     * generateScreens reports.
     */
    private String findId(String group) {
        String id = StreamEx.of(template.getProperties())
                .filter(property -> TemplateProperty.PropertyType.SCREEN_ID.equals(property.getPropertyType()) && Objects.equals(group, property.getGroup()))
                .map(property -> (String) property.getValue())
                .nonNull()
                .findFirst().orElseGet(() -> generateIdForLegacyProjectTemplates(group));

        if (id == null) {
            throw new RuntimeException("Screen template doesn't have screenId or screenId is not filled");
        }
        return id;
    }

    /**
     * Returns null for base templates. Otherwise a screenId binding wins; failing that, the id
     * comes from the group's first descriptor file name, rendered first if it holds template code,
     * together with the last ENTITY property in the template, since the loop keeps overwriting
     * entity.
     */
    private String generateIdForLegacyProjectTemplates(String group) {
        if (template.isBase()) {
            return null;
        }

        if (bindings.containsKey("screenId")) {
            return bindings.get("screenId").toString();
        }

        CommonTemplate.SourceFileItem sourceFileItem =
                template.getSourcesByName(DESCRIPTOR_SOURCE_FILE_NAME, group)
                        .stream().findFirst().orElse(null);

        if (sourceFileItem == null)
            return null;

        String templateFileNameWithExt = sourceFileItem.getTemplateFileNameWithExt();
        if (containsCodeInset(templateFileNameWithExt)) {
            templateFileNameWithExt = templateEngine.processString(templateFileNameWithExt, bindings);
        }

        Entity entity = null;
        for (TemplateProperty property : template.getProperties()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                entity = (Entity) property.getValue();
            }
        }

        return generateIdForTemplate(templateFileNameWithExt, entity);
    }

    /**
     * Strips the last extension, then builds namespace$Name when the name is non-blank and an
     * entity exists, upper-casing the first letter and turning hyphens into dots; otherwise the
     * bare name is the id. Example: customer-edit.xml with namespace demo gives
     * demo$Customer.edit, which then ends with .edit and stays out of the menu.
     */
    private String generateIdForTemplate(@Nonnull String templateFileNameWithExt, @Nullable Entity entity) {
        String descriptorName = templateFileNameWithExt;
        int extIndex = templateFileNameWithExt.lastIndexOf(".");
        // A name without a dot is kept whole.
        if (extIndex > -1) {
            descriptorName = templateFileNameWithExt.substring(0, extIndex);
        }

        String generatedId;
        if (!StringUtils.isBlank(descriptorName) && entity != null) {
            String ns = StudioProject.getInstance(project).getNamespace();
            String screenName = Character.toUpperCase(descriptorName.charAt(0)) + descriptorName.substring(1).replace('-', '.');
            generatedId = ns + "$" + screenName;
        } else {
            generatedId = descriptorName;
        }
        return generatedId;
    }

    @NotNull
    private Pair<String, String> generateFile(CommonTemplate.SourceFileItem sourceFileItem, Map<String, Object> bindings) {
        String text = templateEngine.processString(sourceFileItem.getSourceCode(), bindings);
        String fileName = getSourceName(sourceFileItem, bindings);
        fileName = fileName + "." + sourceFileItem.getFileExt();
        return new Pair<>(fileName, text);
    }

    /**
     * A file-name property is used when its source name equals the item's last name part and its
     * group equals the item's group; otherwise the item's template file name is rendered. orElse
     * renders that fallback even when a property matches.
     */
    private String getSourceName(CommonTemplate.SourceFileItem sourceFileItem, Map<String, Object> bindings) {
        return StreamEx.of(template.getProperties())
                .filter(TemplateProperty::isFileNameProperty)
                .filter(property -> property.getSourceName().equals(sourceFileItem.getNameLastPart())
                        && Objects.equals(property.getGroup(), sourceFileItem.getGroup()))
                .map(property -> (String) property.getValue())
                .nonNull()
                .findFirst()
                .orElse(templateEngine.processString(sourceFileItem.getTemplateFileName(), bindings));
    }

    private Map<String, Object> createBindings() {
        String classComment = getClassComment();

        Map<String, Object> bindings = new HashMap<>();
        bindings.put("api", TemplateApi.getInstance(project));
        bindings.put("classComment", classComment);
        bindings.put("platform_7_1_plus", PlatformVersion.platform_7_1_plus(project));
        bindings.put("packageName", packageName);
        bindings.put("version", PlatformVersion.getInstance(project).getVersion());
        bindings.put("project", project);
        bindings.put("studioUtils", new StudioUtils());
        bindings.put("id", TemplateUtils.getTemplateId(template));

        for (TemplateProperty property : template.getProperties()) {
            TemplateUtils.prepareProperty(project, bindings, template, property);
        }

        if (!bindings.containsKey("editorActionBottom")) {
            bindings.put("editorActionBottom", PluginProjectConfig.getInstance(project).getState().keepEditorActionsAtBottom);
        }
        bindings.put("xmlNamespace_window", "http://schemas.telsaria.com/cuba/window.xsd");
        bindings.put("copyright", StudioProject.getInstance(project).getCopyright());

        return bindings;
    }

    /**
     * Renders the IDE's File Header.java pattern with the default properties plus PACKAGE_NAME; an
     * IOException gives an empty string so creation continues.
     */
    @NotNull
    private String getClassComment() {
        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        Properties p = templateManager.getDefaultProperties();
        p.setProperty("PACKAGE_NAME", packageName);
        FileTemplate fileTemplate = templateManager.getPattern("File Header.java");

        try {
            return fileTemplate.getText(p);
        } catch (IOException e) {
            log.warn("Error during class comment generation. Providing empty string.", e);
            return "";
        }
    }

    private PsiFile[] writeScreens(List<CreatedScreen> screens) {
        PsiDirectory directory = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.fromModule(module), packageName);
        if (directory == null) {
            errorNotification(String.format("Unable to generateFile directory for package %s", packageName));
            throw new ProcessCanceledException();
        }

        List<PsiFile> files = new ArrayList<>();
        // Insertion order is kept so packs are joined once each in first-seen order; an empty set
        // joins to an empty string, which trimToNull turns into null.
        Set<String> messagePacks = new LinkedHashSet<>();
        for (CreatedScreen screen : screens) {
            PsiFile descriptorPsiFile = createFile(screen.descriptorName, screen.descriptorText, directory);
            PsiFile controllerPsiFile = createFile(screen.controllerName, screen.controllerText, directory);

            new UpdateCopyrightProcessor(project, module, controllerPsiFile).run();

            files.add(descriptorPsiFile);
            files.add(controllerPsiFile);

            // The cloned settings with XML_KEEP_BLANK_LINES at 0 apply only during this reformat,
            // removing blank lines from the descriptor without changing the project's code style.
            CodeStyleSettings targetSettings = CodeStyle.getSettings(project).clone();
            XmlCodeStyleSettings xmlSettings = targetSettings.getCustomSettings(XmlCodeStyleSettings.class);
            xmlSettings.XML_KEEP_BLANK_LINES = 0;

            CodeStyle.doWithTemporarySettings(project, targetSettings,
                    () -> CodeStyleManager.getInstance(project).reformatText(descriptorPsiFile, 0, descriptorPsiFile.getTextLength()));

            // Without a windows config there is no registration at all, including the app-property
            // updates.
            if (windowsConfig != null) {
                registerScreen(directory, screen);
            }

            TemplateLocMessage menuCaptionLoc = template.getProcessedMessages().stream()
                    .filter(locMessage -> "menuCaption".equals(locMessage.getKey()))
                    .findFirst().orElse(null);
            TemplateProperty menuItemProperty = template.getProperty(TemplateProperty.PropertyType.MENU_ITEM);
            // A menu entry needs a menuCaption message, a submenu as the MENU_ITEM value and an id
            // not ending in .edit. The used message is removed right away, so a later screen gets
            // a caption only if another menuCaption message remains, and the final save does not
            // store it again.
            if (menuCaptionLoc != null
                    && menuItemProperty.getValue() instanceof SubMenuConfigItem
                    && !StringUtils.endsWith(screen.id, EDIT_SCREEN_SUFFIX)) {
                addScreenToMenu(
                        screen.id, menuCaptionLoc, module, (SubMenuConfigItem) menuItemProperty.getValue()
                );
                template.getProcessedMessages().remove(menuCaptionLoc);
            }

            collectMessagePackIncludeIfNeeded(descriptorPsiFile, messagePacks);
        }

        // Save the remaining localized messages
        locMessageLoader.saveMessages(directory,
                StringUtils.trimToNull(Joiner.on(", ").join(messagePacks)),
                template.getProcessedMessages());

        return files.toArray(PsiFile.EMPTY_ARRAY);
    }

    /**
     * Collects the ancestor screen's message pack only when the descriptor is XML, has an ancestor
     * screen, and both packs are non-blank and differ; otherwise nothing is added.
     */
    private void collectMessagePackIncludeIfNeeded(PsiFile descriptorPsiFile, Set<String> messagePacks) {
        if (!(descriptorPsiFile instanceof XmlFile)) {
            return;
        }

        ScreenItem screenItem = ScreenItem.fromFile((XmlFile) descriptorPsiFile);
        if (screenItem != null) {
            ScreenItem ancestorScreenItem = screenItem.getAncestorScreen().getValue();
            if (ancestorScreenItem != null
                    && StringUtils.isNotBlank(screenItem.getMessagePack().getValue())
                    && StringUtils.isNotBlank(ancestorScreenItem.getMessagePack().getValue())
                    && !Objects.equals(screenItem.getMessagePack().getValue(), ancestorScreenItem.getMessagePack().getValue())) {
                messagePacks.add(ancestorScreenItem.getMessagePack().getValue());
            }
        }
    }

    /**
     * The file type is picked from the name's extension; the file is built in memory, and the
     * element returned by directory.add, which is the one placed in the directory, is what callers
     * receive.
     */
    private PsiFile createFile(String name, String content, PsiDirectory directory) {
        FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(name);
        PsiFile file = fileFactory.createFileFromText(name, fileType, content);
        return (PsiFile) directory.add(file);
    }

    /**
     * Skips the insert when an item of the submenu already has this id, so running the creator
     * again does not duplicate the entry.
     */
    private void addScreenToMenu(String screenId, TemplateLocMessage menuCaptionLoc,
                                 Module module, SubMenuConfigItem menuConfigItem) {
        if (screenAbsentInMenu(menuConfigItem, screenId)) {
            registerScreenInMenu(screenId, menuCaptionLoc, menuConfigItem, module);
        }
    }

    /**
     * The menu item is added before anything else, so it exists even when the module has no main
     * message pack and the caption is skipped. The menu-config.<id> message is cleared, then
     * filled with every locale from menuCaptionLoc or, without one, a default caption derived from
     * the id.
     */
    private void registerScreenInMenu(String screenId, @Nullable TemplateLocMessage menuCaptionLoc,
                                      SubMenuConfigItem menuConfigItem, Module module) {
        menuConfigItem.addMenuItem().getScreen().setValue(screenId);
        String mainMessagePack = locMessageLoader.getMainMessagePack(module);
        if (mainMessagePack == null) {
            return;
        }

        String messageKey = "menu-config." + screenId;

        LocMessage caption = locMessageLoader.loadMessage(module, mainMessagePack, messageKey);
        caption.getValues().clear();

        if (menuCaptionLoc != null) {
            caption.getValues().putAll(menuCaptionLoc.getValues());
        } else {
            String value = StudioUtils.makeScreenNaturalCaption(screenId, project);
            caption.getValues().put("default", value);
        }

        locMessageLoader.saveMessage(module, mainMessagePack, caption);
    }

    private boolean screenAbsentInMenu(SubMenuConfigItem menuConfigItem, String screenId) {
        for (MenuConfigItem menuItem : menuConfigItem.getItems()) {
            if (Objects.equals(screenId, menuItem.getItemIdentifier())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Supplies the fixed title used for all of this creator's error notifications.
     */
    private void errorNotification(String text) {
        super.errorNotification("Screen generation error", text);
    }
}
