/*
 * Turns template directories on disk into CommonTemplate objects and narrows them to those that
 * fit a given project. getCubaTemplates and loadTemplates both call loadAllTemplates, which walks
 * a type-specific subdirectory for settings.xml files and hands each such directory to
 * readTemplate. readTemplate parses the XML into source files, resource file mappings, steps,
 * properties and localized messages. filterTemplates then keeps the templates whose platform
 * version range and target components fit the project. Only the built-in templates from
 * getCubaTemplates share state: a per-type cache bound to one project.
 */
package com.telsaria.studio.backend.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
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

/**
 * Reads templates from directories that contain settings.xml. Built-in templates are cached per
 * template type for the project that last requested them.
 */
public class ApplicationTemplateLoader implements ApplicationComponent {

    /**
     * Resolves the bundled template trees by relative name in getCubaTemplates.
     */
    private final TemplateEngine templateEngine;

    public static final String SETTINGS_FILE_NAME = "settings.xml";
    public static final String PROJECT_TEMPLATE_DIR = "studio-templates";
    private static final Logger log = Logger.getInstance(ApplicationTemplateLoader.class);

    public ApplicationTemplateLoader() {
        this.templateEngine = TemplateEngine.getInstance();
    }

    /**
     * Holds unfiltered built-in templates per type. It is cleared whenever a different project
     * asks, so it holds one project's templates at a time.
     */
    private ListMultimap<CommonTemplate.TemplateType, CommonTemplate> allCubaTemplates = ArrayListMultimap.create();

    /**
     * Held weakly so the cache does not keep a closed project reachable; getCubaTemplates compares
     * it by identity.
     */
    private WeakReference<Project> cachedProject = new WeakReference<>(null);

    public static ApplicationTemplateLoader getInstance() {
        return ApplicationManager.getApplication().getComponent(ApplicationTemplateLoader.class);
    }

    @PostConstruct
    public void start() {

    }

    /**
     * The unfiltered list is cached per type for the project that last requested it. Filtering by project
     * runs on every call. Guava's multimap get returns an empty list rather than null, so an empty
     * result is what triggers loading. A type that loads no templates is scanned again on each
     * call.
     */
    public List<CommonTemplate> getCubaTemplates(StudioProject project, @Nonnull CommonTemplate.TemplateType templateType) {
        // Comparison is by reference: a different Project object, or a collected one whose get()
        // returns null, wipes the cache for all types.
        if (cachedProject.get() != project.getProject()) {
            allCubaTemplates.clear();
            cachedProject = new WeakReference<>(project.getProject());
        }
        List<CommonTemplate> list = allCubaTemplates.get(templateType);
        if (list == null || list.isEmpty()) {
            // load list of templates
            String cubaTemplatePath;

            // FRONT_COMPONENT templates come from the polymer tree and every other type shares the
            // sd tree; loadAllTemplates then narrows each to the type's own subdirectory.
            switch (templateType) {
                case FRONT_COMPONENT: {
                    cubaTemplatePath = "polymer/cuba-templates";
                    break;
                }
                default:
                    cubaTemplatePath = "sd/cuba-templates";
            }

            Path cubaTemplateDir = templateEngine.getTemplatePath(cubaTemplatePath);

            List<CommonTemplate> cubaTemplates = loadAllTemplates(project.getProject(), cubaTemplateDir, templateType, true);
            allCubaTemplates.putAll(templateType, cubaTemplates);
        }

        // Shadows the field; ArrayListMultimap.get returns a possibly empty list rather than null.
        List<CommonTemplate> allCubaTemplates = this.allCubaTemplates.get(templateType);
        if (allCubaTemplates == null)
            return Collections.emptyList();

        // filterTemplates collects into a new list on each call, so callers get an unmodifiable
        // list that later cache reloads do not change.
        return Collections.unmodifiableList(filterTemplates(project, allCubaTemplates));
    }

