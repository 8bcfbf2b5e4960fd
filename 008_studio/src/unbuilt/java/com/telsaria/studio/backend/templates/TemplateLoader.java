/*
 * Reads template folders from disk into ProjectTemplate objects and serves them filtered by the
 * project's platform version. getTemplates scans the bundled template resources once per
 * TemplateType and keeps the results in templateCache. It then filters that cached list on every
 * call. loadTemplates instead scans a given directory afresh each time, without caching. Each
 * template folder is recognised by its settings.xml file; loadTemplate parses that file and the
 * helper loaders fill in source files, description, properties and localized messages from its
 * child elements. The DOM returns missing attributes as empty strings, so most defaults below are
 * keyed on blank values.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.PromptedParameter;
import com.telsaria.studio.common.model.PropertyDefinition;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.TemplateFile;
import com.telsaria.studio.common.model.TemplateType;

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
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateLoader {
    private Logger log = LoggerFactory.getLogger(TemplateManager.class);

    public static final String SETTINGS_FILE_NAME = "settings.xml";

    private final TemplateEngine environment;
    /**
     * Bundled templates keyed by type and shared by every project. Entries are added only when the
     * list for that type is empty, so a type whose scan finds nothing is rescanned on every call.
     */
    private ListMultimap<TemplateType, ProjectTemplate> templateCache = ArrayListMultimap.create();

    public TemplateLoader(TemplateEngine environment) {
        this.environment = environment;
    }

    @PostConstruct
    public void init() {
    }


    /**
     * Returns the bundled templates for the type that fit the project's platform version, wrapped
     * as unmodifiable. The cache holds every version, and filtering runs per call because the
     * project can differ between calls.
     */
    public List<ProjectTemplate> getTemplates(Project project, @Nonnull TemplateType templateType) {
        List<ProjectTemplate> list = templateCache.get(templateType);
        if (list == null || list.isEmpty()) {
            String cubaRootPath;
            // POLYMER_COMPONENT templates live under polymer/cuba-templates; every other type uses
            // sd/cuba-templates, resolved through the template engine's resource lookup.
            switch (templateType) {
                case POLYMER_COMPONENT:
                    cubaRootPath = "polymer/cuba-templates";
                    break;
                default:
                    cubaRootPath = "sd/cuba-templates";
            }
            Path cubaTemplatesPath = environment.resolveResource(cubaRootPath);
            // Bundled templates are scanned with base set to true, which
            // TemplateManager.removeTemplate checks before it refuses to delete a template.
            list = scanTemplates(cubaTemplatesPath, templateType, true);
            templateCache.putAll(templateType, list);
        }

        list = templateCache.get(templateType);

        return list == null ? Collections.emptyList() : Collections.unmodifiableList(filterByPlatformVersion(project, list));
    }

    @Nonnull
    public ProjectTemplate getTemplate(Project project, TemplateType templateType, String cubaDirName) {
        return getTemplates(project, templateType).stream()
                .filter(ct -> Objects.equals(cubaDirName, ct.getDirName()))
                .findFirst()
                .orElseThrow(() ->
                        new IllegalArgumentException("Cuba '" + cubaDirName + "' template not found"));
    }

    /**
     * Uncached counterpart of getTemplates for any directory, such as a project's own templates
     * folder; each call rescans the disk.
     */
    public List<ProjectTemplate> loadTemplates(Project project, Path templatesDir, TemplateType templateType, boolean base) {
        List<ProjectTemplate> list = scanTemplates(templatesDir, templateType, base);
        return filterByPlatformVersion(project, list);
    }

    /**
     * A template with a blank platformVersionRange, including one whose settings.xml lacks the
     * attribute, is kept for every project. Otherwise the engine decides whether the project's
     * base platform version falls in the range.
     */
    private List<ProjectTemplate> filterByPlatformVersion(Project project, List<ProjectTemplate> list) {
        return list.stream()
                .filter(ct -> StringUtils.isBlank(ct.getPlatformVersionRange()) ||
                        environment.isVersionInRange(project.getBaseProjectsGroup().getPlatformVersion(), ct.getPlatformVersionRange()))
                .collect(Collectors.toList());
    }

    /**
     * Looks in templatesFolder joined with the type's directory name and treats each direct child
     * holding a settings.xml as one template; loose files and folders without settings are
     * skipped.
     */
    public List<ProjectTemplate> scanTemplates(Path templatesFolder, TemplateType templateType, boolean base) {
        List<ProjectTemplate> list = new ArrayList<>();
        try {
            Path templatesDir = templatesFolder.resolve(templateType.getTemplateDirName());
            // A missing type folder is a normal case and yields an empty list, not an error.
            if (!Files.exists(templatesDir)) {
                return Collections.emptyList();
            }

            List<Path> pathList;
            // The directory stream is closed by try-with-resources before any template is parsed.
            try (Stream<Path> dirStream = Files.list(templatesDir)) {
                pathList = dirStream
                        .filter(p -> Files.exists(p.resolve(SETTINGS_FILE_NAME)))
                        .collect(Collectors.toList());
            }

            // loadTemplate throws IllegalArgumentException for a folder with no usable source
            // files. It is not caught here, so one such folder aborts the whole scan.
            for (Path path : pathList) {
                ProjectTemplate template = loadTemplate(path);
                template.setBase(base);
                template.setTemplateType(templateType);
                list.add(template);
            }
        } catch (IOException e) {
            String message = "Cannot load " + (base ? "CUBA" : "Project") + " templates";
            log.error(message, e);
        }
        return list;
    }

    /**
     * Fails with IllegalArgumentException when the folder or its settings.xml is missing, or when
     * no listed source file exists on disk.
     */
    public ProjectTemplate loadTemplate(Path templateDir) {
        if (!Files.exists(templateDir)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settingsFile = templateDir.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsFile)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Document templateSettings = XmlUtils.readDocument(settingsFile);
        Element rootElement = templateSettings.getDocumentElement();

        List<TemplateFile> sourceFileItems = loadSourceFiles(templateDir, rootElement);
        // A template must keep at least one source file; loadSourceFiles has already dropped
        // entries whose files are missing.
        if (sourceFileItems.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templateDir);
        }

        ProjectTemplate projectTemplate = new ProjectTemplate();
        projectTemplate.setSourceFileItems(sourceFileItems);

        // The folder name, not the name attribute, identifies the template for getTemplate and for
        // removeTemplate in TemplateManager.
        String dirName = templateDir.getFileName().toString();
        projectTemplate.setDirName(dirName);

        projectTemplate.setName(rootElement.getAttribute("name"));
        projectTemplate.setIcon(rootElement.getAttribute("icon"));

        // Stored as read, so an absent attribute becomes an empty string, which
        // filterByPlatformVersion treats as matching every version.
        projectTemplate.setPlatformVersionRange(rootElement.getAttribute("platformVersionRange"));

        loadDescription(projectTemplate, rootElement);
        loadProperties(projectTemplate, rootElement);
        loadMessages(projectTemplate, rootElement);

        return projectTemplate;
    }

    /**
     * Builds one TemplateFile per source child element and locates its file with
     * TemplateFile.resolveFile, the same call TemplateManager uses when writing. Only entries
     * whose file exists are kept, each with its text loaded as the source code.
     */
    private List<TemplateFile> loadSourceFiles(Path templateDir, Element element) {
        List<TemplateFile> sourceFileItems = new ArrayList<>();
        for (Element sourceEl : DomUtil.getChildren(element, "source")) {
            String fileName = sourceEl.getAttribute("name");
            String fileExt = sourceEl.getAttribute("fileExt");
            String templateFileName = sourceEl.getAttribute("templateFileName");
            TemplateFile sourceFile = new TemplateFile(fileName, fileExt);
            sourceFile.setTemplateFileName(templateFileName);
            sourceFile.setGroup(sourceEl.getAttribute("group"));

            Path sourceFilePath = sourceFile.resolveFile(templateDir);
            if (Files.exists(sourceFilePath)) {
                String sourceCode = FileUtils2.readText(sourceFilePath);

                sourceFile.setSourceCode(sourceCode);

                sourceFileItems.add(sourceFile);
            }
        }
        return sourceFileItems;
    }

    private void loadDescription(ProjectTemplate cubaTemplate, Element rootElement) {
        Element descrEl = DomUtil.getChild(rootElement, "description");
        if (descrEl == null) {
            cubaTemplate.setDescription(null);
        } else {
            // trimToNull turns an empty or whitespace-only description into null, the same result
            // as having no description element.
            cubaTemplate.setDescription(StringUtils.trimToNull(DomUtil.getText(descrEl)));
        }
    }

    /**
     * Each locMessages element becomes one PromptedParameter keyed by its key attribute. Its
     * message children fill a language-to-text map, with a blank or missing lang stored under
     * default; when two messages share a lang, the later text wins.
     */
    private void loadMessages(ProjectTemplate cubaTemplate, Element rootElement) {
        List<Element> keyEls = DomUtil.getChildren(rootElement, "locMessages");
        for (Element keyEl : keyEls) {
            PromptedParameter message = new PromptedParameter(keyEl.getAttribute("key"));
            message.setRole(keyEl.getAttribute("role"));

            List<Element> messageEls = DomUtil.getChildren(keyEl, "message");
            for (Element messageEl : messageEls) {
                String messageText = StringUtils.trim(DomUtil.getText(messageEl));
                String lang = messageEl.getAttribute("lang");
                message.getValues().put(StringUtils.isBlank(lang) ? "default" : lang, messageText);
            }

            cubaTemplate.getMessages().add(message);
        }
    }

    /**
     * Each property element becomes a PropertyDefinition; an unknown or missing propertyType falls
     * back to STRING.
     */
    private void loadProperties(ProjectTemplate cubaTemplate, Element rootElement) {
        List<Element> propertyEls = DomUtil.getChildren(rootElement, "property");
        for (Element propEl : propertyEls) {
            String code = propEl.getAttribute("code");
            String caption = propEl.getAttribute("caption");

            PropertyType propertyType = PropertyType.fromId(propEl.getAttribute("propertyType"));

            PropertyDefinition property = new PropertyDefinition(
                    propertyType == null ? PropertyType.STRING : propertyType, code, caption);

            property.setDefaultValue(propEl.getAttribute("defaultValue"));
            property.setRelatedProperty(propEl.getAttribute("relatedProperty"));

            property.setRequired(readBoolean(propEl, "required", false));
            // applyPreviousValue defaults to true, while required and advanced default to false.
            // TemplateManager writes each flag only when it differs from these defaults.
            property.setApplyPreviousValue(readBoolean(propEl, "applyPreviousValue", true));

            property.setAdvanced(readBoolean(propEl, "advanced", false));

            // Option ids keep document order, duplicates collapse to the first, and blank ids are
            // dropped. Options are read for every property type, not only option types.
            Set<String> options = new LinkedHashSet<>();

            List<Element> optionEls = DomUtil.getChildren(propEl, "option");
            for (Element optionEl : optionEls) {
                String optionId = optionEl.getAttribute("id");
                if (StringUtils.isNotBlank(optionId)) {
                    options.add(optionId);
                }
            }

            property.setOptions(options);
            cubaTemplate.getProperties().add(property);
        }
    }

    /**
     * A blank or missing attribute gives the default. Any other text is true only when it equals
     * true ignoring case, so required="yes" reads as false.
     */
    private boolean readBoolean(Element element, String attrName, boolean defaultValue) {
        String requiredStr = element.getAttribute(attrName);

        return StringUtils.isBlank(requiredStr) ? defaultValue : Boolean.valueOf(requiredStr);
    }
}
