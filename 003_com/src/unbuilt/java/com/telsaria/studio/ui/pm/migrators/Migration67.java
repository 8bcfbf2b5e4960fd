/*
 * Upgrades a project for 6.7. It moves the web module's amCharts resources from VAADIN/resources
 * to VAADIN/webjars and re-installs each moved file through the resource installer. It also sets
 * each custom datatype's id in the datatypes XML to the name resolved from its class. migrate
 * returns true only when both steps report success, and an exception from either one is reported
 * on the console panel.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatypeStore;
import com.telsaria.studio.backend.resources.ResourceInstaller;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration67 implements Migrator {

    private Logger logger = LoggerFactory.getLogger(Migrator.class);

    private final Messages messages;
    private final ConsolePanel console;
    private final Project project;
    private final ResourceInstaller resourceInstaller;
    private final CustomDatatypeStore datatypeRegistry;
    private final DeploymentService writer;

    public Migration67(Messages messages, ConsolePanel console, Project project,
                       ResourceInstaller resourceInstaller, CustomDatatypeStore datatypeRegistry,
                       DeploymentService writer) {
        this.messages = messages;
        this.console = console;
        this.project = project;
        this.resourceInstaller = resourceInstaller;
        this.datatypeRegistry = datatypeRegistry;
        this.writer = writer;
    }

    @Override
    public String getVersion() {
        return "6.7";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_7.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String selectedVersion, Map<String, Boolean> options) {
        try {
            // The non-short-circuit & makes the datatype step run even when the amCharts step
            // returns false.
            return migrateAmCharts() &
                    migrateDatatypes();
        } catch (Exception e) {
            console.addError("Error migrating to " + selectedVersion);
            console.addText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * A missing XML path or a missing datatypes element counts as success, while an unparsable
     * file is logged and counts as failure. Entries with a blank class are skipped. An entry whose
     * name cannot be resolved marks a problem, but the other entries are still updated and
     * written. So a partial result is saved even when the method returns false.
     */
    private boolean migrateDatatypes() {
        Path xmlFilePath = datatypeRegistry.getDatatypesXml();
        if (xmlFilePath == null) {
            return true;
        }

        Document document;

        try {
            document = StudioXml.readDocument(xmlFilePath);
        } catch (Exception e) {
            logger.warn("Incorrect '" + xmlFilePath + "' file", e);
            return false;
        }

        Element enumsElement = DomUtil.getChild(document.getDocumentElement(), "datatypes");
        if (enumsElement == null) {
            return true;
        }

        boolean changed = false;
        boolean problem = false;

        List<Element> enums = DomUtil.getChildren(enumsElement, "datatype");
        for (Element element : enums) {
            String className = element.getAttribute("class");

            if (StringUtils.isBlank(className)) {
                continue;
            }

            String simpleName = datatypeRegistry.getDatatypeName(className);

            if (StringUtils.isBlank(simpleName)) {
                logger.warn("Unable parse datatype name of datatype class: " + className);
                problem = true;
                continue;
            }

            element.setAttribute("id", simpleName);
            changed = true;
        }

        if (changed) {
            String formatted = StudioXml.toXml(document, project);
            writer.writeFile(xmlFilePath, formatted);
        }

        return !problem;
    }

    @SneakyThrows
    private boolean migrateAmCharts() {
        // The cast assumes the module registered under WebModule.class is a WebModule.
        WebModule webModule = (WebModule) project.getModule(WebModule.class);

        Path amChartsResources = webModule.getWebPath().resolve("VAADIN/resources/amcharts");
        // If there is no old resources directory, there is nothing to move and the step succeeds.
        if (!Files.exists(amChartsResources)) {
            return true;
        }

        Path amChartsWebjarDirectory = webModule.getWebPath().resolve("VAADIN/webjars/amcharts");
        // The method will not merge into an existing target. It returns false before anything is
        // moved.
        if (Files.exists(amChartsWebjarDirectory)) {
            logger.warn("AmCharts directory '" + amChartsWebjarDirectory + "' already exists");
            return false;
        }

        // The whole directory is moved first, and then the new location is walked. This way the
        // installer receives paths under webjars.
        FileUtils.moveDirectory(amChartsResources.toFile(), amChartsWebjarDirectory.toFile());

        // The walk has no depth limit, so nested files are included. Directories are skipped, and
        // each regular file is installed with true as the second argument.
        try (Stream<Path> paths = Files.walk(amChartsWebjarDirectory, Integer.MAX_VALUE)) {
            paths.forEach(path -> {
                    if (!Files.isDirectory(path)) {
                        resourceInstaller.install(path, true);
                    }
                });
        }
        return true;
    }
}
