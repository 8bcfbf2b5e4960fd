package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.exceptions.BuildGradleNotFoundException;
import com.telsaria.studio.common.exceptions.CubaRepositoryNotFoundException;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads project settings from the project's files into a Project: settings.gradle (name and
 * module prefix), build.gradle (artifact, Tomcat, IDE settings, modules, plugin version and
 * repositories), Tomcat's context.xml (main DB properties) and metadata.xml (namespace and root
 * package). It is the reading side of ProjectWriter.
 */
public class ProjectParser {
    private static Logger log = LoggerFactory.getLogger(ProjectParser.class);

    /**
     * Repositories that are never taken into a project: public repositories every build can use
     * and the premium repositories, which are added from the subscription.
     */
    private static final List<String> SKIPPED_REPOSITORY_URLS = Arrays.asList(
            "https://jcenter.bintray.com/",
            "https://repo.maven.apache.org/maven2/",
            "http://maven.vaadin.com/vaadin-addons",
            Studio.PREMIUM_REPOSITORY_URL,
            Studio.BINTRAY_PREMIUM_REPOSITORY_URL);

    private AstGenerator astGenerator;
    private BaseProjectsRepo baseProjectsRepo;
    private RemoteMavenRepository remoteMavenRepository;

    public ProjectParser(AstGenerator astGenerator, BaseProjectsRepo baseProjectsRepo,
                         RemoteMavenRepository remoteMavenRepository) {
        this.astGenerator = astGenerator;
        this.baseProjectsRepo = baseProjectsRepo;
        this.remoteMavenRepository = remoteMavenRepository;
    }

    public RemoteMavenRepository getRemoteMavenRepository() {
        return remoteMavenRepository;
    }

    /**
     * Sets the name from rootProject.name and the module prefix. A missing settings.gradle
     * changes nothing.
     */
    public void parseSettingsGradle(Project project) {
        Path path = Paths.get(project.getPath(), "settings.gradle");
        if (!Files.exists(path)) {
            log.warn("settings.gradle not found in " + project.getPath());
            return;
        }
        AstNode rootNode = astGenerator.getRootNode(StudioFiles.readString(path), "settings.gradle", SourceType.GROOVY);

        AstNode nameNode = ProjectParseHelper.getProjectNameNode(rootNode);
        if (nameNode != null) {
            project.setName(nameNode.getText());
        } else {
            log.warn("Unable to parse project name from settings.gradle");
        }

        String modulePrefix = ProjectParseHelper.getModulePrefix(rootNode);
        if (StringUtils.isNotBlank(modulePrefix)) {
            project.setModulePrefix(modulePrefix);
        }

        // Each module of the project has a projectDir line, as ProjectWriter writes them. The
        // web-themes module is kept in settings.gradle only from platform 6.3.
        project.setCore(hasModuleDir(rootNode, "core"));
        project.setGui(hasModuleDir(rootNode, "gui"));
        project.setWebClient(hasModuleDir(rootNode, "web"));
        project.setDesktopClient(hasModuleDir(rootNode, "desktop"));
        project.setPortal(hasModuleDir(rootNode, "portal"));
        project.setWebToolkit(hasModuleDir(rootNode, "web-toolkit"));
        project.setPolymerClient(hasModuleDir(rootNode, "polymer-client"));
        if (project.getBaseProjectsGroup() != null
                && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            project.setWebThemes(hasModuleDir(rootNode, "web/themes"));
        }
    }

    private boolean hasModuleDir(AstNode rootNode, String moduleDir) {
        String dir = "modules/" + moduleDir;
        return rootNode.find(input -> input != null && input.getType() == 28
                && input.exist(AstNodePredicates.groovyIdentifierName("projectDir"))
                && input.exist(node -> node != null && node.getType() == 88 && dir.equals(node.getText())))
                != AstNode.NOT_FOUND;
    }

