/*
 * Keeps the list of known projects in projects.xml under the studio configuration directory,
 * parsing that file afresh on every call instead of caching it. loadProjects turns each project
 * element into a Project, taking namespace and root package from the project's own metadata first
 * and falling back to the attributes in projects.xml. User settings come from the element's
 * settings child. Saving and removing both read the file, drop the element whose path equals the
 * project's path, and rewrite the whole document, so the path is what identifies a project here.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Holds the list of Projects available for opening. <br/>
 * It is stored in the <code>projects.xml</code> in the {@link Studio#getConfPath()} directory.
 */
public class RegisteredProjectsLoader {

    /**
     * File name, resolved against configDir by every read and write below.
     */
    private static final String PROJECTS_XML = "projects.xml";

    /**
     * Root element name handed to StudioXml.parseSafe on every parse of projects.xml.
     */
    private static final String PROJECTS_XML_ROOT_NODE = "projects";

    /**
     * Set once in the constructor from Studio.getConfPath().
     */
    private File configDir;

    private FileProc fileProc;

    private Config config;

    private AppLock appLock;

    private ProjectStudioSettings projectStudioSettings;

    /**
     * Reads attributes such as namespace and root-package from a project directory's metadata;
     * also exposed through getProjectParser.
     */
    private final ProjectParser projectParser;

    private Logger log = LoggerFactory.getLogger(getClass());

    public RegisteredProjectsLoader(FileProc fileProc, Config config, AppLock appLock,
                                    ProjectStudioSettings projectStudioSettings, ProjectParser projectParser) {
        this.fileProc = fileProc;
        this.config = config;
        this.appLock = appLock;
        this.projectStudioSettings = projectStudioSettings;
        this.projectParser = projectParser;
        this.configDir = Studio.getConfPath().toFile();
    }

    /**
     * Builds a new list on each call, in the document order of the project elements. Because each
     * element goes through loadProject, every call also reads each project's metadata.
     */
    public List<Project> loadProjects() {
        List<Project> projects = new ArrayList<>();
        Element rootEl =
                StudioXml.parseSafe(
                        Paths.get(
                                configDir.getAbsolutePath(),
                                PROJECTS_XML),
                        PROJECTS_XML_ROOT_NODE)
                .getDocumentElement();

        for (Element el : DomUtil.getChildren(rootEl, "project")) {
            projects.add(loadProject(el));
        }
        return projects;
    }

