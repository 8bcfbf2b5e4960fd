/*
 * Application component that turns template directories into CommonTemplate objects and filters
 * them for a project. loadAllTemplates walks a type-specific subdirectory with
 * TemplateFileCollector to find every directory holding settings.xml. readTemplate then parses
 * that XML into source files, resource file mappings, attributes, order, description, properties
 * and localized messages. getCubaTemplates keeps the built-in templates in a per-type multimap
 * that serves one project at a time, keyed by the project's location hash. filterTemplates drops
 * templates whose platform version range or target components don't fit the project.
 */
package com.telsaria.studio.backend.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CommonTemplate.ResourceFileItem;
import com.telsaria.studio.backend.model.CommonTemplate.SourceFileItem;
import com.telsaria.studio.backend.model.CommonTemplate.TemplateType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateProperty.PropertyType;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.VersionRangeUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplicationTemplateLoader implements ApplicationComponent {

    public static final String SETTINGS_FILE_NAME = "settings.xml";
    public static final String PROJECT_TEMPLATE_DIR = "studio-templates";

    private static final Logger log = Logger.getInstance(ApplicationTemplateLoader.class);

    private final TemplateEngine templateEngine;

    /**
     * Cache of built-in templates by type. It belongs to the project whose location hash is in
     * cachedTemplatesProjectHash and is emptied whenever another project asks.
     */
    private ListMultimap<TemplateType, CommonTemplate> allCubaTemplates;

    private String cachedTemplatesProjectHash;

    public ApplicationTemplateLoader() {
        allCubaTemplates = ArrayListMultimap.create();
        templateEngine = TemplateEngine.getInstance();
    }

    public static ApplicationTemplateLoader getInstance() {
        return ApplicationManager.getApplication().getComponent(ApplicationTemplateLoader.class);
    }

    @PostConstruct
    public void start() {

    }

    /**
     * Loading happens lazily per type, while filtering runs on every call against the project's
     * current state; the result is a read-only list.
     */
    public List<CommonTemplate> getCubaTemplates(StudioProject project, @Nonnull TemplateType type) {
        String projectHash = project.getProject().getLocationHash();
        // Switching projects clears every type, not just the requested one, so asking for project
        // A, then B, then A again reloads from disk each time.
        if (!Objects.equals(cachedTemplatesProjectHash, projectHash)) {
            allCubaTemplates.clear();
            cachedTemplatesProjectHash = projectHash;
        }
        List<CommonTemplate> jmixTemplates = allCubaTemplates.get(type);

        // An empty list also triggers loading, so a type whose directory yields no templates is
        // rescanned on every call.
        if (jmixTemplates == null || jmixTemplates.isEmpty()) {
            String directory;
            // FRONT_COMPONENT templates come from "polymer/cuba-templates" and every other type
            // from "sd/cuba-templates"; loadAllTemplates then appends the type's own directory
            // name.
            switch (type) {
                case FRONT_COMPONENT:
                    directory = "polymer/cuba-templates";
                    break;
                default:
                    directory = "sd/cuba-templates";
                    break;
            }
            Path cubaTemplatePath = templateEngine.getTemplatePath(directory);
            // Loaded with base=true, which also selects the "CUBA" wording if the directory walk
            // fails.
            List<CommonTemplate> cubaTemplates = loadAllTemplates(project.getProject(), cubaTemplatePath, type, true);
            allCubaTemplates.putAll(type, cubaTemplates);
        }

        List<CommonTemplate> templates = allCubaTemplates.get(type);
        if (templates == null) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(filterTemplates(project, templates));
    }

    @Nonnull
    public CommonTemplate findCubaTemplateByDirName(StudioProject project, TemplateType templateType, String dirName) {
        return getCubaTemplates(project, templateType).stream()
                .filter(commonTemplate -> Objects.equals(dirName, commonTemplate.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + dirName + "' template not found"));
    }

    /**
     * Unlike getCubaTemplates, this reads from disk on every call and caches nothing.
     */
    public List<CommonTemplate> loadTemplates(StudioProject project, Path path, TemplateType templateType, boolean base) {
        return filterTemplates(project, loadAllTemplates(project.getProject(), path, templateType, base));
    }

    /**
     * A template survives only if both checks pass; a blank version range or an empty component
     * list means no restriction of that kind. Example: a template targeting components reports and
     * charts stays in a project whose base projects include "Reports" and "charts", because names
     * compare without case. It is dropped when "charts" is absent.
     */
    private List<CommonTemplate> filterTemplates(StudioProject project, List<CommonTemplate> templates) {
        return templates.stream()
                .filter(commonTemplate -> {
                    String templatePlatformVersionRange = commonTemplate.getPlatformVersionRange();
                    if (StringUtils.isNotBlank(templatePlatformVersionRange)) {
                        String platformVersion = PlatformVersion.getVersion(project.getProject());
                        if (!VersionRangeUtils.versionMatchesRange(platformVersion, templatePlatformVersionRange)) {
                            return false;
                        }
                    }

                    List<String> targetComponents = commonTemplate.getTargetComponentsAsList();
                    if (!targetComponents.isEmpty()) {
                        List<String> projectAddonNames = project.allBaseProjects().stream().map(BaseProject::getName).collect(Collectors.toList());
                        return targetComponents.stream().allMatch(componentName -> projectAddonNames.stream()
                                .anyMatch(projectAddonName -> StringUtils.equalsIgnoreCase(projectAddonName, componentName)));
                    } else {
                        return true;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns an immutable empty list when the type's directory is missing; otherwise it returns a
     * mutable list. A template that fails to read is skipped with a warning notification and a
     * debug log, so one bad template does not hide the rest. An IOException from the walk is
     * logged and an empty list is returned.
     */
    public List<CommonTemplate> loadAllTemplates(Project pr, Path location, TemplateType templateType, boolean base) {
        List<CommonTemplate> templateList = new ArrayList<>();
        try {
            Path templatePath = location.resolve(templateType.getTemplateDirName());
            if (!Files.exists(templatePath)) {
                return Collections.emptyList();
            }
            List<Path> templateDirs = new ArrayList<>();
            Files.walkFileTree(templatePath, new TemplateFileCollector(this, templateDirs));
            for (Path templateDir : templateDirs) {
                try {
                    CommonTemplate commonTemplate = readTemplate(pr, templateDir);
                    commonTemplate.setBase(base);
                    commonTemplate.setTemplateType(templateType);
                    templateList.add(commonTemplate);
                } catch (Exception e) {
                    log.debug(e);
                    CubaNotificationsManager.showNotification("Error during template loading", e.getMessage(), NotificationType.WARNING);
                }
            }
        } catch (IOException e) {
            String msg = "Cannot load " + (base ? "CUBA" : "Project") + " templates";
            log.warn(msg, e);
        }
        return templateList;
    }

    /**
     * Throws IllegalArgumentException when the directory or its settings.xml is missing, or when
     * no declared source file exists on disk. Missing root attributes come back from getAttribute
     * as empty strings, not null, so name, icon, platformVersionRange, targetComponents and
     * polymerVersion are "" when absent.
     */
    public CommonTemplate readTemplate(Project pr, Path templateDir) {
        if (!Files.exists(templateDir)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settingsXmlPath = templateDir.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsXmlPath)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Document settingsXml = StudioXml.parse(settingsXmlPath);
        Element settingsRoot = settingsXml.getDocumentElement();

        List<SourceFileItem> sourceFileItems = readSourceFileItems(templateDir, settingsRoot);

        if (sourceFileItems.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templateDir);
        }

        List<ResourceFileItem> resourceFileItems = readResourceFileItems(pr, templateDir, settingsRoot);

        CommonTemplate result = new CommonTemplate();

        result.setSourceFileItems(sourceFileItems);
        result.setResourceFileItems(resourceFileItems);
        result.setDirName(templateDir.getFileName().toString());
        result.setName(settingsRoot.getAttribute("name"));
        result.setIcon(settingsRoot.getAttribute("icon"));
        result.setPlatformVersionRange(settingsRoot.getAttribute("platformVersionRange"));
        result.setTargetComponents(settingsRoot.getAttribute("targetComponents"));
        result.setPolymerVersion(settingsRoot.getAttribute("polymerVersion"));

        // These run after the basic attributes are set, and the property and message readers add
        // to the template's existing lists rather than replacing them.
        readOrder(result, settingsRoot);
        readDescription(result, settingsRoot);
        readProperties(result, settingsRoot);
        readMessages(result, settingsRoot);

        return result;
    }

    /**
     * Each source element is kept only if the file given by SourceFileItem.resolveSourcePath
     * exists, and that file's content is read into the item at once. Missing files are dropped
     * silently, and readTemplate rejects the template if none remain.
     */
    private List<SourceFileItem> readSourceFileItems(Path templateDir, Element root) {
        List<SourceFileItem> sourceFileItems = new ArrayList<>();

        for (Element sourceElement : DomUtil.getChildren(root, "source")) {
            String fileName = sourceElement.getAttribute("name");
            String ext = sourceElement.getAttribute("fileExt");
            String templateFileName = sourceElement.getAttribute("templateFileName");

            SourceFileItem sourceFileItem = new SourceFileItem(fileName, ext);
            sourceFileItem.setTemplateFileName(templateFileName);
            sourceFileItem.setGroup(sourceElement.getAttribute("group"));

            Path sourcePath = sourceFileItem.resolveSourcePath(templateDir);

            if (Files.exists(sourcePath)) {
                sourceFileItem.setSourceCode(StudioFiles.readString(sourcePath));
                sourceFileItems.add(sourceFileItem);
            }
        }

        return sourceFileItems;
    }

    private List<ResourceFileItem> readResourceFileItems(Project pr, Path templateDir, Element root) {
        List<ResourceFileItem> resourceFileItems = new ArrayList<>();

        for (Element sourceElement : DomUtil.getChildren(root, "resource")) {
            boolean computable = getBoolParam(sourceElement, "computable", false);
            String fileMask = getChildNodeValueByTagName(sourceElement, "fileMask");
            String copyTo = getChildNodeValueByTagName(sourceElement, "copyTo");

            // A resource element missing either child is ignored rather than rejected.
            if (copyTo == null || fileMask == null) {
                continue;
            }

            String regExp = fileMask.replace("?", ".?").replace("*", ".*?");
            // Computed once per resource element, so getWebSrcDirectory's requirements apply to
            // every template with a resource entry.
            Path webDir = Paths.get(ApplicationTemplateLoader.getWebSrcDirectory(pr)).resolve(copyTo);

            try (Stream<Path> paths = Files.walk(templateDir)) {
                Map<Path, Path> files = paths
                        .filter(path -> templateDir.relativize(path).toString().matches(regExp))
                        .collect(Collectors.toMap(path -> path, path -> webDir.resolve(templateDir.relativize(path).toString())));
                ResourceFileItem rfi = new ResourceFileItem(computable);
                resourceFileItems.add(rfi);
                rfi.setFiles(files);
            } catch (IOException e) {
                // On a scan failure this item is not added, and the remaining resource entries are
                // still processed.
                log.error("An error occurred during file scanning", e);
            }
        }

        return resourceFileItems;
    }

    @Nullable
    public static String getWebSrcDirectory(Project project) {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        ModuleRootManager webModuleManager = ModuleRootManager.getInstance(Objects.requireNonNull(moduleManager.getModuleRoot(CubaModule.WEB)));
        VirtualFile file = webModuleManager.getContentRoots()[0];
        return file.getPath();
    }

    @Nullable
    private String getChildNodeValueByTagName(Element element, String tagName) {
        NodeList list = element.getElementsByTagName(tagName);
        if (list.getLength() > 0) {
            return list.item(0).getTextContent();
        }
        return null;
    }

    private void readDescription(CommonTemplate template, Element root) {
        Element descriptionElement = DomUtil.getChild(root, "description");
        if (descriptionElement == null) {
            template.setDescription(null);
            return;
        }

        // Whitespace-only text becomes null, the same as a missing description element.
        template.setDescription(StringUtils.trimToNull(DomUtil.getText(descriptionElement)));
    }

    private void readOrder(CommonTemplate template, Element root) {
        String orderAttr = root.getAttribute("order");
        // A missing attribute yields "", which tryParse turns into null, as it does non-numeric or
        // out-of-int-range text; the template's order is then left unchanged, while "10" sets it
        // to 10.
        Integer order = Ints.tryParse(orderAttr);
        if (order != null) {
            template.setOrder(order);
        }
    }

    private void readMessages(CommonTemplate template, Element root) {
        // Each locMessages element becomes one message keyed by its key attribute, with the
        // trimmed text of its message children stored by lang.
        DomUtil.getChildren(root, "locMessages").forEach(messagesElement -> {
            TemplateLocMessage message = new TemplateLocMessage(messagesElement.getAttribute("key"));
            message.setRole(messagesElement.getAttribute("role"));

            DomUtil.getChildren(messagesElement, "message").forEach(messageElement -> {
                String messageValue = StringUtils.trim(DomUtil.getText(messageElement));
                String locale = messageElement.getAttribute("lang");
                // A blank or missing lang attribute files the text under "default".
                message.getValues().put(StringUtils.isBlank(locale) ? "default" : locale, messageValue);
            });

            template.getMessages().add(message);
        });
    }

    private void readProperties(CommonTemplate template, Element root) {
        // Each property element becomes one TemplateProperty. When attributes are absent,
        // applyPreviousValue and visible default to true, while required, advanced, hide,
        // preferences and dynamic default to false.
        DomUtil.getChildren(root, "property").forEach(propertyElement -> {
            String code = propertyElement.getAttribute("code");
            String caption = propertyElement.getAttribute("caption");
            PropertyType propertyType = PropertyType.findById(propertyElement.getAttribute("propertyType"));
            // When findById returns null, the property falls back to STRING.
            TemplateProperty property = new TemplateProperty(propertyType == null ? PropertyType.STRING : propertyType, code, caption);

            property.setDefaultValue(propertyElement.getAttribute("defaultValue"));
            // A non-empty default is also copied into the current value, so the property starts
            // filled in.
            if (StringUtil.isNotEmpty(property.getDefaultValue())) {
                property.setValue(property.getDefaultValue());
            }
            property.setRelatedProperty(propertyElement.getAttribute("relatedProperty"));
            property.setRequired(getBoolParam(propertyElement, "required", false));
            property.setApplyPreviousValue(getBoolParam(propertyElement, "applyPreviousValue", true));
            property.setAdvanced(getBoolParam(propertyElement, "advanced", false));
            property.setHide(getBoolParam(propertyElement, "hide", false));
            property.setFilterScript(propertyElement.getAttribute("filterScript"));

            // LinkedHashSet keeps document order and drops repeated ids; blank ids are skipped.
            Set<String> options = new LinkedHashSet<>();
            DomUtil.getChildren(propertyElement, "option").forEach(optionElement -> {
                String option = optionElement.getAttribute("id");
                if (!(StringUtils.isBlank(option))) {
                    options.add(option);
                }
            });
            property.setOptions(options);

            property.setSourceName(propertyElement.getAttribute("sourceName"));
            property.setGroup(propertyElement.getAttribute("group"));
            property.setPreferencesProperty(getBoolParam(propertyElement, "preferences", false));
            property.setDynamic(getBoolParam(propertyElement, "dynamic", false));
            property.setVisible(getBoolParam(propertyElement, "visible", true));

            // Same rules as the options: document order, no duplicates, and blank codes ignored.
            Set<String> dependencies = new LinkedHashSet<>();
            DomUtil.getChildren(propertyElement, "dependency").forEach(dependencyElement -> {
                String dependency = dependencyElement.getAttribute("code");
                if (!(StringUtils.isBlank(dependency))) {
                    dependencies.add(dependency);
                }
            });
            property.setDependencyProperties(dependencies);

            property.setValueTemplate(propertyElement.getAttribute("valueTemplate"));

            template.getProperties().add(property);
        });
    }

    /**
     * Blank or absent attributes give the default. Anything else goes through Boolean.valueOf,
     * which is true only for "true" in any letter case, so "yes" or "1" give false even where the
     * default is true.
     */
    private boolean getBoolParam(Element element, String name, boolean defaultValue) {
        String attribute = element.getAttribute(name);
        if (StringUtils.isBlank(attribute)) {
            return defaultValue;
        }

        return Boolean.valueOf(attribute);
    }
}