    @Nonnull
    public CommonTemplate findCubaTemplateByDirName(StudioProject project, CommonTemplate.TemplateType templateType, String dirName) {
        // Searches only templates that survive project filtering. The first match by directory
        // name wins, and no match raises IllegalArgumentException.
        return getCubaTemplates(project, templateType).stream()
                .filter(t -> Objects.equals(dirName, t.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + dirName + "' template not found"));
    }

    /**
     * Unlike getCubaTemplates, this reads the directory again on every call, with no caching,
     * before filtering.
     */
    public List<CommonTemplate> loadTemplates(StudioProject project, Path dirPath,
                                              CommonTemplate.TemplateType templateType, boolean base) {
        return filterTemplates(project, loadAllTemplates(project.getProject(), dirPath, templateType, base));
    }

    /**
     * A template is kept when its version range is blank or matches the project's platform
     * version, and each listed target component names some base project, ignoring case. For
     * example, targets [web] with base projects Core and Web keep it, while [web, portal] with the
     * same projects drop it.
     */
    private List<CommonTemplate> filterTemplates(StudioProject project, List<CommonTemplate> cubaTemplates) {
        return cubaTemplates.stream()
                .filter(ct -> {
                    String platformVersionRange = ct.getPlatformVersionRange();

                    if (StringUtils.isNotBlank(platformVersionRange)
                            && !VersionRangeUtils.versionMatchesRange(PlatformVersion.getVersion(project.getProject()), platformVersionRange)) {
                        return false;
                    }

                    List<String> c = ct.getTargetComponentsAsList();
                    if (!c.isEmpty()) {
                        List<String> projectNames = project.allBaseProjects().stream()
                                .map(BaseProject::getName)
                                .collect(Collectors.toList());
                        return c.stream().allMatch(t ->
                                projectNames.stream().anyMatch(name -> StringUtils.equalsIgnoreCase(name, t)));
                    }
                    return true;
                }).collect(Collectors.toList());

    }

    public List<CommonTemplate> loadAllTemplates(Project project, Path dirPath,
                                                 CommonTemplate.TemplateType templateType, boolean base) {
        List<CommonTemplate> templates = new ArrayList<>();

        try {
            // The type's directory name is appended to dirPath. If that directory is absent, the
            // result is an empty immutable list rather than the mutable one built below.
            Path templatePath = dirPath.resolve(templateType.getTemplateDirName());
            if (!Files.exists(templatePath)) {
                return Collections.emptyList();
            }

            final List<Path> templateDirs = new ArrayList<>();
            // collect every directory that holds a template settings file
            Files.walkFileTree(templatePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    // The walk still descends into a template's subdirectories, so a nested
                    // directory with its own settings.xml is loaded as a separate template.
                    // templatePath itself also counts when it holds one.
                    if (Files.exists(dir.resolve(SETTINGS_FILE_NAME)))
                        templateDirs.add(dir);

                    return FileVisitResult.CONTINUE;
                }
            });

