/*
 * Reads and writes the project list kept in projects.xml under the studio config directory. Each
 * project is a <project> element with name, path and rootPackage attributes and an optional
 * <settings> child of user-scope values. The path attribute is the key for finding, replacing and
 * removing elements. Loading resolves each project's namespace from the project directory first,
 * then from the XML, then from the name. Saving also hands all settings to the settings store, and
 * writes the namespace into the project's global metadata file when the directory does not yet
 * define one.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.backend.settings.SettingsScope;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.backend.settings.SettingsUtils;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.internal.StringUtils;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper methods operating project file.
 */
public class ProjectStore {

    private static final String PROJECTS_FILE_NAME = "projects.xml";

    private static final String ROOT_ELEMENT = "projects";

    /**
     * Resolved once in the constructor; every later read and write uses projects.xml inside it.
     */
    private File configDir;
    private ProjectFileManager documentWriter;
    private StudioConfig options;
    private AsyncRunner projectFactory;
    private SettingsStore settingsStore;
    /**
     * Source of the namespace read from a project directory.
     */
    private final ProjectConfigurator metadata;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public ProjectStore(ProjectFileManager documentWriter, StudioConfig options, AsyncRunner projectFactory, SettingsStore settingsStore, ProjectConfigurator metadata) {
        this.documentWriter = documentWriter;
        this.options = options;
        this.projectFactory = projectFactory;
        this.settingsStore = settingsStore;
        this.metadata = metadata;

        configDir = StudioPaths.getConfigDir().toFile();
    }

    /** Load projects from configuration file. */
    public List<Project> loadProjects() {
        List<Project> projects = new ArrayList<>();
        // Each call parses the file afresh, so projects come back as new objects that share
        // nothing with earlier loads.
        Document doc = XmlUtils.loadXmlOrCreate(Paths.get(configDir.getAbsolutePath(), PROJECTS_FILE_NAME), ROOT_ELEMENT);
        List<Element> projectElements = DomUtil.getChildren(doc.getDocumentElement(), "project");
        for (Element element : projectElements) {
            Project project = parseProject(element);
            projects.add(project);
        }
        return projects;
    }

    /**
     * Writes the namespace into the first metadata.xml found in modules/global/src. Nothing
     * happens when that folder, the file or its metadata-model element is missing.
     */
    private void applyNamespace(String projectPath, String namespace) {
        Path globalMetadataFile = null;

        Path srcFolder = Paths.get(projectPath, "modules", "global", "src");
        if (!Files.exists(srcFolder))
            return;

        // Directory stream order is not defined, so with several matching files the one picked is
        // arbitrary.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(srcFolder, new MetadataFileFilter(this))) {
            for (Path entry : paths) {
                globalMetadataFile = entry;
                break;
            }
        } catch (IOException e) {
            // An I/O failure is logged and treated as "no file found"; it is not thrown.
            logger.error("Error searching project namespace", e);
        }

