/*
 * Keeps the registry of known projects in projects.xml under the Studio home directory and turns
 * its entries into Project objects. Loading takes each project's namespace from the project's own
 * files first, then from the registry attribute, and otherwise derives it from the project name.
 * USER-scope settings are filled in from the nested settings element. Saving rereads the file,
 * replaces the entry with the same path, writes the USER-scope settings, hands all settings to the
 * database properties store, and stamps the namespace into the metadata file when the project
 * files define none. Each method that touches the registry rereads it from disk rather than
 * keeping a cached document.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlDocuments;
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
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes the projects.xml file in the Studio home directory containing all known projects.
 * <br/>
 * Projects in the file are stored as follows:
 * <pre>
 * &lt;projects&gt;
 *     &lt;project name="My Project" path="c:\Work\my-project"/&gt;
 *     &lt;project name="Another Project" path="/home/user/another-project"/&gt;
 * &lt;/projects&gt;
 * </pre>
 */
public class ProjectStore {
    private static final String PROJECTS_FILE = "projects.xml";
    private static final String ROOT_ELEMENT_NAME = "projects";

    private File projectsDirectory;
    private ProjectFileWriter fileWriter;
    private Settings environment;
    private AppLock context;
    private ProjectDbProperties settingsStore;
    private final ProjectXmlReader xmlReader;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ProjectStore(ProjectFileWriter fileWriter, Settings environment,
                            AppLock context, ProjectDbProperties settingsStore, ProjectXmlReader xmlReader) {
        this.fileWriter = fileWriter;
        this.environment = environment;
        this.context = context;
        this.settingsStore = settingsStore;
        this.xmlReader = xmlReader;

        projectsDirectory = StudioUtils.getStudioHome().toFile();
    }

    public List<Project> loadProjects() {
        List<Project> projects = new ArrayList<>();
        // Builds one Project for each project child element of the root, parsing each one fully,
        // including reads of that project's own files.
        Document document = XmlDocuments.readOrCreate(Paths.get(projectsDirectory.getAbsolutePath(), PROJECTS_FILE), ROOT_ELEMENT_NAME);
        for (Element projectElement : DomUtil.getChildren(document.getDocumentElement(), "project")) {
            projects.add(parseProject(projectElement));
        }
        return projects;
    }

