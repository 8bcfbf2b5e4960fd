/*
 * Persists project templates under a 'studio-templates' folder inside the module path and
 * delegates template queries to TemplateLoader. Saving is event-driven: the constructor registers
 * the instance on EventHub, and each TemplateChangeEvent rewrites the template's folder, writing
 * settings.xml plus one file per source item. destroy unregisters from the hub so no further saves
 * arrive. Delete and write failures are logged or posted as ErrorEvent rather than thrown; the
 * exception is a templates root that cannot be created, which raises a RuntimeException.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.TemplateChangeEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.FileTemplate;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PromptTemplate;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateProperty.PropertyType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateStorage {

    private Logger log = LoggerFactory.getLogger(TemplateStorage.class);

    public static final String TEMPLATES_DIR = "studio-templates";

    private EventHub eventBus;
    private Project module;
    private ProjectFileService fileManager;
    private final TemplateLoader templateRepository;

    public TemplateStorage(EventHub eventBus, Project module, ProjectFileService fileManager, TemplateLoader templateRepository) {
        this.eventBus = eventBus;
        this.module = module;
        this.fileManager = fileManager;
        this.templateRepository = templateRepository;
        // Registering in the constructor, not in init, makes the @Subscribe onSave handler live as
        // soon as the object exists; destroy undoes it.
        this.eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Delegates to TemplateLoader for this module; unlike loadTemplates, it does not check the
     * templates folder first.
     */
    public List<CommonTemplate> getTemplates(CommonTemplate.TemplateType type) {
        return templateRepository.getTemplates(module, type);
    }

    /**
     * When the templates folder does not exist yet, for example before the first save creates it,
     * this returns an empty immutable list without calling the loader.
     */
    public List<CommonTemplate> loadTemplates(CommonTemplate.TemplateType type) {
        Path path = getTemplatesPath();
        if (!Files.exists(path)) {
            return Collections.emptyList();
        }
        return templateRepository.loadTemplatesFromPath(module, path, type, false);
    }

    /**
     * The folder is found as <templatesRoot>/<typeDir>/<dirName>. Base templates are rejected with
     * IllegalStateException, and a missing folder is a silent no-op. An IOException from deletion
     * is posted as an ErrorEvent instead of being propagated.
     */
    public void removeTemplate(CommonTemplate template) {
        if (template.isBase()) {
            throw new IllegalStateException("Unable to remove base template");
        }
        String dirName = template.getDirName();
        Path path = getTemplateTypePath(template.getTemplateType()).resolve(dirName);
        if (Files.exists(path)) {
            try {
                fileManager.tryDelete(path);
            } catch (IOException e) {
                eventBus.post(new ErrorEvent("Unable to remove '" + template.getName() + "' template", e));
            }
        }
    }

    /**
     * For a module path such as /work/app this yields /work/app/studio-templates; the other paths
     * used here are derived from it.
     */
    public Path getTemplatesPath() {
        return Paths.get(module.getPath(), TEMPLATES_DIR);
    }

    public Path getTemplateTypePath(CommonTemplate.TemplateType type) {
        return getTemplatesPath().resolve(type.getTemplateDirName());
    }

    /**
     * The steps run in order: make sure the templates root exists, delete the previous folder if
     * dirName changed, then wipe and recreate the current folder and write its contents.
     */
    @Subscribe
    public void onSave(TemplateChangeEvent event) {
        CommonTemplate template = event.getObject();
        Path path = getTemplatesPath();
        if (!Files.exists(path)) {
            try {
                // createDirectory creates only this one level, so the module path itself must
                // already exist.
                Files.createDirectory(path);
            } catch (IOException e) {
                throw new RuntimeException("Cannot create directory - " + path, e);
            }
        }

        // After a rename, the old folder stays on disk unless it is removed here. The old name
        // comes from the event's change tracker and is resolved under the type folder. A null old
        // value skips this step, and a failed delete is only logged, so the save still goes on.
        if (event.getTracker().isChanged("dirName")) {
            String s = (String) event.getTracker().getOldValue("dirName");
            if (s != null) {
                Path path1 = getTemplateTypePath(template.getTemplateType()).resolve(s);
                if (Files.exists(path1)) {
                    try {
                        fileManager.tryDelete(path1);
                    } catch (IOException e) {
                        log.error("Unable remove previous template directory '" + path1 + "'", e);
                    }
                }
            }
        }

        // Deleting before recreating drops stale files, such as sources no longer in the template.
        // A failure is both logged and posted as an ErrorEvent, and the handler returns normally.
        Path path1 = template.resolveDirectory(path);
        try {
            fileManager.tryDelete(path1);
            FileUtils.forceMkdir(path1.toFile());
            writeSettings(template, path1);
        } catch (IOException e) {
            log.error("Unable save template to '" + path1 + "' directory", e);
            eventBus.post(new ErrorEvent("Unable to save '" + template.getName() + "' template", e));
        }
    }

    /**
     * Parses an existing settings.xml or starts a document rooted at 'template', then sets the
     * root attributes. It appends children in the order description, locMessages, property,
     * source, and writes the XML through ProjectFileService. Source files are written along the
     * way by writeSourceFiles.
     */
    private void writeSettings(CommonTemplate template, Path path) {
        Path settingsPath = path.resolve("settings.xml");
        Document document = XmlUtils.parseXmlFileOrDefault(settingsPath, "template");
        Element documentElement = document.getDocumentElement();
        documentElement.setAttribute("name", template.getName());
        documentElement.setAttribute("icon", StringUtils.trimToNull(template.getIcon()));

        if (StringUtils.isNotBlank(template.getPlatformVersionRange())) {
            documentElement.setAttribute("platformVersionRange", template.getPlatformVersionRange());
        }

        if (StringUtils.isNotBlank(template.getTargetComponents())) {
            documentElement.setAttribute("targetComponents", template.getTargetComponents());
        }

        writeDescription(template, documentElement);
        writeMessages(template, documentElement);
        writeProperties(template, documentElement);
        writeSourceFiles(template, documentElement, path);

        fileManager.writeFile(settingsPath, XmlUtils.toXmlString(document, module));
    }

    /**
     * The trimmed text goes into a CDATA section, so markup characters stay literal text. A blank
     * description adds no element.
     */
    private void writeDescription(CommonTemplate template, Element element) {
        if (StringUtils.isBlank(template.getDescription())) {
            return;
        }

        DomUtil.appendChild(element, "description")
                .appendChild(element.getOwnerDocument().createCDATASection(template.getDescription().trim()));
    }

    /**
     * Writes one locMessages element per prompt, with a message child for each non-blank value. A
     * blank map key becomes lang='default'. Example: values {'' -> ' Hi ', 'de' -> '  '} give a
     * single message with lang='default' and CDATA 'Hi', and the blank 'de' value is skipped.
     */
    private void writeMessages(CommonTemplate template, Element element) {
        for (PromptTemplate message : template.getMessages()) {
            Element messageElement = DomUtil.appendChild(element, "locMessages");
            messageElement.setAttribute("key", message.getKey());
            for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                if (StringUtils.isBlank(entry.getValue())) {
                    continue;
                }
                Element valueElement = DomUtil.appendChild(messageElement, "message");
                valueElement.setAttribute("lang", StringUtils.isBlank(entry.getKey()) ? "default" : entry.getKey());
                valueElement.appendChild(valueElement.getOwnerDocument().createCDATASection(entry.getValue().trim()));
            }
        }
    }

    /**
     * Each item's attributes go into the XML, and its code is written to a path that the item
     * resolves against the template folder.
     */
    private void writeSourceFiles(CommonTemplate template, Element element, Path path) {
        for (FileTemplate sourceFile : template.getSourceFileItems()) {
            Element sourceElement = DomUtil.appendChild(element, "source");

            sourceElement.setAttribute("name", sourceFile.getName());
            sourceElement.setAttribute("templateFileName", sourceFile.getTemplateFileName());
            sourceElement.setAttribute("fileExt", sourceFile.getFileExt());

            Path sourcePath = sourceFile.resolvePath(path);
            fileManager.writeFile(sourcePath, sourceFile.getSourceCode());
        }
    }

    /**
     * Boolean flags are written in one direction only: required and advanced only when true, and
     * applyPreviousValue only when false. Optional strings are written only when non-blank.
     */
    private void writeProperties(CommonTemplate template, Element element) {
        for (TemplateProperty property : template.getProperties()) {
            Element propertyElement = DomUtil.appendChild(element, "property");

            propertyElement.setAttribute("code", property.getCode());
            propertyElement.setAttribute("caption", property.getCaption());
            propertyElement.setAttribute("propertyType", property.getPropertyType().getId());

            if (StringUtils.isNotBlank(property.getDefaultValue())) {
                propertyElement.setAttribute("defaultValue", property.getDefaultValue());
            }

            if (StringUtils.isNotBlank(property.getRelatedProperty())) {
                propertyElement.setAttribute("relatedProperty", property.getRelatedProperty());
            }

            if (StringUtils.isNotBlank(property.getFilterScript())) {
                propertyElement.setAttribute("filterScript", property.getFilterScript());
            }

            if (property.isRequired()) {
                propertyElement.setAttribute("required", "true");
            }

            if (!property.isApplyPreviousValue()) {
                propertyElement.setAttribute("applyPreviousValue", "false");
            }

            if (property.isAdvanced()) {
                propertyElement.setAttribute("advanced", "true");
            }

            // Only OPTION and MULTI_OPTION properties carry choices. Each option string becomes an
            // option element whose id is that string.
            if (PropertyType.OPTION == property.getPropertyType()
                    || PropertyType.MULTI_OPTION == property.getPropertyType()) {
                for (String option : property.getOptions()) {
                    Element optionElement = DomUtil.appendChild(propertyElement, "option");

                    optionElement.setAttribute("id", option);
                }
            }
        }
    }
}