        if (globalMetadataFile != null) {
            Document metadataFile = XmlUtils.parseXmlFile(globalMetadataFile);

            // Matching on local-name() finds the element whatever namespace prefix the file uses.
            Element metadataElement = new XPathWrapper("//*[local-name() = 'metadata-model']").evaluateAsElement(metadataFile);
            if (metadataElement != null) {
                metadataElement.setAttribute("namespace", namespace);
                documentWriter.writeFile(globalMetadataFile, XmlUtils.documentToString(metadataFile, null));
            }
        }
    }

    private String readNamespace(String projectPath) {
        return metadata.readProjectProperty(new File(projectPath), "namespace");
    }

    /**
     * Lowercases the name and drops every character outside a-z. For example "Sales-App 2" becomes
     * "salesapp", and "123" becomes empty, so it falls back to "myproject".
     */
    private String defaultNamespace(String name) {
        String projectNamespace = name.toLowerCase().replaceAll("[^a-z]", "");
        if (StringUtils.isEmpty(projectNamespace))
            projectNamespace = "myproject";

        return projectNamespace;
    }

    private Project parseProject(Element projectElement) {
        // DOM getAttribute returns "" for a missing attribute, so absent name, path or rootPackage
        // become empty strings, not null.
        String name = projectElement.getAttribute("name");
        String path = projectElement.getAttribute("path");

        // try to read namespace from the project directory
        String namespaceFromFile = readNamespace(path);

        // namespace from projects.xml
        String namespaceFromXml = projectElement.getAttribute("namespace");

        // Priority example: with namespace "crm" in the project directory and "old" in
        // projects.xml, "crm" wins; if both are empty, the name "Crm App" gives "crmapp".
        String namespace = "";
        if (!Strings.isNullOrEmpty(namespaceFromFile)) {
            namespace = namespaceFromFile;
        } else if (!Strings.isNullOrEmpty(namespaceFromXml)) {
            namespace = namespaceFromXml;
        } else {
            namespace = defaultNamespace(name);
        }

        Project project = new Project(path, name, namespace, projectFactory);

        String rootPackage = projectElement.getAttribute("rootPackage");
        project.setRootPackage(rootPackage);

        loadSettings(project, projectElement);

        return project;
    }

    /**
     * Settings stay untouched when no element has this project's path. Otherwise user settings
     * from the XML are loaded, then the settings store's values for the path are added on top.
     */
    public void reloadProject(Project p) {
        Element projectElement = findProjectElement(p);
        if (projectElement == null)
            return;

        loadSettings(p, projectElement);

        p.getSettings().putAll(settingsStore.loadSettings(p.getPath()));
    }

    /**
     * Clears all settings first, of every scope, then adds one USER-scope value per child of
     * <settings>. The tag name is the key and the text is the value, so
     * <lastOpenTimestamp>42</lastOpenTimestamp> becomes key "lastOpenTimestamp" with value "42".
     */
    private void loadSettings(Project project, Element projectElement) {
        project.getSettings().clear();

        Element settingsElement = DomUtil.getChild(projectElement, "settings");
        if (settingsElement != null) {
            List<Element> settingsElements = DomUtil.getChildren(settingsElement);
            for (Element element : settingsElements) {
                String tagName = element.getTagName();
                String textValue = DomUtil.getText(element);
                project.getSettings().put(tagName, new SettingValue(textValue, SettingsScope.USER));
            }
        }
    }

    /** Write project to configuration file. */
    public void saveProject(Project p) {
        // In standard mode nothing is written at all: not projects.xml, not the settings store,
        // not the namespace.
        if (options.isStandardModeActive()) {
            return;
        }

        File projectsFile = new File(configDir, PROJECTS_FILE_NAME);
        Document projectsDoc = XmlUtils.loadXmlOrCreate(projectsFile.toPath(), ROOT_ELEMENT);
        Element root = projectsDoc.getDocumentElement();

        // Removing then appending moves the saved project to the end of the file, which changes
        // the order the next loadProjects returns.
        removeProjectElement(p, root);

        Element projectElement = DomUtil.appendChild(root, "project");
        projectElement.setAttribute("name", p.getName());
        projectElement.setAttribute("path", p.getPath());
        projectElement.setAttribute("rootPackage", p.getRootPackage());

        // Only USER-scope values go to projects.xml; every scope goes to the settings store below.
        ListMultimap<String, SettingValue> userSettings =
                SettingsUtils.filterByScope(p.getSettings(), SettingsScope.USER);

        if (!userSettings.isEmpty()) {
            Element settingsElement = DomUtil.appendChild(projectElement, "settings");

            for (Map.Entry<String, SettingValue> entry : userSettings.entries()) {
                String key = entry.getKey();
                String value = entry.getValue().getValue();
                // Each key becomes an element name, so keys must be valid XML names. A key with
                // several values produces repeated sibling elements.
                Element settingElement = DomUtil.appendChild(settingsElement, key);
                DomUtil.setText(settingElement, value);
            }
        }

        writeDocument(projectsFile, root);
        settingsStore.saveSettings(p.getSettings(), p.getPath());

        //sync namespace
        String namespaceFileValue = readNamespace(p.getPath());
        // A namespace already present in the project directory is never overwritten; only an empty
        // one is filled from the Project.
        if (Strings.isNullOrEmpty(namespaceFileValue)) {
            applyNamespace(p.getPath(), p.getNamespace());
        }
    }

    /**
     * Removes the element matched by path and rewrites the file. Unlike saveProject, this writes
     * even in standard mode.
     */
    public void updateProject(Project p) {
        File projectsFile = new File(configDir, PROJECTS_FILE_NAME);
        Document projectsDoc = XmlUtils.loadXmlOrCreate(projectsFile.toPath(), ROOT_ELEMENT);
        Element root = projectsDoc.getDocumentElement();
        removeProjectElement(p, root);

        writeDocument(projectsFile, root);
    }

    private void removeProjectElement(Project p, Element root) {
        List<Element> projectElements = DomUtil.getChildren(root, "project");
        for (Element element : projectElements) {
            String path = element.getAttribute("path");
            // Paths compare as exact strings, so two spellings of the same directory do not match,
            // and only the first match is removed.
            if (p.getPath().equals(path)) {
                root.removeChild(element);
                break;
            }
        }
    }

    /**
     * Parses the file on each call; the element returned belongs to that throwaway document, so
     * edits to it are never saved.
     */
    @Nullable
    private Element findProjectElement(Project p) {
        File projectsFile = new File(configDir, PROJECTS_FILE_NAME);
        Document projectsDoc = XmlUtils.loadXmlOrCreate(projectsFile.toPath(), ROOT_ELEMENT);
        Element root = projectsDoc.getDocumentElement();

        List<Element> projectElements = DomUtil.getChildren(root, "project");
        for (Element element : projectElements) {
            String path = element.getAttribute("path");
            if (p.getPath().equals(path)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Serializes the whole owner document of the given root, not just the root element.
     */
    private void writeDocument(File file, Element root) {
        String documentContent = XmlUtils.documentToString(root.getOwnerDocument(), null);
        documentWriter.writeFile(file.toPath(), documentContent);
    }
}
