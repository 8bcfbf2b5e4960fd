/*
 * Migrator for project version 6.8 that runs two steps in order. It first rewrites the
 * gradleVersion value in build.gradle and reloads the project. It then sets scope="vaadin" on two
 * named bean definitions in the web module's Spring context files. An exception from either step
 * is reported to the console with its root cause and makes migrate return false, and a failure in
 * the first step skips the second. It offers no options.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration68 implements Migrator {
    private Logger log = LoggerFactory.getLogger(Migration68.class);

    private final Messages messages;
    private final ConsolePanel console;
    private final Project model;
    private final DeploymentService fileWriter;
    private ProjectManager projectManager;
    private final AppProperties appProperties;

    public Migration68(Messages messages, ConsolePanel console, Project model, DeploymentService fileWriter,
                       ProjectManager projectManager, AppProperties appProperties) {
        this.messages = messages;
        this.console = console;
        this.model = model;
        this.fileWriter = fileWriter;
        this.projectManager = projectManager;
        this.appProperties = appProperties;
    }

    @Override
    public String getVersion() {
        return "6.8";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_8.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            migrateGradleVersion();
            migrateSpringContexts();

            return true;
        } catch (Exception e) {
            console.writeError("Error migrating to " + version);
            // Reports the root cause rather than any wrapping exceptions.
            console.writeLine(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateSpringContexts() {
        // The property lists the context file names, which are resolved against the web module by
        // getFile; the step ends early when the list is empty or the project has no web module.
        List configNames = appProperties.getList( "cuba.springContextConfig");
        if (configNames.isEmpty())
            return;
        WebModule webModule = model.getModule(WebModule.class);
        if (webModule == null)
            return;

        // cuba_App and cuba_Connection scopes must be vaadin
        for (String resourceName : (List<String>) configNames) {
            Path path = webModule.getFile(resourceName);
            // Listed files that don't exist are skipped.
            if (!Files.exists(path))
                continue;

            Document doc = null;
            try {
                doc = XmlFiles.read(path);
            } catch (Exception e) {
                // A parse failure is logged and that file left as it is, so one unreadable file
                // does not fail the migration.
                log.warn("Exception during parse web spring.xml file: " + path.toAbsolutePath().toString(), e);
            }

            if (doc != null) {
                boolean modificationDescriptor = false;
                Element rootElement = doc.getDocumentElement();
                List<Element> beanDefinitions = DomUtil.getChildren(rootElement, "bean");

                for (Element beanDefinition : beanDefinitions) {
                    // Beans are matched by name, falling back to id when the name is blank.
                    String beanName = beanDefinition.getAttribute("name");
                    if (StringUtils.isBlank(beanName)) {
                        beanName = beanDefinition.getAttribute("id");
                    }
                    if ("cuba_App".equals(beanName)
                            || "cuba_Connection".equals(beanName)) {
                        beanDefinition.setAttribute("scope", "vaadin");
                        modificationDescriptor = true;
                    }
                }

                // Only files in which a bean was changed are serialized through XmlFiles with the
                // project model and written back.
                if (modificationDescriptor) {
                    String xml = XmlFiles.write(doc, model);
                    fileWriter.write(path, xml);
                }
            }
        }
    }

    private void migrateGradleVersion() {
        String newGradleVersion = "4.3.1";

        Path file = model.getFiles().getBuildGradle();
        String content = StudioFiles.readString(file);
        // Group 1 keeps everything up to and including the opening quote and group 4 the closing
        // quote, so spacing and quote style survive and only the number changes; e.g.
        // gradleVersion = '4.1' keeps its form with the new number. The number needs at least one
        // dot, so a bare "4" is not matched.
        Pattern pattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");
        String migrated = pattern.matcher(content).replaceAll("$1" + newGradleVersion + "$4");
        // The file is written back even when the pattern matched nothing.
        fileWriter.write(file, migrated);

        // Reloads after the write, then records the new Gradle version on the model.
        projectManager.reload();
        model.setGradleVersion(newGradleVersion);
    }
}
