/*
 * Reads template definitions from directories on disk and builds Template objects from them. Each
 * template directory is a folder holding a settings.xml plus the source files that file lists.
 * getTemplates loads the bundled templates from a backend resource directory on the first request
 * and caches them per template type in a multimap. On every call it then filters the cached list
 * by the project's platform version. loadTemplates does the same load and filter for any given
 * directory, without caching. loadTemplatesFromDir picks the subfolders that contain a settings
 * file and hands each to loadTemplate, which reads the source files, name, icon, version range,
 * description, properties and localized messages from the XML.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.Backend;
import com.telsaria.studio.common.PathKeys;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Template;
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
    /**
     * Each template folder is recognized by this file, and TemplateStore writes it under the same
     * name, so both sides must agree on it.
     */
    public static final String SETTINGS_FILE_NAME = "settings.xml";

    private Logger log = LoggerFactory.getLogger(TemplateStore.class);

    /**
     * Supplies resource paths and the platform version range check.
     */
    private final Backend backend;

    /**
     * Cache of bundled templates; it is shared across projects because version filtering is
     * applied after lookup, not when storing.
     */
    private ListMultimap<TemplateType, Template> templatesByType = ArrayListMultimap.create();

    public TemplateLoader(Backend backend) {
        this.backend = backend;
    }

    @PostConstruct
    public void init() {
    }

    public List<Template> getTemplates(Project project, @Nonnull TemplateType templateType) {
        List<Template> templates = templatesByType.get(templateType);

        // The multimap returns an empty list for an unknown type, so a type whose folder yields no
        // templates is loaded again on every call.
        if (templates == null || templates.isEmpty()) {
            String path;
            // Polymer component templates come from their own resource folder; screen templates
            // and every other type use the screen folder.
            switch (templateType) {
                case POLYMER_COMPONENT:
                    path = "polymer/cuba-templates";
                    break;
                case SCREEN:
                default:
                    path = "sd/cuba-templates";
                    break;
            }

            Path templatesPath = backend.getResourcePath(path);

            templates = loadTemplatesFromDir(templatesPath, templateType, true);

            // putAll appends, so the emptiness check above is what keeps one type from being
            // loaded twice into the cache.
            templatesByType.putAll(templateType, templates);
        }

        templates = templatesByType.get(templateType);

        if (templates == null) {
            return Collections.emptyList();
        }

        // Filtering builds a new list, so the caller gets a read-only list that is separate from
        // the cached one.
        templates = filterByPlatformVersion(project, templates);

        return Collections.unmodifiableList(templates);
    }

    @Nonnull
    public Template getTemplateByDirName(Project project, TemplateType type, String dirName) {
        // Matches on the folder name, not the display name; a template dropped by the version
        // filter is reported as not found, just like a missing one.
        return getTemplates(project, type).stream()
                .filter(t -> Objects.equals(dirName, t.getDirName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cuba '" + dirName + "' template not found"));
    }

    public List<Template> loadTemplates(Project project, Path path, TemplateType templateType, boolean base) {
        return filterByPlatformVersion(project, loadTemplatesFromDir(path, templateType, base));
    }

    private List<Template> filterByPlatformVersion(Project project, List<Template> templates) {
        // A template with a blank range fits every project; otherwise the backend checks the
        // project's base group platform version against the range.
        return templates.stream()
                .filter(t -> StringUtils.isBlank(t.getPlatformVersionRange())
                        || backend.isVersionInRange(project.getBaseProjectsGroup().getPlatformVersion(), t.getPlatformVersionRange()))
                .collect(Collectors.toList());
    }

    public List<Template> loadTemplatesFromDir(Path path, TemplateType templateType, boolean base) {
        List<Template> templates = new ArrayList<>();

        try {
            // Each template type has its own subfolder under the given path, giving the layout
            // path/type folder/template folder/settings.xml.
            Path templatesPath = path.resolve(templateType.getTemplateDirName());
            if (!Files.exists(templatesPath))
                return Collections.emptyList();

            List<Path> dirPaths;
            // The directory stream is closed by try-with-resources before any template is loaded.
            try (Stream<Path> dirStream = Files.list(templatesPath)) {
                dirPaths = dirStream
                        .filter(p -> Files.exists(p.resolve(SETTINGS_FILE_NAME)))
                        .collect(Collectors.toList());
            }
            for (Path dirPath : dirPaths) {
                // An IllegalArgumentException from loadTemplate is not caught here, so one broken
                // template folder stops the whole load.
                Template template = loadTemplate(dirPath);

                template.setBase(base);
                template.setTemplateType(templateType);

                templates.add(template);
            }
        } catch (IOException e) {
            // On an I/O error the templates loaded so far are still returned and the failure is
            // only logged; base only changes the wording of the log message.
            String msg = "Cannot load " + (base ? "CUBA" : "Project") + " templates";
            log.error(msg, e);
        }

        return templates;
    }

    public Template loadTemplate(Path templatePath) {
        // Both checks fail fast with IllegalArgumentException instead of returning an empty
        // template.
        if (!Files.exists(templatePath)) {
            throw new IllegalArgumentException("Template path does not exist");
        }

        Path settingsPath = templatePath.resolve(SETTINGS_FILE_NAME);
        if (!Files.exists(settingsPath)) {
            throw new IllegalArgumentException("Settings does not exist");
        }

        Document settingsDoc = ViewXmlUtils.readDocument(settingsPath);
        Element settingsEl = settingsDoc.getDocumentElement();

        List<SourceFile> sourceFiles = loadSourceFiles(templatePath, settingsEl);
        // loadSourceFiles drops source entries whose files are missing, so a template whose listed
        // files are all absent fails here.
        if (sourceFiles.isEmpty()) {
            throw new IllegalArgumentException("Source files not found in template settings: " + templatePath);
        }

        Template template = new Template();

        template.setSourceFileItems(sourceFiles);
        // The folder name becomes the template's identity, used by getTemplateByDirName and by
        // TemplateStore when deleting or renaming.
        template.setDirName(templatePath.getFileName().toString());

        template.setName(settingsEl.getAttribute("name"));
        template.setIcon(settingsEl.getAttribute("icon"));
        template.setPlatformVersionRange(settingsEl.getAttribute("platformVersionRange"));

        readDescription(template, settingsEl);
        readProperties(template, settingsEl);
        readMessages(template, settingsEl);

        return template;
    }

    private List<SourceFile> loadSourceFiles(Path templatePath, Element settingsEl) {
        List<SourceFile> sourceFiles = new ArrayList<>();

        List<Element> sourceFileElList = DomUtil.getChildren(settingsEl, "source");
        for (Element sourceFileEl : sourceFileElList) {
            String fileName = sourceFileEl.getAttribute("name");
            String fileExt = sourceFileEl.getAttribute("fileExt");
            String filePath = sourceFileEl.getAttribute("templateFileName");

            SourceFile sourceFile = new SourceFile(fileName, fileExt);

            sourceFile.setTemplateFileName(filePath);

            // The location comes from SourceFile.getSourcePath relative to the template folder,
            // the same call TemplateStore uses when writing the file.
            Path sourceCodePath = sourceFile.getSourcePath(templatePath);
            if (Files.exists(sourceCodePath)) {
                sourceFile.setSourceCode(PathKeys.readString(sourceCodePath));

                sourceFiles.add(sourceFile);
            }
        }

        return sourceFiles;
    }

    private void readDescription(Template template, Element settingsEl) {
        Element descriptionEl = DomUtil.getChild(settingsEl, "description");
        if (descriptionEl == null) {
            template.setDescription(null);
        } else {
            // Whitespace-only text becomes null, the same result as a missing description element.
            String description = StringUtils.trimToNull(DomUtil.getText(descriptionEl));

            template.setDescription(description);
        }
    }

    private void readMessages(Template template, Element settingsEl) {
        List<Element> messageElements = DomUtil.getChildren(settingsEl, "locMessages");
        for (Element element : messageElements) {
            LocalizedValue message = new LocalizedValue(
                    element.getAttribute("key")
            );
            List<Element> subElements = DomUtil.getChildren(element, "message");
            for (Element subElement : subElements) {
                String value = StringUtils.trim(DomUtil.getText(subElement));

                String lang = subElement.getAttribute("lang");
                // Messages without a lang attribute are stored under "default", matching what
                // TemplateStore writes for a blank language key.
                if (StringUtils.isBlank(lang)) {
                    lang = "default";
                }

                // A second message with the same lang inside one locMessages element replaces the
                // first.
                message.getValues().put(lang, value);
            }
            template.getMessages().add(message);
        }
    }

    private void readProperties(Template template, Element settingsEl) {
        List<Element> propertyElements = DomUtil.getChildren(settingsEl, "property");
        for (Element element : propertyElements) {
            String code = element.getAttribute("code");
            String caption = element.getAttribute("caption");

            String type = element.getAttribute("propertyType");
            PropertyType propertyType = PropertyType.fromId(type);

            // An unknown or missing type id falls back to STRING, because fromId gives null for
            // it.
            Property property = new Property(propertyType == null ? PropertyType.STRING : propertyType, code, caption);

            property.setDefaultValue(element.getAttribute("defaultValue"));
            property.setRelatedProperty(element.getAttribute("relatedProperty"));
            property.setRequired(readBoolean(element, "required", false));
            // applyPreviousValue defaults to true, unlike the other two flags, so only an explicit
            // false turns it off.
            property.setApplyPreviousValue(readBoolean(element, "applyPreviousValue", true));
            property.setAdvanced(readBoolean(element, "advanced", false));

            // The insertion-ordered set keeps the options in document order, and blank and
            // repeated ids are dropped.
            Set<String> options = new LinkedHashSet<>();
            List<Element> optionElements = DomUtil.getChildren(element, "option");
            for (Element optionEl : optionElements) {
                String optionId = optionEl.getAttribute("id");
                if (StringUtils.isNotBlank(optionId)) {
                    options.add(optionId);
                }
            }

            property.setOptions(options);
            template.getProperties().add(property);
        }
    }

    private boolean readBoolean(Element element, String attributeName, boolean defaultValue) {
        String value = element.getAttribute(attributeName);
        // Any non-blank text other than "true", in any letter case, reads as false; for example,
        // required="yes" gives false.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.valueOf(value);
    }
}