    /**
     * Writes the namespace into the metadata-model element of the first entry under
     * modules/global/src whose name ends in metadata.xml. If that directory is missing it returns
     * without writing. If listing fails, the IOException is logged and nothing is written.
     */
    private void saveNamespace(String path, String namespaceOfProjects) {
        Path metadataFile = null;

        Path globalSrcDir = Paths.get(path, "modules", "global", "src");

        if (!Files.exists(globalSrcDir)) {
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(globalSrcDir, new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                // The test is a suffix match on the whole path string, so a file such as
                // app-metadata.xml matches too.
                return entry.toString().endsWith("metadata.xml");
            }
        })) {
            Iterator<Path> iterator = stream.iterator();
            // Only the first entry is used, and Files.newDirectoryStream does not define the order
            // of entries.
            if (iterator.hasNext()) {
                metadataFile = iterator.next();
            }
        } catch (IOException e) {
            log.error("Error searching project namespace", e);
        }


        if (metadataFile != null) {
            Document document = StudioXml.parse(metadataFile);

            // Matching on local-name() finds metadata-model whatever XML namespace it is declared
            // in.
            XPathWrapper xpathWrapper = new XPathWrapper("//*[local-name() = 'metadata-model']");
            Element metadataModel = xpathWrapper.evaluateAsElement(document);
            if (metadataModel != null) {
                metadataModel.setAttribute("namespace", namespaceOfProjects);
                // The whole document is serialised and written back, but only when the element was
                // found.
                fileProc.writeString(metadataFile, StudioXml.print(document, null));
            }
        }

    }

    private String getNamespaceFromMetadataXml(String absolutePath) {
        return projectParser.getMetadataAttrValue(new File(absolutePath), "namespace");
    }

    /**
     * Remove all characters from name except latin symbols and replace the result with lower case.
     * If result is empty, return "myproject"
     *
     * @param src source string
     * @return lower case string with only latin symbols
     */
    private String transformProjectNamespace(String src) {
        // Lower-casing before filtering keeps capital letters. For example, "Sales App 2" becomes
        // "sales app 2" and then "salesapp". Letters outside a-z, such as accented ones, are
        // dropped.
        String result = src.toLowerCase().replaceAll("[^a-z]", "");
        // A name with no latin letters, for example "123", filters down to an empty string and
        // gets the default.
        if (StringUtils.isEmpty(result)) {
            result = "myproject";
        }
        return result;
    }

    private Project loadProject(Element element) {
        String name = element.getAttribute("name");
        String path = element.getAttribute("path");
        String namespaceFromMetadataXml = getNamespaceFromMetadataXml(path);
        String namespaceFromProjectsXml = element.getAttribute("namespace");

        String namespace;
        // Priority is the metadata value, then the projects.xml attribute, then a value derived
        // from the name. DOM getAttribute returns an empty string for a missing attribute, which
        // isNullOrEmpty treats as absent. Example: with neither value present, the name "Sales
        // App" gives "salesapp".
        if (!Strings.isNullOrEmpty(namespaceFromMetadataXml)) {
            namespace = namespaceFromMetadataXml;
        } else if (!Strings.isNullOrEmpty(namespaceFromProjectsXml)) {
            namespace = namespaceFromProjectsXml;
        } else {
            namespace = transformProjectNamespace(name);
        }
        Project project = new Project(path, name, namespace, appLock);

        // only metadata.xml supposed to contain rootPackage
        String rootProjectFromMetadataXml =
                projectParser.getMetadataAttrValue(new File(path), "root-package");
        // isNotBlank also rejects a whitespace-only metadata value, which makes it fall back to
        // the rootPackage attribute. That attribute is an empty string when it is missing.
        String rootPackage = StringUtils.isNotBlank(rootProjectFromMetadataXml) ?
                rootProjectFromMetadataXml
                : element.getAttribute("rootPackage");

        project.setRootPackage(rootPackage);

        // Replaces any settings the new Project already holds with the user settings from this
        // element.
        loadUserSettings(project, element);

        return project;
    }

    /**
     * Re-reads projects.xml to find this project's element. If there is no element for its path,
     * it returns and leaves the settings untouched, and ProjectStudioSettings is not consulted
     * either. Otherwise user settings are loaded first, then ProjectStudioSettings.loadSettings is
     * called.
     */
    public void loadSettings(Project project) {
        Element projectEl = getProjectElement(project);
        if (projectEl == null) {
            return;
        }

        loadUserSettings(project, projectEl);
        projectStudioSettings.loadSettings(project);
    }



    private void loadUserSettings(Project project, Element element) {
        // Clearing first drops every setting already held, of any type, before the USER entries
        // from this element are added.
        project.getSettings().clear();
        Element settingsEl = DomUtil.getChild(element, "settings");
        if (settingsEl != null) {
            // Each child element becomes one entry, keyed by its tag name and holding its text.
            for (Element el : DomUtil.getChildren(settingsEl)) {
                project.getSettings().put(
                        el.getTagName(),
                        new SettingsValue(DomUtil.getText(el), SettingsType.USER));
            }
        }
    }

    /**
     * Does nothing in read-only mode. Otherwise it rewrites this project's element, and the new
     * element goes to the end of the root. The project therefore moves to the end of the order
     * that loadProjects returns.
     */
    public void saveProjectAndSettings(Project project) {
        if (config.isReadOnlyMode()) {
            return;
        }

        File file = new File(configDir, PROJECTS_XML);

        Element rootEl =
                StudioXml.parseSafe(file.toPath(), PROJECTS_XML_ROOT_NODE).getDocumentElement();

        // Removing by path before appending keeps a single element per path. The new element gets
        // only name, path and user settings.
        removeProjectElement(project, rootEl);

        Element projectEl = DomUtil.appendChild(rootEl, "project");
        projectEl.setAttribute("name", project.getName());
        projectEl.setAttribute("path", project.getPath());

        // Only USER-typed settings go into projects.xml; the full settings map is passed to
        // ProjectStudioSettings below.
        ListMultimap<String, SettingsValue> userSettings = SettingsHelper.filterSettingsByType(project.getSettings(), SettingsType.USER);
        if (!userSettings.isEmpty()) {
            Element settingsEl = DomUtil.appendChild(projectEl, "settings");
            // Each key is used as an element tag name, so keys must be valid XML names.
            for (Map.Entry<String, SettingsValue> entry : userSettings.entries()) {
                Element el = DomUtil.appendChild(settingsEl, entry.getKey());
                DomUtil.setText(el, entry.getValue().getValue());
            }
        }

        // projects.xml is written first, then the studio settings, then the namespace.
        saveXml(file, rootEl);
        projectStudioSettings.saveSettings(project.getSettings(), project.getPath());

        // An existing namespace in the metadata is never overwritten; it is written only when the
        // metadata has none.
        if (Strings.isNullOrEmpty(getNamespaceFromMetadataXml(project.getPath()))) {
            saveNamespace(project.getPath(), project.getNamespace());
        }

    }

    /**
     * Not checked against read-only mode. The file is rewritten even when no element matches.
     */
    public void removeProject(Project project) {
        File file = new File(configDir, PROJECTS_XML);
        Element rootEl =
                StudioXml.parseSafe(file.toPath(), PROJECTS_XML_ROOT_NODE).getDocumentElement();

        removeProjectElement(project, rootEl);

        saveXml(file, rootEl);
    }

    /**
     * Removes only the first element whose path equals the project's path exactly as a string, so
     * "/a/b" and "/a/b/" differ. The break also stops iterating over children that were just
     * changed.
     */
    private void removeProjectElement(Project project, Element rootEl) {
        for (Element el : DomUtil.getChildren(rootEl, "project")) {
            String path = el.getAttribute("path");
            if (project.getPath().equals(path)) {
                rootEl.removeChild(el);
                break;
            }
        }
    }

    /**
     * Parses the file again on every call. The returned element belongs to that fresh document, so
     * changes to it are never saved.
     */
    @Nullable
    private Element getProjectElement(Project project) {
        File file = new File(configDir, PROJECTS_XML);
        Element rootEl =
                StudioXml.parseSafe(file.toPath(), PROJECTS_XML_ROOT_NODE).getDocumentElement();

        for (Element el : DomUtil.getChildren(rootEl, "project")) {
            String path = el.getAttribute("path");
            if (project.getPath().equals(path)) {
                return el;
            }
        }
        return null;
    }

    /**
     * Serialises the whole owner document and overwrites the file with it.
     */
    private void saveXml(File file, Element rootEl) {
        fileProc.writeString(file.toPath(), StudioXml.print(rootEl.getOwnerDocument(), null));
    }

    public ProjectParser getProjectParser() {
        return projectParser;
    }

}