    /**
     * Reads the cuba configuration block (artifact, tomcat and ide), the module definitions, the
     * mavenLocal repository and the version of the CUBA Gradle plugin. Values that build.gradle
     * does not hold are left as they are.
     */
    public void parseBuildGradle(Project project) {
        Path path = Paths.get(project.getPath(), "build.gradle");
        if (!Files.exists(path)) {
            log.warn("build.gradle not found in " + project.getPath());
            return;
        }
        AstNode rootNode = astGenerator.getRootNode(StudioFiles.readString(path), "build.gradle", SourceType.GROOVY);

        String artifactGroup = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "group");
        if (artifactGroup != null) {
            project.setArtifactGroup(artifactGroup);
        }
        String artifactVersion = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "version");
        if (artifactVersion != null) {
            project.setArtifactVersion(artifactVersion);
        }
        String artifactSnapshot = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "isSnapshot");
        if (artifactSnapshot != null) {
            project.setArtifactSnapshot(Boolean.parseBoolean(artifactSnapshot));
        }

        String tomcatPath = getValue(ProjectParseHelper.getTomcatPathValueNode(rootNode));
        if (tomcatPath != null) {
            project.setTomcatPath(tomcatPath);
        }
        String tomcatPort = getValue(ProjectParseHelper.getTomcatPortValueNode(rootNode));
        if (tomcatPort != null) {
            project.setTomcatPort(tomcatPort);
        }
        String tomcatShutdownPort = getValue(ProjectParseHelper.getTomcatShutdownPortValueNode(rootNode));
        if (tomcatShutdownPort != null) {
            project.setTomcatShutdownPort(tomcatShutdownPort);
        }
        String tomcatAjpPort = getValue(ProjectParseHelper.getTomcatAjpPortValueNode(rootNode));
        if (tomcatAjpPort != null) {
            project.setTomcatAjpPort(tomcatAjpPort);
        }
        String tomcatDebugPort = getValue(ProjectParseHelper.getTomcatDebugPortValueNode(rootNode));
        if (tomcatDebugPort != null) {
            project.setTomcatDebugPort(tomcatDebugPort);
        }

        String copyright = getValue(ProjectParseHelper.getCopyrightValueNode(rootNode));
        if (copyright != null) {
            project.setCopyright(copyright);
        }
        String classComment = getValue(ProjectParseHelper.getClassCommentValueNode(rootNode));
        if (classComment != null) {
            project.setClassComment(classComment);
        }

        project.setCore(hasModule(rootNode, "coreModule"));
        project.setGui(hasModule(rootNode, "guiModule"));
        project.setWebClient(hasModule(rootNode, "webModule"));
        project.setWebThemes(hasModule(rootNode, "webThemesModule"));
        project.setWebToolkit(hasModule(rootNode, "webToolkitModule"));
        project.setDesktopClient(hasModule(rootNode, "desktopModule"));
        project.setPortal(hasModule(rootNode, "portalModule"));
        project.setPolymerClient(hasModule(rootNode, "polymerClientModule"));

        project.setMavenLocal(ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenLocal") != AstNode.NOT_FOUND);

        parseCubaGradlePluginVersion(project, ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode), rootNode);
        parseBaseProjects(project, rootNode);
    }

    /**
     * The project's own base projects, as ProjectGenerationBindingHelper lists them in build.gradle
     * from platform 6.3 (appComponent("GAV") in the root dependencies from 6.5, classpath "GAV" in
     * the buildscript before): a project of the platform group is found by its global module, any
     * other app component is made from its descriptor. Before 6.3 nothing is listed, and the
     * group's required projects are the project's, as ProjectCreator sets them. The same list
     * keeps the instances already loaded.
     */
    private void parseBaseProjects(Project project, AstNode rootNode) {
        BaseProjectsGroup group = project.getBaseProjectsGroup();
        if (group == null) {
            return;
        }
        List<BaseProject> baseProjects = new ArrayList<>();
        List<String[]> components = new ArrayList<>();
        if (!BaseProjectVersions.platform_6_3_plus(group)) {
            group.getBaseProjects().stream().filter(BaseProject::isRequired).forEach(baseProjects::add);
        } else {
            List<AstNode> dependencies = BaseProjectVersions.platform_6_5_plus(group)
                    ? ProjectParseHelper.getAppComponentDependencies(rootNode)
                    : ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
            for (AstNode dependency : dependencies) {
                String[] gav = ProjectParseHelper.getDependsValue(
                        dependency.getParent().findChild(AstNodePredicates.type(33))).split(":");
                if (gav.length < 3 || CubaGradlePlugin.GROUP_ID.equals(gav[0])) {
                    continue;
                }
                BaseProject groupProject = group.getBaseProjects().stream()
                        .filter(bp -> gav[0].equals(bp.getArtifactGroup()) && bp.getModule(BaseModule.Global.class) != null
                                && gav[1].equals(bp.getModule(BaseModule.Global.class).getArtifactName()))
                        .findFirst().orElse(null);
                if (groupProject != null) {
                    baseProjects.add(groupProject);
                } else {
                    components.add(gav);
                }
            }
        }
        Set<String> artifactGroups = new HashSet<>();
        baseProjects.forEach(bp -> artifactGroups.add(bp.getArtifactGroup()));
        components.forEach(gav -> artifactGroups.add(gav[0]));
        if (artifactGroups.equals(project.getOwnBaseProjects().stream().map(BaseProject::getArtifactGroup).collect(Collectors.toSet()))
                && project.getOwnBaseProjects().stream().filter(baseProjects::contains)
                        .allMatch(own -> group.equals(own.getGroup()))) {
            return;
        }
        project.clearOwnBaseProjects();
        baseProjects.forEach(project::addOwnBaseProject);
        // an app component's dependencies are resolved against the platform projects set above
        for (String[] gav : components) {
            String version = resolveVersion(rootNode, gav[2]);
            ComponentBaseProject component = version == null ? null : baseProjectsRepo
                    .createBaseProjectByAppComponentDescriptor(project.getRepositories(), gav[0], gav[1], version);
            if (component == null) {
                log.warn("App component " + String.join(":", gav) + " not found");
                continue;
            }
            component.setPresentationGav(gav[0] + ":" + gav[1] + ":" + version);
            baseProjectsRepo.resolveGroupsAndDepends(component, project);
            project.addOwnBaseProject(component);
        }
        project.processBaseProjects();
    }

    private boolean hasModule(AstNode rootNode, String variableName) {
        AstNode definition = ProjectParseHelper.getModuleDefinition(rootNode, variableName);
        return definition != null && definition != AstNode.NOT_FOUND;
    }

    @Nullable
    private String getValue(@Nullable AstNode valueNode) {
        if (valueNode == null || valueNode == AstNode.NOT_FOUND) {
            return null;
        }
        // A string with $ parts is rebuilt with them, as getConfigurationParamValue does.
        if (valueNode.getType() == 48) {
            return ProjectParseHelper.stringConstructorToString(valueNode);
        }
        String text = ProjectParseHelper.getText(valueNode);
        return text.isEmpty() ? valueNode.getText() : text;
    }

    /**
     * Takes the version from the buildscript classpath dependency on the CUBA Gradle plugin, a
     * variable resolved by resolveVersion.
     */
    public void parseCubaGradlePluginVersion(Project project, List<AstNode> dependenciesNodes, AstNode rootNode) {
        String prefix = CubaGradlePlugin.GROUP_ID + ":" + CubaGradlePlugin.ARTIFACT_ID + ":";
        for (AstNode classpathNode : dependenciesNodes) {
            String gav = getValue(classpathNode.getNextSibling().getFirstChild());
            if (gav == null || !gav.startsWith(prefix)) {
                continue;
            }
            String version = resolveVersion(rootNode, gav.substring(prefix.length()));
            if (StringUtils.isNotBlank(version)) {
                project.setCubaGradlePluginVersion(version);
                resolveBaseProjectsGroup(project, version);
            }
            return;
        }
    }

    /**
     * The platform group of a project is the one whose version equals its CUBA Gradle plugin
     * version, looked up in the project's CUBA repository as BaseProjectsRepo knows it.
     */
    private void resolveBaseProjectsGroup(Project project, String version) {
        if (project.getCubaRepository() == null) {
            return;
        }
        for (BaseProjectsGroup group : baseProjectsRepo.getGroups(project, project.getCubaRepository())) {
            if (Objects.equals(group.getVersion(), version)) {
                project.setBaseProjectsGroup(group);
                return;
            }
        }
    }

    /** A version given as a variable ("$cubaVersion" or "${cubaVersion}") is looked up in the script. */
    @Nullable
    private String resolveVersion(AstNode rootNode, String version) {
        if (!version.startsWith("$")) {
            return version;
        }
        return getVariableValue(rootNode, StringUtils.removeEnd(StringUtils.removeStart(version.substring(1), "{"), "}"));
    }

    @Nullable
    private String getVariableValue(AstNode rootNode, String variable) {
        AstNode nameNode = rootNode.find(AstNodePredicates.groovyIdentifierName(variable));
        if (nameNode == AstNode.NOT_FOUND) {
            return null;
        }
        // ext.name = value: the value follows the dotted name, not the name itself
        return getValue((nameNode.getParent().getType() == 90 ? nameNode.getParent() : nameNode).getNextSibling());
    }

    public void parseDbProperties(Project project) {
        parseDbProperties(null, project);
    }

    /**
     * Reads the jdbc/CubaDS resource of Tomcat's context.xml into the main DB properties. Custom
     * DB types of the loader are tried first. Only a project with a core module has them.
     */
    public void parseDbProperties(@Nullable CustomDbLoader customDbLoader, Project project) {
        if (!project.isCore()) {
            return;
        }
        Path path = project.files().getTomcatContextXml();
        if (path == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
            return;
        }
        Element rootEl = StudioXml.parse(path).getDocumentElement();
        for (Element el : DomUtil.getChildren(rootEl, "Resource")) {
            if ("jdbc/CubaDS".equals(el.getAttribute("name"))) {
                DbProperties dbProperties = createDbProperties(customDbLoader, el, project);
                project.setMainDbProperties(dbProperties);
                return;
            }
        }
        log.warn("Resource jdbc/CubaDS not found in " + path);
    }

    /**
     * Missing attributes read as empty strings, while empty cubaDbHost and cubaDbName stay unset.
     * Oracle system credentials come from the createDb task of build.gradle.
     */
    private DbProperties createDbProperties(@Nullable CustomDbLoader customDbLoader, Element resourceEl, Project project) {
        String dbmsVersion = getDbTaskValue(project, "dbmsVersion");
        DbProperties dbProperties = DbProperties.create(customDbLoader, resourceEl.getAttribute("url"), dbmsVersion);
        dbProperties.setUser(resourceEl.getAttribute("username"));
        dbProperties.setPassword(resourceEl.getAttribute("password"));

        if (dbProperties.getType() == DbType.ORACLE) {
            String systemUser = getDbTaskValue(project, "oracleSystemUser");
            if (systemUser != null)
                dbProperties.setSystemUser(systemUser);
            String systemPassword = getDbTaskValue(project, "oracleSystemPassword");
            if (systemPassword != null)
                dbProperties.setSystemPassword(systemPassword);
        }

        if (!Strings.isNullOrEmpty(resourceEl.getAttribute("cubaDbHost"))) {
            dbProperties.setHost(resourceEl.getAttribute("cubaDbHost"));
        }
        if (!Strings.isNullOrEmpty(resourceEl.getAttribute("cubaDbName"))) {
            dbProperties.setDatabaseName(resourceEl.getAttribute("cubaDbName"));
        }
        return dbProperties;
    }

    @Nullable
    private String getDbTaskValue(Project project, String propName) {
        Path path = Paths.get(project.getPath(), "build.gradle");
        if (!Files.exists(path)) {
            return null;
        }
        AstNode valueNode = ProjectParseHelper.getDbTaskPropertyNode(astGenerator, StudioFiles.readString(path),
                "createDb", propName);
        return getValue(valueNode);
    }

    /**
     * Only metadata.xml holds the root package. A blank value leaves the project's as it is.
     */
    public void parseRootPackage(Project project) {
        String rootPackage = getMetadataAttrValue(new File(project.getPath()), "root-package");
        if (StringUtils.isNotBlank(rootPackage)) {
            project.setRootPackage(rootPackage);
        }
    }

    /**
     * Reads an attribute of the metadata-model element of the first file in modules/global/src
     * whose name ends with metadata.xml. Returns null when there is no such file or element.
     */
    @Nullable
    public String getMetadataAttrValue(File projectDir, String attrName) {
        Path globalSrcDir = Paths.get(projectDir.getAbsolutePath(), "modules", "global", "src");
        if (!Files.isDirectory(globalSrcDir)) {
            return null;
        }
        Path metadataFile = null;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(globalSrcDir,
                entry -> entry.toString().endsWith("metadata.xml"))) {
            for (Path entry : stream) {
                metadataFile = entry;
                break;
            }
        } catch (IOException e) {
            log.error("Error searching metadata.xml in " + globalSrcDir, e);
        }
        if (metadataFile == null) {
            return null;
        }
        Document document = StudioXml.parse(metadataFile);
        Element metadataModel = new XPathWrapper("//*[local-name() = 'metadata-model']").evaluateAsElement(document);
        if (metadataModel == null || !metadataModel.hasAttribute(attrName)) {
            return null;
        }
        return metadataModel.getAttribute(attrName);
    }

    /**
     * The maven repositories of the buildscript block, in order. The first one that is a saved
     * repository of base projects, or the default repository, is the CUBA repository. Its user and
     * password are taken from the script when they are literals, else from the saved repository.
     *
     * @param checkCubaRepository throw when none of them is a CUBA repository
     */
    public Collection<Repository> getProjectRepositories(File projectDir, boolean checkCubaRepository)
            throws BuildGradleNotFoundException, CubaRepositoryNotFoundException {
        Path buildGradle = Paths.get(projectDir.getAbsolutePath(), "build.gradle");
        if (!Files.exists(buildGradle)) {
            throw new BuildGradleNotFoundException(buildGradle);
        }
        AstNode rootNode = astGenerator.getRootNode(StudioFiles.readString(buildGradle), "build.gradle", SourceType.GROOVY);

        List<Repository> result = new ArrayList<>();
        boolean cubaRepoFound = false;
        for (AstNode mavenNode : ProjectParseHelper.getMavenNodes(rootNode)) {
            String url = getValue(ProjectParseHelper.getRepositoryUrlValueNode(mavenNode));
            if (StringUtils.isBlank(url) || SKIPPED_REPOSITORY_URLS.contains(url)) {
                continue;
            }
            AstNode userNode = ProjectParseHelper.getCredentialsMavenRepo(mavenNode, "username");
            AstNode passwordNode = ProjectParseHelper.getCredentialsMavenRepo(mavenNode, "password");

            Repository saved = baseProjectsRepo.findRepositoryByUrl(url);
            String user = getLiteral(userNode, saved == null ? "" : saved.getUser());
            String password = getLiteral(passwordNode, saved == null ? "" : saved.getPassword());

            if (!cubaRepoFound && (saved != null || Studio.DEFAULT_REPOSITORY_URL.equals(url)
                    || Studio.BINTRAY_REPOSITORY_URL.equals(url))) {
                cubaRepoFound = true;
                result.add(new CubaRepository(url, user, password));
            } else {
                result.add(new Repository(url, user, password));
            }
        }
        if (checkCubaRepository && !cubaRepoFound) {
            throw new CubaRepositoryNotFoundException("Repository containing CUBA artifacts not found in "
                    + buildGradle);
        }
        return result;
    }

    /**
     * A string literal gives its text; any other expression (such as a project property) gives
     * the fallback.
     */
    private String getLiteral(AstNode valueNode, String fallback) {
        if (valueNode == null || valueNode == AstNode.NOT_FOUND || valueNode.getType() != 88) {
            return StringUtils.defaultString(fallback);
        }
        return valueNode.getText();
    }

    /**
     * The project's repositories that are not saved yet. A project whose build.gradle cannot be
     * read has none.
     */
    public Collection<Repository> getUnknownRepositories(File projectDir) {
        Collection<Repository> repositories;
        try {
            repositories = getProjectRepositories(projectDir, false);
        } catch (BuildGradleNotFoundException | CubaRepositoryNotFoundException e) {
            log.warn("Unable to read repositories of " + projectDir, e);
            return new ArrayList<>();
        }
        List<Repository> result = new ArrayList<>();
        for (Repository repository : repositories) {
            if (!BaseProjectsRepo.containsByRepoUrl(baseProjectsRepo.getSavedRepositories(), repository.getUrl())) {
                result.add(repository);
            }
        }
        return result;
    }
}