            // Each template is read on its own: a failure is logged at debug level and shown as a
            // warning notification, and the remaining directories are still loaded.
            for (Path templateDir : templateDirs) {
                try {
                    CommonTemplate commonTemplate = readTemplate(project, templateDir);
                    // The base flag and the type come from the caller, not from settings.xml.
                    commonTemplate.setBase(base);
                    commonTemplate.setTemplateType(templateType);
                    templates.add(commonTemplate);
                } catch (Exception e) {
                    log.debug(e);
                    CubaNotificationsManager.showNotification("Error during template loading", e.getMessage(),
                            NotificationType.WARNING);
                }
            }
        } catch (IOException e) {
            // Only the directory walk can throw here, and it finishes before any template is read,
            // so this path returns an empty list.
            log.warn("Cannot load " + (base ? "CUBA" : "Project") + " templates", e);
        }

        return templates;
    }

    /**
     * Fails fast with IllegalArgumentException when the directory, its settings.xml or every
     * declared source file is missing; loadAllTemplates reports that per template.
     */
    public CommonTemplate readTemplate(Project project, Path templatePath) {
        if (!Files.exists(templatePath)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settingsPath = templatePath.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsPath)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Document xmlDoc = StudioXml.parse(settingsPath);
        Element rootElement = xmlDoc.getDocumentElement();

        List<CommonTemplate.SourceFileItem> sourceFileItems = readSourceFileItems(templatePath, rootElement);
        if (sourceFileItems.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templatePath);
        }

        List<CommonTemplate.ResourceFileItem> resourceItems = readResourceFileItems(project, templatePath, rootElement);

        CommonTemplate template = new CommonTemplate();
        template.setSourceFileItems(sourceFileItems);
        template.setResourceFileItems(resourceItems);
        template.setDirName(templatePath.getFileName().toString());
        // DOM getAttribute returns an empty string for an absent attribute, so these fields end up
        // empty rather than null.
        template.setName(rootElement.getAttribute("name"));
        template.setIcon(rootElement.getAttribute("icon"));
        template.setPlatformVersionRange(rootElement.getAttribute("platformVersionRange"));
        template.setTargetComponents(rootElement.getAttribute("targetComponents"));
        template.setPolymerVersion(rootElement.getAttribute("polymerVersion"));
        readOrder(template, rootElement);
        readDescription(template, rootElement);
        // Must run before readProperties, which looks up each property's step by index in the list
        // set here.
        readSteps(template, rootElement);
        readProperties(template, rootElement);
        readMessages(template, rootElement);

        return template;
    }

    /**
     * Steps from all <steps> elements are merged and sorted by ascending order, and the stable
     * sort keeps document order for equal values. A missing or non-numeric order makes
     * Integer.valueOf throw and fails the whole template. With no steps, one default step is added
     * so that index 0 always exists.
     */
    private void readSteps(CommonTemplate template, Element rootElement) {
        List<TemplateStep> templateSteps = new ArrayList<>();
        for (Element stepsEl : DomUtil.getChildren(rootElement, "steps")) {
            for (Element stepEl : DomUtil.getChildren(stepsEl, "step")) {
                templateSteps.add(
                        new TemplateStep(
                                stepEl.getAttribute("name"),
                                Integer.valueOf(stepEl.getAttribute("order"))
                        )
                );
            }
        }
        templateSteps.sort(Comparator.comparing(TemplateStep::getOrder));
        if (templateSteps.isEmpty()) {
            templateSteps.add(TemplateStep.getDefaultTemplateStep());
        }
        template.setTemplateSteps(templateSteps);
    }

    /**
     * A <source> whose resolved file does not exist is dropped without warning; readTemplate fails
     * only when none remain.
     */
    private List<CommonTemplate.SourceFileItem> readSourceFileItems(Path templatePath, Element rootElement) {
        List<CommonTemplate.SourceFileItem> list = new ArrayList<>();

        for (Element source : DomUtil.getChildren(rootElement, "source")) {
            String name = source.getAttribute("name");
            String fileExt = source.getAttribute("fileExt");
            String templateFileName = source.getAttribute("templateFileName");

            CommonTemplate.SourceFileItem sourceFileItem = new CommonTemplate.SourceFileItem(name, fileExt);
            sourceFileItem.setTemplateFileName(templateFileName);
            sourceFileItem.setGroup(source.getAttribute("group"));

            Path sourceFilePath = sourceFileItem.resolveSourcePath(templatePath);

            if (Files.exists(sourceFilePath)) {
                sourceFileItem.setSourceCode(StudioFiles.readString(sourceFilePath));
                list.add(sourceFileItem);
            }
        }

        return list;
    }

    /**
     * Each <resource> maps matching files under the template directory to destinations under the
     * web module's content root. For example, copyTo "assets" and a match "img/a.png" give
     * webRoot/assets/img/a.png. A resource without fileMask or copyTo is skipped, and a scan error
     * logs and drops just that resource.
     */
    private List<CommonTemplate.ResourceFileItem> readResourceFileItems(Project project, Path templatePath, Element rootElement) {
        List<CommonTemplate.ResourceFileItem> list = new ArrayList<>();

        for (Element resource : DomUtil.getChildren(rootElement, "resource")) {
            boolean computable = getBoolParam(resource, "computable", false);

            String fileMask = getChildNodeValueByTagName(resource, "fileMask");
            String copyTo = getChildNodeValueByTagName(resource, "copyTo");
            if (copyTo == null || fileMask == null)
                continue;

            String regex = maskToRegex(fileMask);
            Path basePath = Paths.get(getWebSrcDirectory(project)).resolve(copyTo);

            // Files.walk includes templatePath itself, whose relative path is "", and every
            // directory, so a mask such as "*" matches those too. settings.xml and source files
            // are matched like any other file.
            try (Stream<Path> paths = Files.walk(templatePath)) {
                Map<Path, Path> files = paths
                        .filter(p -> templatePath.relativize(p).toString().matches(regex))
                        .collect(Collectors.toMap(
                                path -> path,
                                path -> basePath.resolve(templatePath.relativize(path).toString()))
                        );

                CommonTemplate.ResourceFileItem resourceFile = new CommonTemplate.ResourceFileItem(computable);
                list.add(resourceFile);
                resourceFile.setFiles(files);

            } catch (IOException e) {
                log.error("An error occurred during file scanning", e);
            }
        }
        return list;
    }

    /**
     * Converts a wildcard mask into a regex that must match the whole relative path: '?' is one
     * character, '*' is any run including separators, and everything else is literal. For example,
     * "*.png" becomes .*? followed by quoted '.', 'p', 'n', 'g', which matches both "a.png" and
     * "img/a.png".
     */
    private static String maskToRegex(String fileMask) {
        StringBuilder sb = new StringBuilder();
        for (char ch : fileMask.toCharArray()) {
            if (ch == '?')
                sb.append('.');
            else if (ch == '*')
                sb.append(".*?");
            else
                sb.append(Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    @Nullable
    public static String getWebSrcDirectory(Project project) {
        return ModuleRootManager
                .getInstance(Objects.requireNonNull(CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.WEB)))
                .getContentRoots()[0]
                .getPath();
    }

    @Nullable
    private String getChildNodeValueByTagName(Element parent, String name) {
        NodeList nodesWithNameList = parent.getElementsByTagName(name);
        if (nodesWithNameList.getLength() > 0)
            return nodesWithNameList.item(0).getTextContent();

        return null;
    }

    /**
     * Whitespace-only text becomes null, the same as a missing element.
     */
    private void readDescription(CommonTemplate template, Element rootElement) {
        Element description = DomUtil.getChild(rootElement, "description");

        if (description == null) {
            template.setDescription(null);
        } else {
            template.setDescription(StringUtils.trimToNull(DomUtil.getText(description)));
        }
    }

    /**
     * Ints.tryParse returns null for the empty string of a missing attribute or for non-numeric
     * text, and that leaves the template's existing order untouched.
     */
    private void readOrder(CommonTemplate template, Element rootElement) {
        Integer i = Ints.tryParse(rootElement.getAttribute("order"));
        if (i != null)
            template.setOrder(i);
    }

    /**
     * One TemplateLocMessage is built per <locMessages>, and each trimmed <message> value is
     * stored under its lang. A blank lang is stored under "default".
     */
    private void readMessages(CommonTemplate template, Element rootElement) {
        for (Element locMessages: DomUtil.getChildren(rootElement, "locMessages")) {
            TemplateLocMessage locMessage = new TemplateLocMessage(locMessages.getAttribute("key"));
            locMessage.setExpressionKey(locMessages.getAttribute("expressionKey"));
            for (Element locEl: DomUtil.getChildren(locMessages, "message")) {
                String value = StringUtils.trim(DomUtil.getText(locEl));
                String lang = locEl.getAttribute("lang");
                if (StringUtils.isBlank(lang))
                    lang = "default";

                locMessage.getValues().put(
                        lang,
                        value
                );
            }
            template.getMessages().add(locMessage);
        }
    }

    private void readProperties(CommonTemplate template, Element rootElement) {
        for (Element propertyEl: DomUtil.getChildren(rootElement, "property")) {
            String code = propertyEl.getAttribute("code");
            String caption = propertyEl.getAttribute("caption");
            // When findById yields null, the property is created as STRING below.
            TemplateProperty.PropertyType propertyType = TemplateProperty.PropertyType.findById(propertyEl.getAttribute("propertyType"));
            String stepName = propertyEl.getAttribute("step");
            // The step attribute is an index into the sorted step list, not a step's order value,
            // and blank means 0. For example, step="1" picks the second step after sorting.
            // Non-numeric text throws NumberFormatException and an index past the end throws
            // IndexOutOfBoundsException, and either fails the template.
            TemplateStep step = template.getTemplateSteps().get(
                    Optional.of(stepName)
                    .filter(StringUtils::isNotBlank)
                    .map(Integer::valueOf)
                    .orElse(0)
            );
            TemplateProperty property = new TemplateProperty(
                    propertyType == null ? TemplateProperty.PropertyType.STRING : propertyType,
                    code,
                    caption,
                    step,
                    template
            );
            property.setDefaultValue(propertyEl.getAttribute("defaultValue"));
            // A non-empty default also becomes the initial value.
            if (StringUtil.isNotEmpty(property.getDefaultValue()))
                property.setValue(property.getDefaultValue());
            property.setRelatedProperty(propertyEl.getAttribute("relatedProperty"));
            property.setRequired(getBoolParam(propertyEl, "required", false));
            // applyPreviousValue and visible default to true when their attribute is blank; the
            // other flags default to false.
            property.setApplyPreviousValue(getBoolParam(propertyEl, "applyPreviousValue", true));
            property.setAdvanced(getBoolParam(propertyEl, "advanced", false));
            property.setHide(getBoolParam(propertyEl, "hide", false));
            property.setFilterScript(propertyEl.getAttribute("filterScript"));
            // The LinkedHashSet keeps document order and drops duplicate ids; blank ids are
            // skipped.
            Set<String> options = new LinkedHashSet<>();
            for (Element option: DomUtil.getChildren(propertyEl, "option")) {
                String id = option.getAttribute("id");
                if (StringUtils.isNotBlank(id))
                    options.add(id);
            }
            property.setOptions(options);
            property.setSourceName(propertyEl.getAttribute("sourceName"));
            property.setGroup(propertyEl.getAttribute("group"));
            property.setPreferencesProperty(getBoolParam(propertyEl, "preferences", false));
            property.setDynamic(getBoolParam(propertyEl, "dynamic", false));
            property.setVisible(getBoolParam(propertyEl, "visible", true));
            // Dependencies come from each element's code attribute and follow the same ordering,
            // deduplication and blank-skipping rules as options.
            LinkedHashSet<String> dependencies = new LinkedHashSet<>();
            for (Element option: DomUtil.getChildren(propertyEl, "dependency")) {
                String id = option.getAttribute("code");
                if (StringUtils.isNotBlank(id))
                    dependencies.add(id);
            }
            property.setDependencyProperties(dependencies);
            property.setValueTemplate(propertyEl.getAttribute("valueTemplate"));

            template.getProperties().add(property);
        }
    }

    /**
     * A blank attribute yields the default. Otherwise only "true", in any case, counts as true, so
     * "yes" or "1" gives false even when the default is true.
     */
    private boolean getBoolParam(Element element, String attr, boolean defaultVal) {
        String value = element.getAttribute(attr);
        if (StringUtils.isBlank(value))
            return defaultVal;

        return Boolean.valueOf(value);
    }
}
