/*
 * Reads template directories from disk into CommonTemplate objects and narrows them to the ones a
 * given project can use. loadAllTemplates walks the type subfolder of a template root, and
 * readTemplate parses each template's settings.xml together with its source files, description,
 * properties and localized messages. filterTemplates then drops templates whose platform version
 * range or target components do not fit the project. getCubaTemplates caches the unfiltered
 * templates per type in a multimap held by the loader and filters them on each call, so one cache
 * can serve projects with different platform versions.
 */
package com.telsaria.studio.backend.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.templates.TemplateDirVisitor;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.base.BaseProject;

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

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationTemplateLoader {

    public static final String SETTINGS_FILE_NAME = "settings.xml";

    private Logger log = LoggerFactory.getLogger(TemplateLoader.class);

    private final TemplateEngine templateEngine;

    /**
     * Unfiltered templates per type, filled lazily by getCubaTemplates; the shown code only
     * appends to it and never removes entries.
     */
    private ListMultimap<CommonTemplate.TemplateType, CommonTemplate> allCubaTemplates =
            ArrayListMultimap.create();

    public ApplicationTemplateLoader(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    @PostConstruct
    public void start() {

    }

    public List<CommonTemplate> getCubaTemplates(Project project,
                                                 @Nonnull CommonTemplate.TemplateType templateType) {
        // A type is loaded only while its cached list is empty, so a type whose folder yields no
        // templates is read from disk again on every call.
        List<CommonTemplate> commonTemplates = allCubaTemplates.get(templateType);
        if (commonTemplates == null || commonTemplates.isEmpty()) {
            String templatesDir;
            // POLYMER_COMPONENT templates come from polymer/cuba-templates, and every other type
            // shares sd/cuba-templates; loadAllTemplates then adds the type's own subfolder
            // beneath that root.
            switch (templateType) {
                case POLYMER_COMPONENT:
                    templatesDir = "polymer/cuba-templates";
                    break;
                default:
                    templatesDir = "sd/cuba-templates";
            }
            Path customTemplatePath = templateEngine.getTemplatePath(templatesDir);
            // Templates from these built-in folders are flagged as base (isBase true).
            List<CommonTemplate> loadedTemplates = loadAllTemplates(customTemplatePath, templateType, true);
            allCubaTemplates.putAll(templateType, loadedTemplates);
        }
        commonTemplates = allCubaTemplates.get(templateType);
        if (commonTemplates == null) {
            return Collections.emptyList();
        }
        // filterTemplates collects into a new list on each call, checked against this project;
        // wrapping it makes the returned list read-only for the caller.
        return Collections.unmodifiableList(filterTemplates(project, commonTemplates));
    }

    @Nonnull
    public CommonTemplate findCubaTemplateByDirName(Project project,
                                                    CommonTemplate.TemplateType templateType,
                                                    String templateDirName) {
        // Returns the first template whose directory name equals templateDirName exactly. A
        // template that exists but is filtered out for this project counts as not found and raises
        // IllegalArgumentException.
        return getCubaTemplates(project, templateType).stream()
                .filter(commonTemplate -> Objects.equals(templateDirName, commonTemplate.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + templateDirName + "' template not found"));
    }

    /**
     * Unlike getCubaTemplates, this reads from the given root on every call with no caching, and
     * the caller chooses the base flag.
     */
    public List<CommonTemplate> loadTemplates(Project project,
                                              Path commonTemplatePath,
                                              CommonTemplate.TemplateType templateType,
                                              boolean isBase) {
        List<CommonTemplate> commonTemplates = loadAllTemplates(commonTemplatePath, templateType, isBase);
        return filterTemplates(project, commonTemplates);
    }

    /**
     * Keeps a template only if both checks pass. A blank platformVersionRange skips the version
     * check, and an empty target list skips the component check. Every target must equal some base
     * project name, ignoring case: targets [web, core] against projects [CORE, Web, Gui] pass,
     * while [web, portal] fail.
     */
    private List<CommonTemplate> filterTemplates(Project project, List<CommonTemplate> templates) {
        return templates.stream().filter(template -> {
            String platformVersionRange = template.getPlatformVersionRange();
            if (StringUtils.isNotBlank(platformVersionRange)
                    && !templateEngine.versionMatchingRange(project.getBaseProjectsGroup().getPlatformVersion(), platformVersionRange)) {
                return false;
            }
            List<String> targetComponents = template.getTargetComponentsAsList();
            if (!targetComponents.isEmpty()) {
                // Built inside the lambda, once per template that declares targets.
                List<String> allComponentNames = project.allBaseProjects().stream()
                        .map(BaseProject::getName)
                        .collect(Collectors.toList());
                return targetComponents.stream()
                        .allMatch(componentName -> allComponentNames.stream()
                                .anyMatch(projectComponentName -> StringUtils.equalsIgnoreCase(projectComponentName, componentName)));
            }
            return true;
        }).collect(Collectors.toList());
    }

    public List<CommonTemplate> loadAllTemplates(Path commonTemplatePath, CommonTemplate.TemplateType templateType,
                                                 boolean isBase) {
        List<CommonTemplate> result = new ArrayList<>();
        try {
            // Templates of a type live in a subfolder named by the type's getTemplateDirName; a
            // missing subfolder gives an empty list rather than an error.
            Path templateTypePath = commonTemplatePath.resolve(templateType.getTemplateDirName());
            if (!Files.exists(templateTypePath)) {
                return Collections.emptyList();
            }
            List<Path> templates = new ArrayList<>();
            // The visitor receives this loader and the list, and each path left in the list after
            // the walk is read as one template directory.
            Files.walkFileTree(templateTypePath, new TemplateDirVisitor(this, templates));

            for (Path templatePath : templates) {
                // IllegalArgumentException from readTemplate is not caught here, so one malformed
                // template directory stops the whole load.
                CommonTemplate commonTemplate = readTemplate(templatePath);
                // The base flag and type come from the caller, not from settings.xml.
                commonTemplate.setBase(isBase);
                commonTemplate.setTemplateType(templateType);
                result.add(commonTemplate);
            }
        } catch (IOException e) {
            // readTemplate declares no checked exceptions, so only the tree walk can raise
            // IOException, and it does so before any template is read; this path logs and returns
            // an empty list, naming CUBA or Project templates by isBase.
            String errorMsg = "Cannot load " + (isBase ? "CUBA" : "Project") + " templates";
            log.error(errorMsg, e);
        }
        return result;
    }

    /**
     * Requires the directory and its settings.xml to exist and at least one declared source file
     * to be present on disk, otherwise it throws IllegalArgumentException. The directory's last
     * path segment becomes dirName, which findCubaTemplateByDirName matches on.
     */
    public CommonTemplate readTemplate(Path templatePath) {
        if (!Files.exists(templatePath)) {
            throw new IllegalArgumentException("Template path does not exist");
        }
        Path settingsPath = templatePath.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsPath)) {
            throw new IllegalArgumentException("Settings does not exist");
        }
        Document doc = StudioXml.parse(settingsPath);
        Element templateElem = doc.getDocumentElement();

        List<CommonTemplate.SourceFileItem> sourceFileItems = readSourceFileItems(templatePath, templateElem);
        if (sourceFileItems.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templatePath);
        }

        CommonTemplate commonTemplate = new CommonTemplate();
        commonTemplate.setSourceFileItems(sourceFileItems);
        commonTemplate.setDirName(templatePath.getFileName().toString());
        // DOM getAttribute returns an empty string for an absent attribute, so a template without
        // platformVersionRange or targetComponents passes filterTemplates unrestricted.
        String name = templateElem.getAttribute("name");
        commonTemplate.setName(name);
        commonTemplate.setIcon(templateElem.getAttribute("icon"));
        commonTemplate.setPlatformVersionRange(templateElem.getAttribute("platformVersionRange"));
        commonTemplate.setTargetComponents(templateElem.getAttribute("targetComponents"));
        commonTemplate.setPolymerVersion(templateElem.getAttribute("polymerVersion"));
        readDescription(commonTemplate, templateElem);
        readProperties(commonTemplate, templateElem);
        readMessages(commonTemplate, templateElem);
        return commonTemplate;
    }

    /**
     * Each source element whose resolved file exists is read into memory. An element pointing at a
     * missing file is dropped without error, so readTemplate fails only when every declared source
     * is missing.
     */
    private List<CommonTemplate.SourceFileItem> readSourceFileItems(Path templatePath, Element templateElem) {
        List<CommonTemplate.SourceFileItem> items = new ArrayList<>();
        for (Element sourceElem : DomUtil.getChildren(templateElem, "source")) {
            String name = sourceElem.getAttribute("name");
            String fileExt = sourceElem.getAttribute("fileExt");
            String templateFileName = sourceElem.getAttribute("templateFileName");

            CommonTemplate.SourceFileItem sourceFileItem = new CommonTemplate.SourceFileItem(name, fileExt);
            sourceFileItem.setTemplateFileName(templateFileName);
            sourceFileItem.setGroup(sourceElem.getAttribute("group"));

            Path sourcePath = sourceFileItem.resolveSourcePath(templatePath);
            if (Files.exists(sourcePath)) {
                String sourceCode = StudioFiles.readString(sourcePath);
                sourceFileItem.setSourceCode(sourceCode);

                items.add(sourceFileItem);
            }
        }
        return items;
    }

    /**
     * A missing description element and whitespace-only description text both end up as null.
     */
    private void readDescription(CommonTemplate template, Element templateElem) {
        Element descriptionElem = DomUtil.getChild(templateElem, "description");
        if (descriptionElem == null) {
            template.setDescription(null);
        } else {
            template.setDescription(StringUtils.trimToNull(DomUtil.getText(descriptionElem)));
        }
    }

    /**
     * Builds one TemplateLocMessage per locMessages element, keyed by its key attribute. Each
     * message child is stored under its lang, or under "default" when lang is blank; two children
     * with the same lang leave the later value.
     */
    private void readMessages(CommonTemplate template, Element templateElem) {
        for (Element locMessagesElem : DomUtil.getChildren(templateElem, "locMessages")) {
            TemplateLocMessage locMessage = new TemplateLocMessage(locMessagesElem.getAttribute("key"));
            locMessage.setRole(locMessagesElem.getAttribute("role"));

            for (Element messageElem : DomUtil.getChildren(locMessagesElem, "message")) {
                // Surrounding whitespace is stripped from the message text.
                String value = StringUtils.trim(DomUtil.getText(messageElem));
                String lang = messageElem.getAttribute("lang");

                locMessage.getValues().put(StringUtils.isBlank(lang) ? "default" : lang, value);
            }

            template.getMessages().add(locMessage);
        }
    }

    private void readProperties(CommonTemplate template, Element templateElem) {
        for (Element propertyElem : DomUtil.getChildren(templateElem, "property")) {
            String code = propertyElem.getAttribute("code");
            String caption = propertyElem.getAttribute("caption");
            String propertyTypeId = propertyElem.getAttribute("propertyType");
            // When findById returns null for the given id, the property becomes a STRING property.
            TemplateProperty.PropertyType propertyTypeValue = TemplateProperty.PropertyType.findById(propertyTypeId);

            TemplateProperty property = new TemplateProperty(propertyTypeValue == null ?
                    TemplateProperty.PropertyType.STRING : propertyTypeValue, code, caption);
            property.setDefaultValue(propertyElem.getAttribute("defaultValue"));
            property.setRelatedProperty(propertyElem.getAttribute("relatedProperty"));
            property.setRequired(getBoolParam(propertyElem, "required", false));
            // applyPreviousValue defaults to true, while required and advanced default to false.
            property.setApplyPreviousValue(getBoolParam(propertyElem, "applyPreviousValue", true));
            property.setAdvanced(getBoolParam(propertyElem, "advanced", false));
            property.setFilterScript(propertyElem.getAttribute("filterScript"));

            // Options keep document order, drop repeated ids and skip blank ones.
            Set<String> options = new LinkedHashSet<>();
            for (Element optionElem : DomUtil.getChildren(propertyElem, "option")) {
                String optionId = optionElem.getAttribute("id");
                if (StringUtils.isNotBlank(optionId)) {
                    options.add(optionId);
                }
            }

            property.setOptions(options);

            template.getProperties().add(property);
        }
    }

    /**
     * A blank or absent attribute gives defaultValue; otherwise Boolean.valueOf decides, so "TRUE"
     * gives true and "yes" or "1" give false.
     */
    private boolean getBoolParam(Element element, String paramName, boolean defaultValue) {
        String value = element.getAttribute(paramName);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.valueOf(value);
    }
}
