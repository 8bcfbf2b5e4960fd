/*
 * Keeps a project's own templates in a studio-templates folder under the project path and writes
 * them back when they are edited. Reading goes through TemplateLoader: getTemplates returns the
 * bundled base templates, and loadUserTemplates scans the project folder. Saving is event driven:
 * the constructor registers the instance on the project event bus so onTemplateSave receives
 * FlaggedModelTracked events, and destroy unregisters it. onTemplateSave clears and recreates the
 * template's folder, then writeSettings emits settings.xml and the source files in the layout the
 * loader reads back.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FlaggedModelTracked;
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

public class TemplateManager {
    private Logger log = LoggerFactory.getLogger(TemplateManager.class);

    public static final String TEMPLATES_DIR_NAME = "studio-templates";

    private ProjectEventBus eventBus;

    private Project project;
    private ManagedFileOperations fileService;
    private final TemplateLoader loader;

    public TemplateManager(ProjectEventBus eventBus, Project project,
                           ManagedFileOperations fileService,
                           TemplateLoader loader) {
        this.eventBus = eventBus;
        this.project = project;
        this.fileService = fileService;
        this.loader = loader;

        // The instance stays registered on the bus until destroy unregisters it.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public List<ProjectTemplate> getTemplates(TemplateType templateType) {
        return loader.getTemplates(project, templateType);
    }

    /**
     * Project templates are scanned with base false and are not cached, so each call reflects the
     * disk; a project without a studio-templates folder has none.
     */
    public List<ProjectTemplate> loadUserTemplates(TemplateType templateType) {
        Path templatesDir = getTemplatesDir();
        if (!Files.exists(templatesDir)) return Collections.emptyList();

        return loader.loadTemplates(project, templatesDir, templateType, false);
    }

    public void removeTemplate(ProjectTemplate projectTemplate) {
        // Only templates loaded with base false get past this check; bundled base templates cannot
        // be deleted.
        if (projectTemplate.isBase()) {
            throw new IllegalStateException("Unable to remove base template");
        }

        Path templatesDir = getTemplatesDir();
        String dirName = projectTemplate.getDirName();
        // The layout is studio-templates, then the type's directory name, then the template folder
        // name; for a dirName of report, the last segment is report.
        Path template = templatesDir.resolve(projectTemplate.getTemplateType().getTemplateDirName()).resolve(dirName);
        if (Files.exists(template)) {
            try {
                fileService.deleteIfExists(template);
            } catch (IOException e) {
                // Removal failures go to the event bus for the user, as do failures to write a
                // template on save.
                eventBus.post(new ErrorNotification("Unable to remove '" + projectTemplate.getName() + "' template", e));
            }
        }
    }

    public Path getTemplatesDir() {
        // For a project path /work/app this gives /work/app/studio-templates.
        return Paths.get(project.getPath(), TEMPLATES_DIR_NAME);
    }

    /**
     * Writes the template's settings and source files into the project's templates directory.
     */
    @Subscribe
    public void onTemplateSave(FlaggedModelTracked event) {
        // The event's object is taken as a ProjectTemplate, and the event's change record tells
        // whether its folder name was changed.
        ProjectTemplate projectTemplate = event.getObject();

        Path templatesDir = getTemplatesDir();
        if (!Files.exists(templatesDir)) {
            try {
                // createDirectory makes only the last level, so the project folder must already
                // exist. A failure here is rethrown unchecked rather than posted as a
                // notification.
                Files.createDirectory(templatesDir);
            } catch (IOException e) {
                throw new RuntimeException("Cannot create directory - " + templatesDir, e);
            }
        }

        // On a rename, the folder under the old name is deleted so the next scan does not find the
        // template twice. A failed deletion is only logged, and saving continues.
        if (event.getChanges().isChanged("dirName")) {
            //Directory name has been changed, remove the previous template directory
            String originDirName = (String) event.getChanges().getOldValue("dirName");
            if (originDirName != null) {
                Path originTemplateDir = templatesDir.resolve(projectTemplate.getTemplateType().getTemplateDirName()).resolve(originDirName);
                if (Files.exists(originTemplateDir)) {
                    try {
                        fileService.deleteIfExists(originTemplateDir);
                    } catch (IOException e) {
                        log.error("Unable remove previous template directory '" + originTemplateDir +"'", e);
                    }
                }
            }
        }



        Path templateDir = projectTemplate.resolveTemplateDir(templatesDir);
        try {
            // The target folder is deleted and then recreated empty, so source files from an
            // earlier save that are no longer listed do not linger.
            fileService.deleteIfExists(templateDir);
            FileUtils.forceMkdir(templateDir.toFile());

            writeSettings(projectTemplate, templateDir);
        } catch (IOException e) {
            log.error("Unable save template to '" + templateDir + "' directory", e);
            eventBus.post(new ErrorNotification("Unable to save '" + projectTemplate.getName() + "' template", e));
        }
    }

    /**
     * Builds the settings document in memory, writes each source file along the way, and writes
     * settings.xml last.
     */
    private void writeSettings(ProjectTemplate projectTemplate, Path templateDir) {
        Path settings = templateDir.resolve(TemplateLoader.SETTINGS_FILE_NAME);
        Document document = XmlUtils.createDocument(settings, "template");
        Element rootEl = document.getDocumentElement();

        rootEl.setAttribute("name", projectTemplate.getName());
        rootEl.setAttribute("icon", StringUtils.trimToNull(projectTemplate.getIcon()));
        // A blank range is left out entirely, and the loader reads a missing range as matching
        // every platform version.
        if (StringUtils.isNotBlank(projectTemplate.getPlatformVersionRange())) {
            rootEl.setAttribute("platformVersionRange", projectTemplate.getPlatformVersionRange());
        }

        writeDescription(projectTemplate, rootEl);
        writeMessages(projectTemplate, rootEl);

        writeProperties(projectTemplate, rootEl);

        writeSourceFiles(projectTemplate, rootEl, templateDir);

        fileService.writeFile(settings, XmlUtils.toXmlString(document, project));
    }

    private void writeDescription(ProjectTemplate projectTemplate, Element rootEl) {
        // A blank description writes no element, and the loader turns a missing element into null.
        if (StringUtils.isBlank(projectTemplate.getDescription())) {
            return;
        }

        Element descrEl = DomUtil.appendChild(rootEl, "description");
        // The text goes into a CDATA section, so markup inside it needs no escaping.
        descrEl.appendChild(rootEl.getOwnerDocument().createCDATASection(projectTemplate.getDescription().trim()));
    }

    private void writeMessages(ProjectTemplate projectTemplate, Element rootEl) {

        for (PromptedParameter message : projectTemplate.getMessages()) {
            // Each message gets a locMessages element, even when all its values are blank and the
            // element ends up with no message children.
            Element keyEl = DomUtil.appendChild(rootEl, "locMessages");
            keyEl.setAttribute("key", message.getKey());
            for (Map.Entry<String, String> valueEntry : message.getValues().entrySet()) {
                if (StringUtils.isBlank(valueEntry.getValue())) continue;

                Element messageEl = DomUtil.appendChild(keyEl, "message");
                // A blank language key is written as default, the same key the loader uses for a
                // message without a lang.
                messageEl.setAttribute("lang", StringUtils.isBlank(valueEntry.getKey()) ? "default" : valueEntry.getKey());
                messageEl.appendChild(messageEl.getOwnerDocument().createCDATASection(valueEntry.getValue().trim()));
            }
        }
    }

    private void writeSourceFiles(ProjectTemplate projectTemplate, Element rootEl, Path templateDir) {
        for (TemplateFile sourceFile : projectTemplate.getSourceFileItems()) {
            Element sourceEl = DomUtil.appendChild(rootEl, "source");
            sourceEl.setAttribute("name", sourceFile.getName());
            sourceEl.setAttribute("templateFileName", sourceFile.getTemplateFileName());
            sourceEl.setAttribute("fileExt", sourceFile.getFileExt());

            // The file is written wherever TemplateFile.resolveFile points under the template
            // folder, the same lookup the loader uses to find it.
            Path templateFile = sourceFile.resolveFile(templateDir);
            fileService.writeFile(templateFile, sourceFile.getSourceCode());
        }
    }

    /**
     * Writes only non-default flags: required and advanced when true, applyPreviousValue when
     * false. These match the loader's readBoolean defaults, so the values round-trip.
     */
    private void writeProperties(ProjectTemplate projectTemplate, Element rootEl) {
        for (PropertyDefinition property : projectTemplate.getProperties()) {
            Element propEl = DomUtil.appendChild(rootEl, "property");
            propEl.setAttribute("code", property.getCode());
            propEl.setAttribute("caption", property.getCaption());
            propEl.setAttribute("propertyType", property.getPropertyType().getId());

            if (StringUtils.isNotBlank(property.getDefaultValue())) {
                propEl.setAttribute("defaultValue", property.getDefaultValue());
            }

            if (StringUtils.isNotBlank(property.getRelatedProperty())) {
                propEl.setAttribute("relatedProperty", property.getRelatedProperty());
            }

            if (property.isRequired()) {
                propEl.setAttribute("required", "true");
            }

            if (!property.isApplyPreviousValue()) {
                propEl.setAttribute("applyPreviousValue", "false");
            }

            if (property.isAdvanced()) {
                propEl.setAttribute("advanced", "true");
            }

            // Options are written only for OPTION and MULTI_OPTION properties, although the loader
            // reads option children for any type.
            if (property.getPropertyType() == PropertyType.OPTION || property.getPropertyType() == PropertyType.MULTI_OPTION) {
                for (String option : property.getOptions()) {
                    Element optionEl = DomUtil.appendChild(propEl, "option");
                    optionEl.setAttribute("id", option);
                }
            }
        }
    }
}
