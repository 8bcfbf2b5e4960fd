/*
 * Saves user-defined code-generation templates into a project-local folder, and lists and removes
 * them. Application-wide templates come from the injected ApplicationTemplateLoader. Project
 * templates are read from the studio-templates folder under the project path, which has one
 * subfolder per template type. The instance registers on the event bus in its constructor and
 * unregisters in stop(), so saving happens only when a TemplateChangeEvent arrives. The handler
 * makes sure the root folder exists, drops any folder left under a previous directory name, wipes
 * and recreates the template's folder, then writes one file per source item and finally
 * settings.xml.
 */
package com.telsaria.studio.backend.template;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.TemplateChangeEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.TemplateProperty;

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
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateLoader {

    private Logger log = LoggerFactory.getLogger(TemplateLoader.class);

    /**
     * Folder name, relative to the project root, that holds every project-level template;
     * getProjectTemplateDir joins it to project.getPath(), so a project at /work/app gives
     * /work/app/studio-templates.
     */
    public static final String PROJECT_TEMPLATE_DIR = "studio-templates";

    private EventEngine eventEngine;
    private Project project;
    private FileProc fileProc;
    /**
     * Source of the application-wide templates and the parser of folders on disk; this class only
     * adds the project and the project-specific folder.
     */
    private final ApplicationTemplateLoader applicationTemplateLoader;

    public TemplateLoader(
            EventEngine eventEngine,
            Project project,
            FileProc fileProc,
            ApplicationTemplateLoader applicationTemplateLoader
    ) {
        this.eventEngine = eventEngine;
        this.project = project;
        this.fileProc = fileProc;
        this.applicationTemplateLoader = applicationTemplateLoader;

        // Registering in the constructor rather than in the empty start() means onTemplateChange
        // can receive events as soon as the object exists; stop() undoes it.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {

    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Delegates wholly to the application loader, scoped to this project and the requested type.
     */
    public List<CommonTemplate> getCubaTemplates(CommonTemplate.TemplateType templateType) {
        return applicationTemplateLoader.getCubaTemplates(project, templateType);
    }

    public List<CommonTemplate> loadProjectTemplates(CommonTemplate.TemplateType templateType) {
        Path templatePath = getProjectTemplateDir();
        // A project without the template folder has no project templates, so an empty immutable
        // list is returned instead of handing a missing path to the application loader.
        if (!Files.exists(templatePath)) {
            return Collections.emptyList();
        }
        // Passes the root folder, not a per-type folder; the type goes to the application loader
        // as a separate argument.
        return applicationTemplateLoader.loadTemplates(project, templatePath, templateType, false);
    }

    public void delete(CommonTemplate template) {
        // Base templates are refused before any file is touched.
        if (template.isBase()) {
            throw new IllegalStateException("Unable to remove base template");
        }
        String dirName = template.getDirName();
        // The folder is located as project/studio-templates/type folder/dirName, the same layout
        // onTemplateChange uses to remove the folder of a renamed template.
        Path templateDir = getProjectTemplateDir(template.getTemplateType()).resolve(dirName);
        // A missing folder counts as already deleted, so deleting twice does nothing the second
        // time.
        if (Files.exists(templateDir)) {
            try {
                fileProc.deleteRecursively(templateDir);
            } catch (IOException e) {
                // Failures are reported through the event bus rather than thrown, so the caller
                // returns normally even if files remain.
                eventEngine.post(new ExceptionEvent("Unable to remove '" + template.getName() + "' template", e));
            }
        }
    }

    public Path getProjectTemplateDir() {
        return Paths.get(project.getPath(), PROJECT_TEMPLATE_DIR);
    }

    public Path getProjectTemplateDir(CommonTemplate.TemplateType type) {
        // Per-type subfolder: a type whose getTemplateDirName() is "screen" maps to
        // project/studio-templates/screen.
        return getProjectTemplateDir().resolve(type.getTemplateDirName());
    }

    /**
     * Called by the event bus for each template change; rebuilds the template's folder from the
     * in-memory model so the files mirror the edited template.
     */
    @Subscribe
    public void onTemplateChange(TemplateChangeEvent event) {
        CommonTemplate commonTemplate = event.getObject();

        Path templatePath = getProjectTemplateDir();
        // Only the root folder is created here with createDirectory, which needs the project
        // directory to exist; the per-template folder is made later with forceMkdir, which also
        // creates missing parents such as the type folder.
        if (!Files.exists(templatePath)) {
            try {
                Files.createDirectory(templatePath);
            } catch (IOException e) {
                // Unlike the save failures further down, failing to create the root is rethrown
                // unchecked and stops the handler.
                throw new RuntimeException("Cannot create directory - " + templatePath, e);
            }
        }

        // remove the previous folder if dir name has changed
        if (event.getChanges().isChanged("dirName")) {
            // A null previous name means there was no earlier folder to clean up.
            String prevDirName = (String) event.getChanges().getPrev("dirName");
            if (prevDirName != null) {
                Path prevDir = getProjectTemplateDir(commonTemplate.getTemplateType()).resolve(prevDirName);
                if (Files.exists(prevDir)) {
                    try {
                        fileProc.deleteRecursively(prevDir);
                    } catch (IOException e) {
                        // A leftover old folder is only logged; saving the new folder goes ahead
                        // regardless.
                        log.error("Unable remove previous template directory '" + prevDir + "'", e);
                    }
                }
            }
        }

        // The template resolves its own folder from the root, whereas the cleanup above and
        // delete() build it from the type folder plus dirName.
        Path templateDir = commonTemplate.resolveTemplateDir(templatePath);

        try {
            // Wiping first removes source files of items the template no longer has, because
            // writeTemplate writes only the current items.
            fileProc.deleteRecursively(templateDir); // clear template dir if exists
            FileUtils.forceMkdir(templateDir.toFile());
            writeTemplate(commonTemplate, templateDir);
        } catch (IOException e) {
            // The IOException is logged and posted as an ExceptionEvent, not rethrown, so the handler returns normally.
            log.error("Unable save template to '" + templateDir + "' directory", e);
            eventEngine.post(new ExceptionEvent("Unable to save '" + commonTemplate.getName() + "' template", e));
        }
    }

    /**
     * Builds settings.xml in memory, writes the source item files while filling it, and writes
     * settings.xml itself last.
     */
    private void writeTemplate(CommonTemplate template, Path templateDir) {
        Path settingsPath = templateDir.resolve("settings.xml");
        Document doc = StudioXml.parseSafe(settingsPath, "template");
        Element templateElement = doc.getDocumentElement();

        templateElement.setAttribute("name", template.getName());
        // Surrounding whitespace is trimmed from the icon, and a blank icon becomes null.
        templateElement.setAttribute("icon", StringUtils.trimToNull(template.getIcon()));

        // Optional attributes are written only when non-blank, so empty strings don't appear in
        // the file.
        if (StringUtils.isNotBlank(template.getPlatformVersionRange())) {
            templateElement.setAttribute("platformVersionRange", template.getPlatformVersionRange());
        }
        if (StringUtils.isNotBlank(template.getTargetComponents())) {
            templateElement.setAttribute("targetComponents", template.getTargetComponents());
        }

        // Child elements are appended in this order: description, locMessages, property, source.
        writeDescription(template, templateElement);
        writeLocMessages(template, templateElement);
        writeProperties(template, templateElement);
        writeSourceFileItems(template, templateElement, templateDir);

        // Written last, so settings.xml appears only after every source file write has returned.
        fileProc.writeString(settingsPath, StudioXml.print(doc, project));
    }

    private void writeDescription(CommonTemplate template, Element templateElement) {
        // A blank or null description produces no element at all rather than an empty one.
        if (StringUtils.isBlank(template.getDescription())) {
            return;
        }
        Element descriptionElem = DomUtil.appendChild(templateElement, "description");
        // CDATA keeps markup characters in the text literal without escaping; surrounding
        // whitespace is trimmed first.
        CDATASection descriptionText = templateElement.getOwnerDocument()
                .createCDATASection(template.getDescription().trim());
        descriptionElem.appendChild(descriptionText);
    }

    private void writeLocMessages(CommonTemplate template, Element templateElement) {
        for (TemplateLocMessage locMessage : template.getMessages()) {
            // One locMessages element per message key, holding one message element per language.
            Element locMessagesElem = DomUtil.appendChild(templateElement, "locMessages");
            locMessagesElem.setAttribute("key", locMessage.getKey());

            for (Map.Entry<String, String> entry : locMessage.getValues().entrySet()) {
                // Blank translations are skipped, so a key whose values are all blank yields an
                // empty locMessages element.
                if (StringUtils.isBlank(entry.getValue())) {
                    continue;
                }
                Element messageElem = DomUtil.appendChild(locMessagesElem, "message");
                // A blank or null language key becomes lang="default": an entry with key "" and
                // value " Hello " is written as a default message holding "Hello".
                messageElem.setAttribute("lang", StringUtils.isBlank(entry.getKey()) ? "default" : entry.getKey());

                CDATASection valueSection = messageElem.getOwnerDocument().createCDATASection(entry.getValue().trim());
                messageElem.appendChild(valueSection);
            }
        }
    }

    private void writeSourceFileItems(CommonTemplate template, Element templateElement, Path templateDir) {
        for (CommonTemplate.SourceFileItem item : template.getSourceFileItems()) {
            // Each item gets a source element recording its name, template file name and
            // extension, while its code goes to a separate file at the path the item resolves from
            // templateDir.
            Element sourceElem = DomUtil.appendChild(templateElement, "source");
            sourceElem.setAttribute("name", item.getName());
            sourceElem.setAttribute("templateFileName", item.getTemplateFileName());
            sourceElem.setAttribute("fileExt", item.getFileExt());

            Path sourcePath = item.resolveSourcePath(templateDir);
            fileProc.writeString(sourcePath, item.getSourceCode());
        }
    }

    /**
     * Flags are written only when they differ from their defaults: required and advanced only when
     * true, applyPreviousValue only when false.
     */
    private void writeProperties(CommonTemplate template, Element templateElem) {
        for (TemplateProperty property : template.getProperties()) {
            Element propertyElem = DomUtil.appendChild(templateElem, "property");
            propertyElem.setAttribute("code", property.getCode());
            propertyElem.setAttribute("caption", property.getCaption());
            propertyElem.setAttribute("propertyType", property.getPropertyType().getId());
            if (StringUtils.isNotBlank(property.getDefaultValue())) {
                propertyElem.setAttribute("defaultValue", property.getDefaultValue());
            }
            if (StringUtils.isNotBlank(property.getRelatedProperty())) {
                propertyElem.setAttribute("relatedProperty", property.getRelatedProperty());
            }
            if (StringUtils.isNotBlank(property.getFilterScript())) {
                propertyElem.setAttribute("filterScript", property.getFilterScript());
            }
            if (property.isRequired()) {
                propertyElem.setAttribute("required", "true");
            }
            if (!property.isApplyPreviousValue()) {
                propertyElem.setAttribute("applyPreviousValue", "false");
            }
            if (property.isAdvanced()) {
                propertyElem.setAttribute("advanced", "true");
            }
            // Option lists are written only for single- and multi-choice properties; options on
            // any other type are left out.
            if (property.getPropertyType() == TemplateProperty.PropertyType.OPTION
                    || property.getPropertyType() == TemplateProperty.PropertyType.MULTI_OPTION) {
                for (String option : property.getOptions()) {
                    Element optionElem = DomUtil.appendChild(propertyElem, "option");
                    optionElem.setAttribute("id", option);
                }
            }
        }
    }
}
