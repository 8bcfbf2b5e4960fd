/*
 * Scans the descriptor directories in the application plugins folder for extension-config.xml
 * files whose root is baseProject. Each one is turned into a ProjectCreationInfo, and the project
 * group loader builds project groups from it. After construction, the groups are appended to the
 * repository's extra base projects. Descriptors with any other root are skipped silently, and an
 * error in one directory is logged without stopping the scan.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.base.ProjectGroup;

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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseProjectsExtensionLoader {

    private Logger logger = LoggerFactory.getLogger(BaseProjectsExtensionLoader.class);

    private BaseProjectGroupLoader projectGroupFactory;

    private BaseProjectsRepo baseProjectsRepo;


    public BaseProjectsExtensionLoader(BaseProjectGroupLoader projectGroupFactory, BaseProjectsRepo baseProjectsRepo) {
        this.projectGroupFactory = projectGroupFactory;
        this.baseProjectsRepo = baseProjectsRepo;
    }

    @PostConstruct
    public void initialize() {
        // Runs after construction and appends to the list the repository already holds, so each
        // call adds the groups again.
        baseProjectsRepo.getExtraBaseProjects().addAll(loadBaseProjectGroups());
    }

    public Collection<ProjectGroup> loadBaseProjectGroups() {
        logger.trace("Loading base project group dynamic extensions");

        List<ProjectGroup> projectGroups = new ArrayList<>();

        Path extensionsPath = AppDirectories.getPluginsPath();
        // When the plugins folder is missing, the empty list is returned.
        if (!Files.exists(extensionsPath))
            return projectGroups;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(extensionsPath)) {
            for (Path dir : stream) {
                if (Files.isDirectory(dir)) {
                    Path pluginFile = dir.resolve("extension-config.xml");
                    if (Files.exists(pluginFile)) {
                        try {
                            ProjectCreationInfo projectInfo = parseBaseProjectDescriptor(pluginFile);
                            // Null means the descriptor's root is not baseProject.
                            if (projectInfo != null) {
                                logger.trace("Creating base projects group dynamic extension for {}", pluginFile);
                                // One descriptor may yield several groups, and all of them are
                                // kept in scan order.
                                List<ProjectGroup> createdProjectGroups = projectGroupFactory.createBaseProject(projectInfo);
                                projectGroups.addAll(createdProjectGroups);
                            }
                        } catch (Exception e) {
                            logger.error("Error while loading extension " + dir, e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Error while loading dynamic extensions", e);
        }

        return projectGroups;
    }

    @Nullable
    private ProjectCreationInfo parseBaseProjectDescriptor(Path pluginFile) {
        Document document = XmlUtils.parseXmlFile(pluginFile);

        Element root = document.getDocumentElement();
        if (!"baseProject".equals(root.getTagName()))
            return null;

        ProjectCreationInfo projectInfo = new ProjectCreationInfo();

        Element cubaElement = DomUtil.getChild(root, "cubaBaseProjects");
        // Only these seven names are recognised. Each one present as a child of cubaBaseProjects
        // is recorded in a HashSet, so their order is not kept.
        final String[] projects = new String[] {"cuba", "reports", "charts", "fts", "workflow", "bpm", "ccpayments"};
        Set<String> cubaBaseProjects = new HashSet<>();
        for (String project : projects) {
            Element projectElement = DomUtil.getChild(cubaElement, project);
            if (projectElement != null) {
                cubaBaseProjects.add(project);
            }
        }

        // Module names are the tag names of the children of additionalModules, in document order.
        // For example, <additionalModules><portal/><mobile/></additionalModules> gives [portal,
        // mobile].
        List<String> moduleNames = DomUtil.getChildren(DomUtil.getChild(root, "additionalModules"))
                .stream().map(Element::getTagName).collect(Collectors.toList());

        Map<String, String> coreAppProperties = new HashMap<>();
        Element appPropertiesElement = DomUtil.getChild(root, "appProperties");
        Element coreProperties = DomUtil.getChild(appPropertiesElement, "core");
        for (Element propertyElement : DomUtil.getChildren(coreProperties, "property")) {
            // A repeated property name keeps its last value, and absent name or value attributes
            // become empty strings.
            coreAppProperties.put(propertyElement.getAttribute("name"), propertyElement.getAttribute("value"));
        }
        Map<String, String> webAppProperties = new HashMap<>();
        Element webProperties = DomUtil.getChild(appPropertiesElement, "web");
        for (Element propertyElement : DomUtil.getChildren(webProperties, "property")) {
            webAppProperties.put(propertyElement.getAttribute("name"), propertyElement.getAttribute("value"));
        }

        String prefix = getChildText(root, "modulePrefix");

        // The templates directory sits next to the descriptor. toRealPath makes the path absolute
        // and resolves links; if the directory does not exist, the IOException is ignored and the
        // unresolved path is kept.
        Path templatesPath = pluginFile.getParent().resolve("templates");
        try {
            templatesPath = templatesPath.toRealPath();
        } catch (IOException ignored) {
        }

        Element repoElement = DomUtil.getChild(root, "repository");
        ConnectionInfo connectionInfo;
        // Without a repository element, a built-in default connection is used. With one, each
        // absent attribute becomes an empty string.
        if (repoElement == null) {
            connectionInfo = new ConnectionInfo("https://repo.platform.example/content/groups/work",
                    "repo-user", "<repository-password>");
        } else {
            connectionInfo = new ConnectionInfo(repoElement.getAttribute("url"),
                    repoElement.getAttribute("user"),
                    repoElement.getAttribute("password"));
        }

        String typeName = getChildText(root, "dbmsType");
        // The dbmsType text is compared with the ids of these seven types. When none matches, the
        // default type is null.
        DatabaseType type = Stream.of(DatabaseType.hsqldb, DatabaseType.sqlServer, DatabaseType.postgres, DatabaseType.mariadb,
                DatabaseType.db2, DatabaseType.mysql, DatabaseType.h2)
                .filter(t -> Objects.equals(typeName, t.getId()))
                .findFirst().orElse(null);

        // The artifact name is derived from the prefix, so prefix sales gives sales-global. The
        // port is fixed at 8080, and the id and doNotDeleteColumnsStartedWith are left unset.
        projectInfo
                .setProjectName(getChildText(root, "projectName"))
                .setTemplatesPath(templatesPath)
                .setArtifactGroup(getChildText(root, "artifactGroup"))
                .setRepositoryConfig(connectionInfo)
                .setRootPackage(getChildText(root, "rootPackage"))
                .setArtifactName(prefix + "-global")
                .setModuleNames(moduleNames)
                .setApplicationClassName(getChildText(root, "applicationClassName"))
                .setDefaultDbmsType(type)
                .setModulePrefix(prefix)
                .setTomcatPort("8080")
                .setCubaBaseProjectNames(cubaBaseProjects)
                .setCoreAppProperties(coreAppProperties)
                .setWebAppProperties(webAppProperties)
                .setWidgetSet(getChildText(root, "widgetSet"));
        return projectInfo;
    }

    /**
     * Callers need the named child to be present, because its text is read without a null check.
     * The method is protected, so subclasses can change how the text is read.
     */
    protected String getChildText(Element root, String id) {
        return DomUtil.getChild(root, id).getTextContent();
    }

}
