/*
 * Discovers base project extensions on disk and turns each one into project groups. At startup
 * registerExtensions calls loadExtensions, which visits each subdirectory of the extensions
 * directory, parses its extension-config.xml into a ProjectConfig, and hands that config to
 * ProjectGroupFactory for one group per usable version. The resulting groups are appended to the
 * collection returned by BaseProjectsManager.getExtraBaseProjects. A failure in one extension is
 * logged and skipped, so the remaining extensions still load.
 */
package com.telsaria.studio.backend.plugin.baseproject;

import com.telsaria.studio.backend.baseprojects.BaseProjectsManager;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.module.ProjectGroup;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseProjectLoader {

    private Logger log = LoggerFactory.getLogger(BaseProjectLoader.class);

    private ProjectGroupFactory groupFactory;
    private BaseProjectsManager extensionRegistry;

    public BaseProjectLoader(ProjectGroupFactory groupFactory,
                             BaseProjectsManager extensionRegistry) {
        this.groupFactory = groupFactory;
        this.extensionRegistry = extensionRegistry;
    }

    @PostConstruct
    public void registerExtensions() {
        Collection<ProjectGroup> extensions = loadExtensions();
        extensionRegistry.getExtraBaseProjects().addAll(extensions);
    }

    public Collection<ProjectGroup> loadExtensions() {
        log.trace("Loading base project group dynamic extensions");

        List<ProjectGroup> groups = new ArrayList<>();

        Path extensionsDir = UrlUtils.getExtensionsDir();
        // A missing extensions directory is not an error: an empty list is returned and nothing is
        // registered.
        if (!Files.exists(extensionsDir)) {
            return groups;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(extensionsDir)) {
            for (Path dir : stream) {
                if (Files.isDirectory(dir)) {
                    Path configFile = dir.resolve("extension-config.xml");
                    if (Files.exists(configFile)) {
                        // The try sits inside the loop, so a malformed config or a failing version
                        // lookup drops only that directory, and the groups gathered so far are
                        // kept.
                        try {
                            ProjectConfig projectConfig = parseBaseProject(configFile);
                            if (projectConfig != null) {
                                log.trace("Creating base projects group dynamic extension for {}", configFile);
                                groups.addAll(groupFactory.create(projectConfig));
                            }
                        } catch (Exception e) {
                            log.error("Error while loading extension " + dir, e);
                        }
                    }
                }
            }

        } catch (IOException e) {
            // A failure while listing the directory ends the scan, but the groups already
            // collected are still returned.
            log.error("Error while loading dynamic extensions", e);
        }
        return groups;
    }

    /**
     * Returns null when the root element is not baseProject, which the caller treats as "not an
     * extension" rather than an error. Other failures, such as DatabaseType.valueOf rejecting an
     * unknown dbmsType name, are thrown and caught per directory in loadExtensions.
     */
    @Nullable
    private ProjectConfig parseBaseProject(Path configFile) {
        Document doc = XmlUtils.readDocument(configFile);
        Element projectEl = doc.getDocumentElement();
        if (!("baseProject".equals(projectEl.getTagName()))) {
            return null;
        }
        ProjectConfig projectConfig = new ProjectConfig();
        Element cubaBaseProjects = DomUtil.getChild(projectEl, "cubaBaseProjects");
        // Only these seven names are recognised, and any other child of cubaBaseProjects is
        // ignored. Document order does not matter, and a name that appears twice is recorded once
        // because the result is a set.
        String[] possibleBaseProjects = new String[]{"cuba", "reports", "charts", "fts", "workflow", "bpm", "ccpayments"};
        HashSet<String> cubaBaseProjectNames = new HashSet<>();
        for (String possibleBaseProject : possibleBaseProjects) {
            Element element = DomUtil.getChild(cubaBaseProjects, possibleBaseProject);
            if (element != null) {
                cubaBaseProjectNames.add(possibleBaseProject);
            }
        }

        Element modules = DomUtil.getChild(projectEl, "additionalModules");
        // Each child element's tag name becomes a module name, so <portal/><desktop/> yields
        // [portal, desktop]. ProjectGroupFactory and DynamicPluginGenerator look for portal,
        // desktop and web-toolkit in this list.
        List<String> moduleNames = DomUtil.getChildren(modules).stream()
                .map(Element::getTagName)
                .collect(Collectors.toList());

        Map<String, String> coreAppProps = new HashMap<>();
        Element appPropertiesTag = DomUtil.getChild(projectEl, "appProperties");
        Element coreTag = DomUtil.getChild(appPropertiesTag, "core");
        List<Element> coreProperties = DomUtil.getChildren(coreTag, "property");
        // Properties are keyed by their name attribute in a HashMap, so a repeated name keeps the
        // last value and document order is lost.
        coreProperties.forEach(it -> coreAppProps.put(it.getAttribute("name"), it.getAttribute("value")));

        Map<String, String> webAppProps = new HashMap<>();
        Element webTag = DomUtil.getChild(appPropertiesTag, "web");
        List<Element> webProperties = DomUtil.getChildren(webTag, "property");
        webProperties.forEach(it -> webAppProps.put(it.getAttribute("name"), it.getAttribute("value")));
        String modulePrefix = getChildText(projectEl, "modulePrefix");

        // Templates live next to the config file. toRealPath makes the path absolute with links
        // resolved; if it fails, for example because the folder does not exist, the unresolved
        // path is kept.
        Path templateDir = configFile.resolveSibling("templates");
        try {
            templateDir = templateDir.toRealPath();
        } catch (IOException ignored) {
        }

        Element repository = DomUtil.getChild(projectEl, "repository");
        DatabaseConnection url;
        // Without a repository element a built-in default connection is used; otherwise all three
        // values come from the element's url, user and password attributes.
        if (repository == null) {
            url = new DatabaseConnection("https://repo.cuba-platform.com/content/groups/work", "cuba", "<repository-password>");
        } else {
            url = new DatabaseConnection(repository.getAttribute("url"), repository.getAttribute("user"), repository.getAttribute("password"));
        }
        // artifactName is derived rather than read: with modulePrefix acme it becomes acme-global,
        // the artifact whose versions ProjectGroupFactory lists. The Tomcat port is fixed at 8080,
        // and id and doNotDeleteColumnsStartedWith are left unset.
        projectConfig
                .setProjectName(getChildText(projectEl, "projectName"))
                .setPath(templateDir)
                .setArtifactGroup(getChildText(projectEl, "artifactGroup"))
                .setRepository(url)
                .setRootPackage(getChildText(projectEl, "rootPackage"))
                .setArtifactName(modulePrefix + "-global")
                .setModuleNames(moduleNames)
                .setApplicationClassName(getChildText(projectEl, "applicationClassName"))
                .setDbmsType(DatabaseType.valueOf(getChildText(projectEl, "dbmsType")))
                .setModulePrefix(modulePrefix)
                .setTomcatPort("8080")
                .setCubaBaseProjectNames(cubaBaseProjectNames)
                .setCoreAppProperties(coreAppProps)
                .setWebAppProperties(webAppProps)
                .setWidgetSet(getChildText(projectEl, "widgetSet"));
        return projectConfig;
    }

    /**
     * Returns the DOM text content of the named child of e, which includes the text of any nested
     * elements.
     */
    protected String getChildText(Element e, String tag) {
        return DomUtil.getChild(e, tag).getTextContent();
    }

}
