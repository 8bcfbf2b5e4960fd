/*
 * Discovers base project group extensions on disk and registers them. After construction it scans
 * each direct subdirectory of the plugins folder for an extension-config.xml file. It parses that
 * file into a BaseProjectGroupInfo and hands it to the injected creator, whose groups are appended
 * to the repository's additional groups. Files whose root tag is not baseProject are skipped, and
 * an exception from one extension is logged without stopping the others.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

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

public class DynamicBaseProjectGroupLoader {

    private Logger log = LoggerFactory.getLogger(DynamicBaseProjectGroupLoader.class);

    private DynamicBaseProjectsGroupCreator dynamicBaseProjectsGroupCreator;
    private BaseProjectsRepo baseProjectsRepo;


    public DynamicBaseProjectGroupLoader(DynamicBaseProjectsGroupCreator dynamicBaseProjectsGroupCreator,
                                         BaseProjectsRepo baseProjectsRepo) {
        this.dynamicBaseProjectsGroupCreator = dynamicBaseProjectsGroupCreator;
        this.baseProjectsRepo = baseProjectsRepo;
    }

    /**
     * Registration happens only here, once after construction; a later call to
     * loadBaseProjectGroups returns newly found groups without adding them to the repository.
     */
    @PostConstruct
    public void postConstruct() {
        baseProjectsRepo.getAdditionalGroups().addAll(loadBaseProjectGroups());
    }

    public Collection<BaseProjectsGroup> loadBaseProjectGroups() {
        log.trace("Loading base project group dynamic extensions");
        List<BaseProjectsGroup> groups = new ArrayList<>();
        Path pluginsFolderPath = Studio.getPluginsPath();
        // A missing plugins folder is a normal case and yields an empty list rather than an error.
        if (!Files.exists(pluginsFolderPath)) {
            return groups;
        }
        // If listing the folder fails partway, the IOException is logged and the groups built so
        // far are still returned.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pluginsFolderPath)) {
            for (Path path : directoryStream) {
                // Only subdirectories are inspected; plain files in the plugins folder are
                // ignored, and a subdirectory without extension-config.xml is passed over
                // silently.
                if (Files.isDirectory(path)) {
                    Path extensionConfigFilePath = path.resolve("extension-config.xml");
                    if (Files.exists(extensionConfigFilePath)) {
                        // Catching Exception per extension keeps failures separate, so a malformed
                        // file in one plugin does not stop the others from loading.
                        try {
                            BaseProjectGroupInfo info = createBaseProjectGroupInfo(extensionConfigFilePath);
                            if (info != null) {
                                log.trace("Creating base projects group dynamic extension for {}", extensionConfigFilePath);
                                groups.addAll(dynamicBaseProjectsGroupCreator.createBaseProjectGroups(info));
                            }
                        } catch (Exception e) {
                            log.error("Error while loading extension " + path, e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Error while loading dynamic extensions", e);
        }
        return groups;
    }

    @Nullable
    private BaseProjectGroupInfo createBaseProjectGroupInfo(Path extensionConfigFilePath) {
        Document document = StudioXml.parse(extensionConfigFilePath);
        Element rootElement = document.getDocumentElement();
        if (!"baseProject".equals(rootElement.getTagName())) {
            return null;
        }

        BaseProjectGroupInfo baseProjectGroupInfo = new BaseProjectGroupInfo();

        Element cubaBaseProjectsEl = DomUtil.getChild(rootElement, "cubaBaseProjects");

        // Only these fixed names are recognized, and the mere presence of the element counts:
        // <cubaBaseProjects><cuba/><bpm/></cubaBaseProjects> yields {cuba, bpm}, and any other
        // child tag is ignored.
        String[] allBaseProjectNames = new String[]{"cuba", "reports", "charts", "fts", "workflow", "bpm", "ccpayments"};
        Set<String> includedBaseProjectNames = new HashSet<>();

        for (String baseProjectName : allBaseProjectNames) {
            Element childEl = DomUtil.getChild(cubaBaseProjectsEl, baseProjectName);
            if (childEl != null) {
                includedBaseProjectNames.add(baseProjectName);
            }
        }

        Element additionalModulesEl = DomUtil.getChild(rootElement, "additionalModules");
        List<Element> additionalModulesElements = DomUtil.getChildren(additionalModulesEl);
        // Module names are the child tag names in document order, for example
        // <additionalModules><portal/><mobile/></additionalModules> gives [portal, mobile].
        List<String> moduleNames = additionalModulesElements.stream().map(Element::getTagName).collect(Collectors.toList());

        Map<String, String> coreAppProperties = new HashMap<>();
        Element appPropertiesEl = DomUtil.getChild(rootElement, "appProperties");
        Element coreEl = DomUtil.getChild(appPropertiesEl, "core");
        for (Element property : DomUtil.getChildren(coreEl, "property")) {
            // A repeated property name keeps the last value, and under DOM rules an absent name or
            // value attribute is read as an empty string.
            coreAppProperties.put(property.getAttribute("name"), property.getAttribute("value"));
        }

        Map<String, String> webAppProperties = new HashMap<>();
        Element webEl = DomUtil.getChild(appPropertiesEl, "web");
        for (Element property : DomUtil.getChildren(webEl, "property")) {
            webAppProperties.put(property.getAttribute("name"), property.getAttribute("value"));
        }

        String modulePrefix = getNodeText(rootElement, "modulePrefix");
        // The templates folder sits next to extension-config.xml inside the plugin directory;
        // toRealPath resolves links and throws if the folder does not exist, in which case the
        // unresolved path is kept.
        Path templatesPath = extensionConfigFilePath.resolveSibling("templates");
        try {
            templatesPath = templatesPath.toRealPath();
        } catch (IOException e) {
            // keep the unresolved path
        }

        Element repositoryElem = DomUtil.getChild(rootElement, "repository");

        Repository repository;
        if (repositoryElem == null) {
            repository = new Repository("https://repo.example/content/groups/work", "repo-user", "REPOSITORY_PASSWORD");
        } else {
            repository = new Repository(repositoryElem.getAttribute("url"), repositoryElem.getAttribute("user"), repositoryElem.getAttribute("password"));
        }

        String dbmsType = getNodeText(rootElement, "dbmsType");
        // The dbmsType text is compared with each listed type's id in this order and the first
        // match wins; text that matches no id leaves the default type null.
        DbType dbType = Stream.of(
                DbType.HSQL,
                DbType.ORACLE,
                DbType.POSTGRES,
                DbType.MSSQL_2012,
                DbType.MSSQL_2005,
                DbType.MSSQL,
                DbType.MYSQL
        )
                .filter(type -> Objects.equals(dbmsType, type.getId()))
                .findFirst()
                .orElse(null);

        // The artifact name comes from the module prefix, so a prefix of shop gives shop-global;
        // the Tomcat port is always 8080 here, and id and doNotDeleteColumnsStartedWith are never
        // set, so they stay null.
        baseProjectGroupInfo
                .setProjectName(getNodeText(rootElement, "projectName"))
                .setTemplatesPath(templatesPath)
                .setArtifactGroup(getNodeText(rootElement, "artifactGroup"))
                .setRepository(repository)
                .setRootPackage(getNodeText(rootElement, "rootPackage"))
                .setArtifactName(modulePrefix + "-global")
                .setModuleNames(moduleNames)
                .setApplicationClassName(getNodeText(rootElement, "applicationClassName"))
                .setDefaultDbmsDbType(dbType)
                .setModulePrefix(modulePrefix)
                .setTomcatPort("8080")
                .setCubaBaseProjectNames(includedBaseProjectNames)
                .setCoreAppProperties(coreAppProperties)
                .setWebAppProperties(webAppProperties)
                .setWidgetSet(getNodeText(rootElement, "widgetSet"));

        return baseProjectGroupInfo;
    }

    /**
     * Returns the full text content of the named child, including text of nested elements and
     * without trimming, so <projectName> demo </projectName> gives " demo "; because it is
     * protected, a subclass may override how values are read.
     */
    protected String getNodeText(Element rootElement, String childNodeName) {
        return DomUtil.getChild(rootElement, childNodeName).getTextContent();
    }
}
