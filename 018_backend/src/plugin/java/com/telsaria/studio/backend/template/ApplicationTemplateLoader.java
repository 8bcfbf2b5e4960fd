/*
 * Finds template directories, each marked by a settings.xml file, and builds CommonTemplate
 * objects from that XML and the source files it names. Bundled templates are read on first request
 * and cached by template type in a multimap. loadTemplates reads a given directory afresh on every
 * call. Both paths then keep only the templates whose platform version range and target components
 * fit the given project. readTemplate fills a template from its settings: source files first,
 * which must not be empty, then attributes, description, properties and localized messages.
 */
package com.telsaria.studio.backend.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.VersionRangeUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ApplicationTemplateLoader implements ApplicationComponent {

    public static final String SETTINGS_FILE_NAME = "settings.xml";
    private static final Logger log = com.intellij.openapi.diagnostic.Logger.getInstance(ApplicationTemplateLoader.class);

    /**
     * Holds the unfiltered bundled templates per type. Filtering happens per project on every
     * read, so one cache serves projects on different platform versions.
     */
    private ListMultimap<CommonTemplate.TemplateType, CommonTemplate> allCubaTemplates = ArrayListMultimap.create();
    private final TemplateEngine templateEngine;

    public ApplicationTemplateLoader(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    public static ApplicationTemplateLoader getInstance() {
        return ApplicationManager.getApplication().getComponent(ApplicationTemplateLoader.class);
    }

    /**
     * Does nothing. Templates are read only when getCubaTemplates first asks for a type.
     */
    @PostConstruct
    public void start() {
    }

    /**
     * Loads the bundled templates for the type on first use, then returns a filtered, unmodifiable
     * copy. A type whose directory yields no templates stays empty in the cache, so it is read
     * from disk again on each call.
     */
    public List<CommonTemplate> getCubaTemplates(StudioProject project, @Nonnull CommonTemplate.TemplateType templateType) {
        List<CommonTemplate> commonTemplates = allCubaTemplates.get(templateType);
        if (commonTemplates == null || commonTemplates.isEmpty()) {
            String dir;
            // FRONT_COMPONENT templates are looked up under "polymer/cuba-templates". Every other
            // type is looked up under "sd/cuba-templates".
            switch (templateType) {
                case FRONT_COMPONENT:
                    dir = "polymer/cuba-templates";
                    break;
                default:
                    dir = "sd/cuba-templates";
                    break;
            }
            commonTemplates = loadAllTemplates(templateEngine.getTemplatePath(dir), templateType, true);
            allCubaTemplates.putAll(templateType, commonTemplates);
        }
        List<CommonTemplate> templates = allCubaTemplates.get(templateType);
        if (templates == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(filterTemplates(project, templates));
    }

    @Nonnull
    public CommonTemplate findCubaTemplateByDirName(StudioProject project, CommonTemplate.TemplateType templateType, String dirName) {
        // Searches only the filtered list, so a template that exists but does not fit this
        // project's version or components is reported as not found.
        return getCubaTemplates(project, templateType).stream()
                .filter(dp -> Objects.equals(dirName, dp.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + dirName + "' template not found"));
    }

    /**
     * Not cached: every call walks the directory and parses each settings.xml again.
     */
    public List<CommonTemplate> loadTemplates(StudioProject project, Path baseDir, CommonTemplate.TemplateType templateType, boolean isBase) {
        List<CommonTemplate> templates = loadAllTemplates(baseDir, templateType, isBase);
        return filterTemplates(project, templates);
    }

    /**
     * Keeps templates that pass both checks. The version check runs only when a range is set, and
     * the component check runs only when target components are listed.
     */
    private List<CommonTemplate> filterTemplates(StudioProject project, List<CommonTemplate> list) {
        return list.stream()
                .filter(surfaceScreenTemplate -> {
                    String platformVersionRange = surfaceScreenTemplate.getPlatformVersionRange();
                    if (StringUtils.isNotBlank(platformVersionRange)) {
                        // Reads the project's platform version for each template that has a range.
                        String platformVersion = PlatformVersion.getVersion(project.getProject());
                        boolean matches = VersionRangeUtils.versionMatchesRange(platformVersion, platformVersionRange);
                        if (!matches) {
                            return false;
                        }
                    }

                    List<String> targetComponents = surfaceScreenTemplate.getTargetComponentsAsList();
                    if (!targetComponents.isEmpty()) {
                        Stream<String> projectNameStream = project.allBaseProjects().stream().map(BaseProject::getName);
                        List<String> projectNames = projectNameStream.collect(Collectors.toList());
                        // Every target component must equal some base project name, ignoring case.
                        // For example, targets [global, web] against projects [Global, core] are
                        // rejected, because "web" matches nothing.
                        return targetComponents.stream().allMatch(templateName -> {
                            Stream<String> nameStream = projectNames.stream();
                            return nameStream.anyMatch(projectName -> StringUtils.equalsIgnoreCase(projectName, templateName));
                        });
                    }

                    return true;
                })
                .collect(Collectors.toList());
    }

    public List<CommonTemplate> loadAllTemplates(Path baseDir, CommonTemplate.TemplateType templateType, boolean isBase) {
        List<CommonTemplate> templates = new ArrayList<>();
        try {
            // Templates of each type live in that type's own subdirectory of baseDir.
            Path templatesPath = baseDir.resolve(templateType.getTemplateDirName());
            if (!Files.exists(templatesPath)) {
                // A missing type directory gives an empty, immutable list rather than an error.
                return Collections.emptyList();
            }

            List<Path> templatePaths = new ArrayList<>();
            // Any directory holding settings.xml counts as a template, including templatesPath
            // itself.
            Files.walkFileTree(templatesPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path settings = dir.resolve(SETTINGS_FILE_NAME);
                    if (Files.exists(settings)) {
                        templatePaths.add(dir);
                        // Skipping the subtree means settings.xml files nested inside a template's
                        // directory are never read as separate templates.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Templates are parsed only after the walk ends. An IllegalArgumentException from
            // readTemplate is not caught here and stops the whole load.
            for (Path templatePath : templatePaths) {
                CommonTemplate template = readTemplate(templatePath);
                template.setBase(isBase);
                template.setTemplateType(templateType);
                templates.add(template);
            }

        } catch (IOException e) {
            String msg = "Cannot load ";
            msg += (isBase ? "CUBA" : "Project") + " templates";
            log.error(msg, e);
        }

        return templates;
    }


    /**
     * Requires the directory and its settings.xml to exist, and at least one source entry whose
     * file exists. Otherwise it throws IllegalArgumentException.
     */
    public CommonTemplate readTemplate(Path templatePath) {
        if (!Files.exists(templatePath)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settingsPath = templatePath.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsPath)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Element settingsEl = StudioXml.parse(settingsPath).getDocumentElement();

        List<CommonTemplate.SourceFileItem> sourceFileItems = readSourceFileItems(templatePath, settingsEl);
        if (sourceFileItems.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templatePath);
        }

        CommonTemplate commonTemplate = new CommonTemplate();
        commonTemplate.setSourceFileItems(sourceFileItems);
        // The directory name becomes the template's id, so it tells templates of one type apart.
        commonTemplate.setDirName(templatePath.getFileName().toString());
        // The DOM getAttribute returns an empty string for a missing attribute, so these fields
        // are "" rather than null when absent.
        commonTemplate.setName(settingsEl.getAttribute("name"));
        commonTemplate.setIcon(settingsEl.getAttribute("icon"));
        commonTemplate.setPlatformVersionRange(settingsEl.getAttribute("platformVersionRange"));
        commonTemplate.setTargetComponents(settingsEl.getAttribute("targetComponents"));
        commonTemplate.setPolymerVersion(settingsEl.getAttribute("polymerVersion"));

        readDescription(commonTemplate, settingsEl);

        readProperties(commonTemplate, settingsEl);

        readMessages(commonTemplate, settingsEl);

        return commonTemplate;
    }

    private List<CommonTemplate.SourceFileItem> readSourceFileItems(Path templateDir, Element commonTemplateElement) {
        List<CommonTemplate.SourceFileItem> sourceFileItems = new ArrayList<>();
        // Reads each <source> child of the settings root in document order, using its name,
        // fileExt, templateFileName and group.
        for (Element sourceElement : DomUtil.getChildren(commonTemplateElement, "source")) {
            String sourceName = sourceElement.getAttribute("name");
            String fileExt = sourceElement.getAttribute("fileExt");
            String templateFileName = sourceElement.getAttribute("templateFileName");

            CommonTemplate.SourceFileItem sourceFileItem = new CommonTemplate.SourceFileItem(sourceName, fileExt);
            sourceFileItem.setTemplateFileName(templateFileName);
            sourceFileItem.setGroup(sourceElement.getAttribute("group"));

            Path sourcePath = sourceFileItem.resolveSourcePath(templateDir);
            // A source whose file does not exist is dropped silently. If all are dropped,
            // readTemplate rejects the template.
            if (Files.exists(sourcePath)) {
                String code = StudioFiles.readString(sourcePath);
                sourceFileItem.setSourceCode(code);
                sourceFileItems.add(sourceFileItem);
            }
        }
        return sourceFileItems;
    }

    private void readDescription(CommonTemplate commonTemplate, Element commonTemplateElement) {
        Element descriptionEl = DomUtil.getChild(commonTemplateElement, "description");
        if (descriptionEl == null) {
            commonTemplate.setDescription(null);
        } else {
            String description = DomUtil.getText(descriptionEl);
            // Whitespace-only or empty description text becomes null, the same as a missing
            // <description> element.
            commonTemplate.setDescription(StringUtils.trimToNull(description));
        }
    }

    private void readMessages(CommonTemplate commonTemplate, Element commonTemplateElement) {
        // Each <locMessages> element becomes one message with its key and role. Each <message>
        // child adds a trimmed text under its lang.
        Iterable<Element> locMessageEls = DomUtil.getChildren(commonTemplateElement, "locMessages");
        for (Element locMessageEl : locMessageEls) {
            TemplateLocMessage locMessage = new TemplateLocMessage(locMessageEl.getAttribute("key"));
            locMessage.setRole(locMessageEl.getAttribute("role"));
            Iterable<Element> messageEls = DomUtil.getChildren(locMessageEl, "message");
            for (Element messageEl : messageEls) {
                String message = StringUtils.trim(DomUtil.getText(messageEl));
                String localeId = messageEl.getAttribute("lang");

                // A message with a blank or missing lang is stored under the key "default".
                if (StringUtils.isBlank(localeId)) {
                    locMessage.getValues().put("default", message);
                } else {
                    locMessage.getValues().put(localeId, message);
                }
            }
            commonTemplate.getMessages().add(locMessage);
        }
    }

    private void readProperties(CommonTemplate commonTemplate, Element commonTemplateElement) {
        Iterable<Element> propertyEls = DomUtil.getChildren(commonTemplateElement, "property");
        for (Element propertyEl : propertyEls) {
            String code = propertyEl.getAttribute("code");
            String caption = propertyEl.getAttribute("caption");
            // An unknown or missing propertyType falls back to STRING.
            TemplateProperty.PropertyType propertyType = TemplateProperty.PropertyType.findById(propertyEl.getAttribute("propertyType"));

            TemplateProperty property = new TemplateProperty(propertyType == null ? TemplateProperty.PropertyType.STRING : propertyType, code, caption, null, commonTemplate);

            property.setDefaultValue(propertyEl.getAttribute("defaultValue"));
            // A non-empty default value also becomes the starting value. An empty default leaves
            // the value as the constructor set it.
            if (!StringUtil.isEmpty(property.getDefaultValue())) {
                property.setValue(property.getDefaultValue());
            }

            property.setRelatedProperty(propertyEl.getAttribute("relatedProperty"));

            // Missing or blank flags take the defaults given here: applyPreviousValue and visible
            // default to true, and the other flags default to false.
            property.setRequired(getBoolParam(propertyEl, "required", false));
            property.setApplyPreviousValue(getBoolParam(propertyEl, "applyPreviousValue", true));
            property.setAdvanced(getBoolParam(propertyEl, "advanced", false));
            property.setHide(getBoolParam(propertyEl, "hide", false));
            property.setFilterScript(propertyEl.getAttribute("filterScript"));

            // A LinkedHashSet keeps option ids in document order, drops duplicates, and skips
            // blank ids.
            Set<String> options = new LinkedHashSet<>();
            Iterable<Element> optionEls = DomUtil.getChildren(propertyEl, "option");
            for (Element optionsEl : optionEls) {
                String optionId = optionsEl.getAttribute("id");
                if (StringUtils.isNotBlank(optionId)) {
                    options.add(optionId);
                }
            }

            property.setOptions(options);
            property.setSourceName(propertyEl.getAttribute("sourceName"));
            property.setGroup(propertyEl.getAttribute("group"));

            property.setPreferencesProperty(getBoolParam(propertyEl, "preferences", false));

            property.setDynamic(getBoolParam(propertyEl, "dynamic", false));
            property.setVisible(getBoolParam(propertyEl, "visible", true));

            // Dependency codes are collected the same way as options: ordered, unique and
            // non-blank.
            Set<String> dependencyProperties = new LinkedHashSet<>();
            Iterable<Element> dependencyPropertyEls = DomUtil.getChildren(propertyEl, "dependency");
            for (Element dependencyPropertyEl : dependencyPropertyEls) {
                String dependencyPropertyCode = dependencyPropertyEl.getAttribute("code");
                if (StringUtils.isNotBlank(dependencyPropertyCode)) {
                    dependencyProperties.add(dependencyPropertyCode);
                }
            }
            property.setDependencyProperties(dependencyProperties);
            property.setValueTemplate(propertyEl.getAttribute("valueTemplate"));

            commonTemplate.getProperties().add(property);
        }
    }

    /**
     * Blank means the default. Otherwise Boolean.valueOf is true only for "true", ignoring case,
     * so required="yes" gives false.
     */
    private boolean getBoolParam(Element el, String attr, boolean defaultValue) {
        String stringValue = el.getAttribute(attr);
        return StringUtils.isBlank(stringValue) ? defaultValue : Boolean.valueOf(stringValue).booleanValue();
    }
}
