/*
 * Manages the project's own templates, which are stored in a folder inside the project directory,
 * alongside the bundled ones served by TemplateLoader. Both bundled and user templates are read
 * through the loader, while removal and saving work on the folder tree directly through the menu
 * file store. Saving is driven by TemplateSaveEvent on the event bus: the store registers itself
 * in the constructor and unregisters in destroy. Each event clears the template's folder and
 * rewrites settings.xml and its source files, in the same layout the loader reads back.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.MenuFileStore;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.events.ConfigErrorEvent;
import com.telsaria.studio.common.events.TemplateSaveEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.SourceFile;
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

public class TemplateStore {
    private Logger log = LoggerFactory.getLogger(TemplateStore.class);

    /**
     * Name of the folder under the project path that holds user templates.
     */
    public static final String TEMPLATES_DIR_NAME = "studio-templates";

    private EventBus eventBus;
    /**
     * Every lookup and path in this class is tied to this one project.
     */
    private Project project;
    
    private MenuFileStore fileManager;

    private final TemplateLoader templateLoader;

    public TemplateStore(EventBus eventBus, Project project, MenuFileStore fileManager, TemplateLoader templateLoader) {
        this.eventBus = eventBus;
        this.project = project;
        this.fileManager = fileManager;
        this.templateLoader = templateLoader;

        // Registering in the constructor means events can reach onSaveEvent as soon as the store
        // exists, until destroy unregisters it.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public List<Template> getTemplates(TemplateType templateType) {
        // The loader caches the bundled templates and filters them by this project's platform
        // version.
        return templateLoader.getTemplates(project, templateType);
    }

    public List<Template> getUserTemplates(TemplateType type) {
        Path userTemplatesPath = getTemplatesPath();
        if (!Files.exists(userTemplatesPath)) {
            return Collections.emptyList();
        }

        // Loaded with base set to false, so templates from the project folder can later be
        // removed, unlike bundled ones.
        return templateLoader.loadTemplates(project, userTemplatesPath, type, false);
    }

    public void removeTemplate(Template template) {
        // Bundled templates are refused with an exception before any path is built.
        if (template.isBase()) {
            throw new IllegalStateException("Unable to remove base template");
        }
        
        Path path = getTemplatesPath();

        String dirName = template.getDirName();
        // Uses the same layout the loader reads: the templates folder, then the type's folder,
        // then the template's folder name.
        Path templatePath = path.resolve(template.getTemplateType().getTemplateDirName()).resolve(dirName);
        if (Files.exists(templatePath)) {
            try {
                // the deletion may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                fileManager.deleteDirectory(templatePath);
            } catch (IOException e) {
                // A failed delete is reported as a ConfigErrorEvent on the bus rather than thrown
                // to the caller.
                eventBus.post(new ConfigErrorEvent("Unable to remove '" + template.getName() + "' template", e));
            }
        }
    }

    public Path getTemplatesPath() {
        // Resolved against project.getPath(), so a project at p keeps its templates in
        // p/studio-templates.
        return Paths.get(project.getPath(), TEMPLATES_DIR_NAME);
    }

    @Subscribe
    public void onSaveEvent(TemplateSaveEvent event) {
        Template template = event.getTemplate();

        Path path = getTemplatesPath();

        if (!Files.exists(path)) {
            try {
                // createDirectory makes only the last level, so it fails if the project folder
                // itself is missing; that failure is rethrown unchecked.
                Files.createDirectory(path);
            } catch (IOException e) {
                throw new RuntimeException("Cannot create directory - " + path, e);
            }
        }

        // previous dirName
        if (event.getParams().containsKey("dirName")) {
            // The event's "dirName" parameter carries the folder name the template had before this
            // save.
            String previousDirName = (String) event.getParams().get("dirName");
            if (previousDirName != null) {
                // After a rename, the old dirName is resolved under the template type's directory
                // in the templates directory. That directory is deleted before the new one is written.
                Path previousTemplatePath = path.resolve(template.getTemplateType().getTemplateDirName())
                        .resolve(previousDirName);

                if (Files.exists(previousTemplatePath)) {
                    try {
                        // the deletion may throw IOException without declaring it
                        if (false) {
                            throw (IOException) null;
                        }
                        fileManager.deleteDirectory(previousTemplatePath);
                    } catch (IOException e) {
                        // A failure to remove the old folder is only logged, and the save
                        // continues.
                        log.error("Unable remove previous template directory '" + previousTemplatePath + "'", e);
                    }
                }
            }
        }

        Path templatePath = template.getTemplatePath(path);
        try {
            // Deleting and then recreating the folder leaves it empty, so source files the
            // template no longer lists do not survive the save.
            fileManager.deleteDirectory(templatePath);
            FileUtils.forceMkdir(templatePath.toFile());

            writeSettings(template, templatePath);
        } catch (IOException e) {
            // Unlike a failed removal, a failed save is rethrown as an unchecked exception instead
            // of being reported on the bus.
            throw new RuntimeException("Unable save template to '" + templatePath + "' directory", e);
        }
    }

    private void writeSettings(Template template, Path templatePath) {
        Path settingsFilePath = templatePath.resolve(TemplateLoader.SETTINGS_FILE_NAME);

        // The loader reads whatever root element the document has, so only the children and
        // attributes written below matter when the file is read back.
        Document settingsDoc = ViewXmlUtils.createDocument(settingsFilePath, "template");
        Element settingsEl = settingsDoc.getDocumentElement();

        settingsEl.setAttribute("name", template.getName());
        settingsEl.setAttribute("icon", StringUtils.trimToNull(template.getIcon()));
        // The range is written only when set, so a reloaded template without it matches every
        // platform version.
        if (StringUtils.isNotBlank(template.getPlatformVersionRange())) {
            settingsEl.setAttribute("platformVersionRange", template.getPlatformVersionRange());
        }

        writeDescription(template, settingsEl);
        writeMessages(template, settingsEl);
        writeProperties(template, settingsEl);
        // Source files are written to disk during this step, before settings.xml itself is written
        // on the last line.
        writeSourceFiles(template, settingsEl, templatePath);

        fileManager.writeFile(settingsFilePath, ViewXmlUtils.toXmlString(settingsDoc, project));
    }

    private void writeDescription(Template template, Element settingsEl) {
        // Blank descriptions are omitted, and the loader turns a missing element back into null.
        if (StringUtils.isBlank(template.getDescription())) {
            return;
        }

        Element element = DomUtil.appendChild(settingsEl, "description");
        // CDATA keeps characters such as < and & as plain text in the XML.
        element.appendChild(
                settingsEl.getOwnerDocument().createCDATASection(template.getDescription().trim())
        );
    }

    private void writeMessages(Template template, Element settingsEl) {
        for (LocalizedValue message : template.getMessages()) {
            Element localizedValueEl = DomUtil.appendChild(settingsEl, "locMessages");
            localizedValueEl.setAttribute("key", message.getKey());

            for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                String value = entry.getValue();

                // Blank texts are skipped, but the locMessages element with its key is still
                // written even when all of its texts are blank.
                if (StringUtils.isBlank(value)) {
                    continue;
                }

                Element messageElement = DomUtil.appendChild(localizedValueEl, "message");
                // A blank language key is saved as "default", the same name the loader uses for a
                // missing lang.
                messageElement.setAttribute("lang", StringUtils.isBlank(entry.getKey()) ?
                        "default" : entry.getKey());

                messageElement.appendChild(
                        messageElement.getOwnerDocument().createCDATASection(entry.getValue().trim())
                );
            }
        }
    }

    private void writeSourceFiles(Template template, Element settingsEl, Path templatePath) {
        for (SourceFile templateCode : template.getSourceFileItems()) {
            Element sourceEl = DomUtil.appendChild(settingsEl, "source");
            sourceEl.setAttribute("name", templateCode.getName());
            sourceEl.setAttribute("templateFileName", templateCode.getTemplateFileName());
            sourceEl.setAttribute("fileExt", templateCode.getFileExt());

            Path sourcePath = templateCode.getSourcePath(templatePath);
            // Each file goes to the same SourceFile.getSourcePath location the loader later reads
            // it from.
            fileManager.writeFile(sourcePath, templateCode.getSourceCode());
        }
    }

    private void writeProperties(Template template, Element settingsEl) {
        for (Property p : template.getProperties()) {
            Element propertyEl = DomUtil.appendChild(settingsEl, "property");

            propertyEl.setAttribute("code", p.getCode());
            propertyEl.setAttribute("caption", p.getCaption());
            propertyEl.setAttribute("propertyType", p.getPropertyType().getId());
            if (StringUtils.isNotBlank(p.getDefaultValue())) {
                propertyEl.setAttribute("defaultValue", p.getDefaultValue());
            }
            if (StringUtils.isNotBlank(p.getRelatedProperty())) {
                propertyEl.setAttribute("relatedProperty", p.getRelatedProperty());
            }

            // The three flags are written only when they differ from the loader's defaults:
            // required false, applyPreviousValue true and advanced false.
            if (p.isRequired()) {
                propertyEl.setAttribute("required", "true");
            }

            if (!p.isApplyPreviousValue()) {
                propertyEl.setAttribute("applyPreviousValue", "false");
            }

            if (p.isAdvanced()) {
                propertyEl.setAttribute("advanced", "true");
            }

            // Options are saved only for OPTION and MULTI_OPTION types, so options set on any
            // other type are not kept across a save and reload.
            if (p.getPropertyType() == PropertyType.OPTION ||
                    p.getPropertyType() == PropertyType.MULTI_OPTION) {
                for (String opt : p.getOptions()) {
                    DomUtil.appendChild(propertyEl, "option")
                            .setAttribute("id", opt);
                }
            }
        }
    }
}
