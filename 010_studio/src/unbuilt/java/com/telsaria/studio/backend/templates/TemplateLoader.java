/*
 * Loads template definitions from disk, caches them per template type and filters them for a
 * project. getTemplates fills the cache for a type on first use by having scanTemplates walk that
 * type's subdirectory with TemplateDirVisitor. loadTemplate then parses each found directory's
 * settings XML into a CommonTemplate with its sources, description, properties and localized
 * messages. filterTemplates keeps only the templates whose platform version range and required
 * components match the given project. The cache is a plain multimap shared by all calls on one
 * instance.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.BackendService;
import com.telsaria.studio.common.FileUtil;
import com.telsaria.studio.common.XmlUtil;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.CommonTemplate.TemplateType;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateProperty.PropertyType;
import com.telsaria.studio.common.model.LocMessages;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.SourceFileItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

public class TemplateLoader {
    /**
     * A directory counts as a template directory when it directly contains a file with this name.
     */
    public static final String SETTINGS_FILE_NAME = "settings.xml";

    private Logger logger = LoggerFactory.getLogger(TemplateStorage.class);

    private final BackendService backend;
    /**
     * Holds unfiltered templates per type and is shared across projects. get returns an empty list
     * rather than null for a type with no entries, so an empty list is what triggers a scan.
     */
    private ListMultimap<TemplateType, CommonTemplate> templatesByType = ArrayListMultimap.create();

    public TemplateLoader(BackendService backend) {
        this.backend = backend;
    }

    @PostConstruct
    public void init() {

    }

    public List<CommonTemplate> getTemplates(ProjectModel project, @Nonnull TemplateType type) {
        List<CommonTemplate> templates = templatesByType.get(type);
        // A type whose scan found nothing stays empty, so it is scanned again on every call.
        if (templates == null || templates.isEmpty()) {
            String templatesPath;

            // POLYMER_COMPONENT uses the polymer root and every other type uses the sd root.
            // scanTemplates then appends the type's own directory name to that root.
            switch (type) {
                case POLYMER_COMPONENT:
                    templatesPath = "polymer/cuba-templates";
                    break;

                default:
                    templatesPath = "sd/cuba-templates";
                    break;
            }

            // Templates found here are marked as base templates.
            List<CommonTemplate> commonTemplates = scanTemplates(backend.resolveTemplatePath(templatesPath), type, true);
            templatesByType.putAll(type, commonTemplates);
        }

        List<CommonTemplate> templatesCache = templatesByType.get(type);
        if (templatesCache == null) {
            return Collections.emptyList();
        }

        // Filtering runs on each call against the cached list, so different projects can get
        // different subsets from the same cache.
        return Collections.unmodifiableList(filterTemplates(project, templatesCache));
    }

    @Nonnull
    public CommonTemplate findTemplate(ProjectModel project, TemplateType type, String dirName) {
        // Search only the templates that pass the project filter. A template that exists but is
        // filtered out is reported as not found.
        List<CommonTemplate> templates = getTemplates(project, type);

        return templates.stream()
                .filter(ti -> Objects.equals(dirName, ti.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + dirName + "' template not found"));
    }

    /**
     * Loads and filters templates from an arbitrary directory without reading or filling the
     * cache.
     */
    public List<CommonTemplate> loadTemplatesFromPath(ProjectModel project, Path templatesDir, TemplateType type,
                                                      boolean base) {
        List<CommonTemplate> templates = scanTemplates(templatesDir, type, base);
        return filterTemplates(project, templates);
    }

    /**
     * A template is kept only if both checks pass. Example: target components ["charts"] with
     * project names ["app", "Charts"] is kept, because names are compared case-insensitively.
     */
    private List<CommonTemplate> filterTemplates(ProjectModel project, List<CommonTemplate> templates) {
        return templates.stream()
                .filter(t -> {
                    String platformVersionRange = t.getPlatformVersionRange();
                    // Absent attributes are read as empty strings, so a template with no range
                    // skips the version check.
                    if (StringUtils.isNotBlank(platformVersionRange)) {
                        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
                        if (!backend.matchesVersion(platformVersion, platformVersionRange)) {
                            return false;
                        }
                    }

                    List<String> targetComponents = t.getTargetComponentsAsList();
                    if (!targetComponents.isEmpty()) {
                        // The project names are rebuilt for each template that declares target
                        // components.
                        List<String> addons = project.getAllProjects().stream()
                                .map(BaseProject::getName)
                                .collect(Collectors.toList());

                        // Every listed component must match the name of some project. A single
                        // missing one drops the template.
                        return targetComponents.stream().allMatch(comp ->
                                addons.stream().anyMatch(add ->
                                        StringUtils.equalsIgnoreCase(add, comp)));
                    }

                    return true;
                }).collect(Collectors.toList());
    }

    /**
     * Returns templates in walk order. An IOException from the walk is logged, and the list
     * gathered so far is returned, which is empty at that point. An IllegalArgumentException from
     * loadTemplate is not caught, so it ends the whole scan.
     */
    public List<CommonTemplate> scanTemplates(Path templatesDir, TemplateType type, boolean base) {
        List<CommonTemplate> templates = new ArrayList<>();

        try {
            Path baseTemplatesDir = templatesDir.resolve(type.getTemplateDirName());
            if (!Files.exists(baseTemplatesDir)) {
                // Returns an immutable empty list here, but a mutable list on every other path.
                return Collections.emptyList();
            }

            List<Path> templatePaths = new ArrayList<>();

            // Includes the type directory itself if it directly holds a settings file.
            Files.walkFileTree(baseTemplatesDir, new TemplateDirVisitor(this, templatePaths));

            for (Path path : templatePaths) {
                CommonTemplate commonTemplate = loadTemplate(path);
                commonTemplate.setBase(base);
                commonTemplate.setTemplateType(type);

                templates.add(commonTemplate);
            }
        } catch (IOException e) {
            // The base flag only changes the wording of the log message here.
            String baseDesc = base ? "CUBA" : "Project";
            String message = "Cannot load " + baseDesc + " templates";
            logger.error(message, e);
        }

        return templates;
    }

    /**
     * Builds a fresh template each time. It throws IllegalArgumentException if the directory or
     * its settings file is missing, or if no listed source file exists.
     */
    public CommonTemplate loadTemplate(Path templateDir) {
        if (!Files.exists(templateDir)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settings = templateDir.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settings)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Document settingsDoc = XmlUtil.parseXmlFile(settings);
        Element root = settingsDoc.getDocumentElement();

        // Sources are loaded first because a template without readable sources is rejected before
        // any other parsing.
        List<SourceFileItem> sources = loadSourceFiles(templateDir, root);
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templateDir);
        }

        CommonTemplate template = new CommonTemplate();

        template.setSourceFileItems(sources);
        // The directory's last path segment becomes the identifier that findTemplate matches on.
        template.setDirName(templateDir.getFileName().toString());
        // DOM getAttribute returns an empty string for an absent attribute, so these fields are
        // never null.
        template.setName(root.getAttribute("name"));
        template.setIcon(root.getAttribute("icon"));
        template.setPlatformVersionRange(root.getAttribute("platformVersionRange"));
        template.setTargetComponents(root.getAttribute("targetComponents"));
        template.setPolymerVersion(root.getAttribute("polymerVersion"));

        loadDescription(template, root);
        loadProperties(template, root);
        loadMessages(template, root);

        return template;
    }

    private List<SourceFileItem> loadSourceFiles(Path templateDir, Element root) {
        List<SourceFileItem> sourceFileItems = new ArrayList<>();

        // Source entries are read in document order. An entry whose resolved file does not exist
        // is dropped silently rather than reported.
        for (Element item : DomUtil.getChildren(root, "source")) {
            String name = item.getAttribute("name");
            String fileExt = item.getAttribute("fileExt");
            String templateFileName = item.getAttribute("templateFileName");

            SourceFileItem sourceItem = new SourceFileItem(name, fileExt);
            sourceItem.setTemplateFileName(templateFileName);
            sourceItem.setGroup(item.getAttribute("group"));

            Path sourceFile = sourceItem.resolvePath(templateDir);
            if (Files.exists(sourceFile)) {
                String code = FileUtil.readFile(sourceFile);
                sourceItem.setSourceCode(code);
                sourceFileItems.add(sourceItem);
            }
        }
        return sourceFileItems;
    }

    private void loadDescription(CommonTemplate template, Element root) {
        Element descElem = DomUtil.getChild(root, "description");
        if (descElem == null) {
            template.setDescription(null);
        } else {
            // Whitespace-only text becomes null, so an empty description and a missing one end up
            // the same.
            template.setDescription(StringUtils.trimToNull(DomUtil.getText(descElem)));
        }
    }

    private void loadMessages(CommonTemplate template, Element root) {
        for (Element locMessagesElem : DomUtil.getChildren(root, "locMessages")) {
            LocMessages locMessages = new LocMessages(locMessagesElem.getAttribute("key"));
            locMessages.setRole(locMessagesElem.getAttribute("role"));

            for (Element msgElem : DomUtil.getChildren(locMessagesElem, "message")) {
                String message = StringUtils.trim(DomUtil.getText(msgElem));
                String lang = msgElem.getAttribute("lang");
                // A message without a lang is stored under "default". A later message for the same
                // language overwrites an earlier one.
                locMessages.getValues().put(StringUtils.isBlank(lang) ? "default" : lang, message);
            }

            template.getMessages().add(locMessages);
        }
    }

    private void loadProperties(CommonTemplate template, Element root) {
        for (Element property : DomUtil.getChildren(root, "property")) {
            String code = property.getAttribute("code");
            String caption = property.getAttribute("caption");
            // An unknown or missing property type falls back to STRING.
            PropertyType pType = PropertyType.findById(property.getAttribute("propertyType"));

            TemplateProperty ti = new TemplateProperty(pType == null ? PropertyType.STRING : pType, code, caption);
            ti.setDefaultValue(property.getAttribute("defaultValue"));
            ti.setRelatedProperty(property.getAttribute("relatedProperty"));
            ti.setRequired(getBooleanAttribute(property, "required", false));
            // applyPreviousValue defaults to true when absent, unlike required and advanced, which
            // default to false.
            ti.setApplyPreviousValue(getBooleanAttribute(property, "applyPreviousValue", true));
            ti.setAdvanced(getBooleanAttribute(property, "advanced", false));
            ti.setFilterScript(property.getAttribute("filterScript"));

            // The insertion-ordered set keeps options in document order. It drops duplicate ids,
            // and blank ids are skipped.
            Set<String> options = new LinkedHashSet<>();
            for (Element option : DomUtil.getChildren(property, "option")) {
                String id = option.getAttribute("id");
                if (StringUtils.isNotBlank(id)) {
                    options.add(id);
                }
            }
            ti.setOptions(options);

            template.getProperties().add(ti);
        }
    }

    private boolean getBooleanAttribute(Element element, String attribute, boolean defValue) {
        String value = element.getAttribute(attribute);
        // Blank falls back to the default. Otherwise only "true" in any case gives true, so "yes"
        // or "1" gives false.
        return StringUtils.isBlank(value) ? defValue : Boolean.valueOf(value);
    }
}