    private void updateMetadataNamespace(String path, String namespace) {
        Path metadataFile = null;
        //find metadata file
        Path globalSrc = Paths.get(path, "modules", "global", "src");
        if (!Files.exists(globalSrc)) {
            return;
        } else {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(globalSrc, new MetadataFileFilter(this))) {
                // Only the first accepted entry is used. Directory stream order is not specified,
                // so when several files match, which one gets updated is not fixed.
                for (Path entry : stream) {
                    metadataFile = entry;
                    break;
                }
            } catch (IOException e) {
                // After an I/O error, metadataFile may still be null, and the method then ends
                // having only logged the error.
                logger.error("Error searching project namespace", e);
            }
        }
        if (metadataFile != null) {
            Document metadataDoc = XmlDocuments.read(metadataFile);
            // Matching on local-name() finds the metadata-model element whatever namespace prefix
            // it carries. The file is rewritten only when that element exists.
            Element metadataElement = new XPathWrapper("//*[local-name() = 'metadata-model']")
                    .evaluateAsElement(metadataDoc);
            if (metadataElement != null) {
                metadataElement.setAttribute("namespace", namespace);
                fileWriter.write(metadataFile, XmlDocuments.toXmlString(metadataDoc, null));
            }
        }
    }

    private String readNamespace(String path) {
        return xmlReader.readProperty(new File(path), "namespace");
    }

    private String deriveNamespace(String projectName) {
        // Lowercases the name and keeps only the letters a to z. "My Project 2" becomes
        // "myproject". "123" becomes empty and so falls back to "myproject".
        String namespace = projectName.toLowerCase().replaceAll("[^a-z]", "");
        if (StringUtils.isEmpty(namespace)) {
            namespace = "myproject";
        }
        return namespace;
    }

    private Project parseProject(Element element) {
        String name = element.getAttribute("name");
        String path = element.getAttribute("path");

        String fileNamespace = readNamespace(path);
        String namespace = element.getAttribute("namespace");
        // Precedence: a namespace in the project files wins, then the registry attribute, then a
        // value derived from the name. DOM getAttribute gives an empty string for a missing
        // attribute, which this code treats as absent.
        if (!Strings.isNullOrEmpty(fileNamespace)) {
            namespace = fileNamespace;
        } else if (!Strings.isNullOrEmpty(namespace)) {
            //use namespace from the projects registry
        } else {
            //derive namespace from the project name
            namespace = deriveNamespace(name);
        }

        Project project = new Project(path, name, namespace, context);
        String rootPackage = xmlReader.readProperty(new File(path), "root-package");
        // The root package from the project files wins unless it is blank; otherwise the
        // registry's rootPackage attribute is used.
        project.setRootPackage(StringUtils.isNotBlank(rootPackage) ? rootPackage : element.getAttribute("rootPackage"));

        loadSettings(project, element);
        return project;
    }

    /**
     * Reloads settings from the registry entry with the same path and persists them. Nothing
     * happens if the project has no entry.
     */
    public void refreshProject(Project project) {
        Element projectElement = findProjectElement(project);
        if (projectElement == null) {
            return;
        }
        loadSettings(project, projectElement);

        settingsStore.saveProjectSettings(project);
    }

    private void loadSettings(Project project, Element projectElement) {
        // Clearing first keeps settings that were removed from the file from lingering. Each child
        // element of settings becomes one USER-scope entry, keyed by its tag name and holding its
        // text.
        project.getSettings().clear();
        Element settingsElement = DomUtil.getChild(projectElement, "settings");
        if (settingsElement != null) {
            for (Element element : DomUtil.getChildren(settingsElement)) {
                project.getSettings().put(element.getTagName(), new SettingValue(DomUtil.getText(element), SettingScope.USER));
            }
        }
    }

    public void saveProject(Project project) {
        // In read-only mode nothing is written: not the registry, not the settings store, and not
        // the metadata file.
        if (environment.isReadOnly()) {
            return;
        }
        File file = new File(projectsDirectory, PROJECTS_FILE);
        Document doc = XmlDocuments.readOrCreate(file.toPath(), ROOT_ELEMENT_NAME);
        Element rootElement = doc.getDocumentElement();
        // Removing and then appending leaves one entry per path and moves it to the end. Saving B
        // in the order A, B, C gives A, C, B.
        removeProjectElement(project, rootElement);
        // The rebuilt entry holds only the name, path and USER-scope settings.
        Element projectElement = DomUtil.appendChild(rootElement, "project");
        projectElement.setAttribute("name", project.getName());
        projectElement.setAttribute("path", project.getPath());

        ListMultimap<String, SettingValue> userSettings = EnumSettingsUtils.filterByScope(project.getSettings(), SettingScope.USER);
        // No settings element is written when the project has no USER-scope settings.
        if (!userSettings.isEmpty()) {
            Element settingsElement = DomUtil.appendChild(projectElement, "settings");
            for (Map.Entry<String, SettingValue> entry : userSettings.entries()) {
                Element element = DomUtil.appendChild(settingsElement, entry.getKey());
                DomUtil.setText(element, entry.getValue().getValue());
            }
        }
        // The registry is written before the settings store and the metadata file, so it is
        // already updated if a later step fails.
        writeDocument(file, rootElement);
        settingsStore.saveSettings(project.getSettings(), project.getPath());
        //if the project files already define a namespace, don't update it
        if (Strings.isNullOrEmpty(readNamespace(project.getPath()))) {
            updateMetadataNamespace(project.getPath(), project.getNamespace());
        }
    }

    /**
     * Drops the entry whose path matches and writes the file back. No new entry is added, so the
     * project leaves the registry.
     */
    public void updateProject(Project project) {
        File file = new File(projectsDirectory, PROJECTS_FILE);
        Document doc = XmlDocuments.readOrCreate(file.toPath(), ROOT_ELEMENT_NAME);
        Element rootElement = doc.getDocumentElement();
        removeProjectElement(project, rootElement);
        writeDocument(file, rootElement);
    }

    /**
     * Paths are compared as exact strings, so "/a/b" and "/a/b/" count as different projects. Only
     * the first match is removed.
     */
    private void removeProjectElement(Project project, Element parentElement) {
        for (Element element : DomUtil.getChildren(parentElement, "project")) {
            String path = element.getAttribute("path");
            if (project.getPath().equals(path)) {
                parentElement.removeChild(element);
                break;
            }
        }
    }

    @Nullable
    private Element findProjectElement(Project project) {
        // Reads the file afresh on each call. The returned element belongs to this private copy of
        // the document, not to any other in-memory document.
        File file = new File(projectsDirectory, PROJECTS_FILE);
        Document doc = XmlDocuments.readOrCreate(file.toPath(), ROOT_ELEMENT_NAME);
        Element rootElement = doc.getDocumentElement();
        for (Element element : DomUtil.getChildren(rootElement, "project")) {
            String path = element.getAttribute("path");
            if (project.getPath().equals(path)) {
                return element;
            }
        }
        return null;
    }

    private void writeDocument(File file, Element rootElement) {
        // Serializes the element's whole owner document, not just the element itself.
        fileWriter.write(file.toPath(), XmlDocuments.toXmlString(rootElement.getOwnerDocument(), null));
    }

    public ProjectXmlReader getXmlReader() {
        return xmlReader;
    }
}
