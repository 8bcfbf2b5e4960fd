package com.telsaria.studio.backend.pm;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.GradlePlugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits build.gradle text held in a StringBuilder by parsing it into a Groovy AST, finding nodes,
 * and splicing text at their locations. A node location is valid only for the text it was parsed
 * from, so most steps parse the text again before editing.
 */
@SuppressWarnings({"Duplicates", "unchecked"})
public class ProjectWriter implements ContextXmlResourceUpdater {

    // Group 2 is the major version number. For example, "4.10.3" and "4.10-rc-1" both give 4, and
    // "3.5-20170101120000+0000" gives 3.
    private static final Pattern GRADLE_VERSION_PATTERN =
        Pattern.compile("((\\d+)(\\.\\d+)+)(-(\\p{Alpha}+)-(\\d+[a-z]?))?(-(SNAPSHOT|\\d{14}([-+]\\d{4})?))?");

    protected Project project;
    protected EventEngine eventEngine;
    protected AstGenerator astGenerator;
    private DataStoreManager dataStoreManager;

    private Logger log = LoggerFactory.getLogger(getClass());

    // The %s is filled with the project root path.
    public static String SOURCE_TO_JAR_ON_WEB = "\n" +
            "\n" +
            "    jar {\n" +
            "        with copySpec {\n" +
            "            from sourceSets.main.allJava\n" +
            "            include \"%s/web/toolkit/ui/client/**\"\n" +
            "        }\n" +
            "    }\n";

    // includeSupport true adds a configure block that applies the groovy plugin to the project's
    // modules. False removes that block, but only if it still has the generated shape.
    private void updateSupportGroovy(StringBuilder contents, boolean includeSupport) {
        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode configureWithGroovyPlugin = ProjectParseHelper
                .getConfigureWithGroovyPlugin(rootNode);

        if (includeSupport) {
            // A second configure block with the groovy plugin is never added; the user is warned
            // instead.
            if (configureWithGroovyPlugin == null) {
                AstNode globalModule = ProjectParseHelper
                        .getConfigureModuleNode(rootNode, "globalModule");

                // If there is no globalModule configure block, nothing is inserted and no warning
                // is given.
                if (globalModule != AstNode.NOT_FOUND) {
                    Location loc = globalModule.getLocationIn(contents);
                    // Inserting at the start of the line puts the generated block, whole, directly
                    // above the globalModule configure block.
                    int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
                    StringBuilder generatedCode = new StringBuilder(
                            "configure([" + getModuleNamesWithGroovySupport() + "]) {\n" +
                                    "    apply(plugin: 'groovy')\n" +
                                    "\n" +
                                    "    sourceSets {\n" +
                                    "        main { groovy { srcDirs = [\"src\"] } }\n" +
                                    "        test { groovy { srcDirs = [\"test\"] } }\n" +
                                    "    }\n");

                    String gradleVersion = project.getGradleVersion();
                    if (StringUtils.isNotBlank(gradleVersion)) {
                        // A version that matches the pattern can still fail Integer.parseInt if
                        // its major part is too large for an int. That is only logged, and the
                        // block is still closed below without the extra lines.
                        try {
                            Matcher matcher = GRADLE_VERSION_PATTERN.matcher(gradleVersion);
                            if (matcher.matches()) {
                                int majorPart = Integer.parseInt(matcher.group(2), 10);
                                // Major version 4 or higher (for example "4.0") gets the
                                // classesDir lines; "3.5" does not.
                                if (majorPart >= 4) {
                                    generatedCode.append("\n" +
                                            "    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n" +
                                            "    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n" +
                                            "\n");
                                }
                            }
                        } catch (Exception e) {
                            log.error("Error during parsing gradle version: " + gradleVersion);
                        }
                    }
                    // Always appended, so the block is closed even when the version is blank or
                    // unparsable.
                    generatedCode.append("}\n\n");

                    contents.insert(start, generatedCode);
                }

            } else {
                String msgNotify = "Support for the 'groovy' can not be added. build.gradle already " +
                        "contains configure module with 'groovy' plugin. build.gradle position: " +
                        configureWithGroovyPlugin.getLocationIn(contents).getStart();
                eventEngine.post(new NotificationEvent("WARN", msgNotify));
                log.warn(msgNotify);
            }

        } else {
            if (configureWithGroovyPlugin != null) {
                Location loc = configureWithGroovyPlugin.getLocationIn(contents);
                // Anything the user changed inside the block prevents removal, so their edits are
                // not silently deleted.
                if (canRemoveConfigure(configureWithGroovyPlugin)) {
                    int start = getLocationStart(contents, loc);
                    contents
                        .delete(start, loc.getEnd());

                } else {
                    String msgNotify = "Support for the 'groovy' has not been removed from the build.gradle. " +
                            "Please remove it manually. Position: " + loc.getStart();
                    eventEngine.post(new NotificationEvent("WARN", msgNotify));
                    log.warn(msgNotify);
                }
            }
        }
    }

    // Numbers are Groovy AST token types: 50 - closable block, 28 - expression, 87 - identifier
    private boolean canRemoveConfigure(AstNode configureWithApplyPlugin) {
        AstNode closableBlock = configureWithApplyPlugin
            .findChild(AstNodePredicates.type(50));
        if (closableBlock.getChildren().size() == 3 ||
                closableBlock.getChildren().size() == 5) {
            List<AstNode> exprs = closableBlock
                .findChildren(AstNodePredicates.type(28));
            if (exprs.size() == 4) {
                AstNode applyIdent = exprs.get(0).find(AstNodePredicates.type(87));
                if (!"apply".equals(applyIdent.getText())) return false;

                AstNode sourceSetsIdent = exprs.get(1).find(AstNodePredicates.type(87));
                if (!"sourceSets".equals(sourceSetsIdent.getText())) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    // globalModule is always listed first, followed by the enabled modules in a fixed order. With
    // only core and web enabled this gives "globalModule, coreModule, webModule".
    private String getModuleNamesWithGroovySupport() {
        StringBuilder sb = new StringBuilder("globalModule");
        if (project.isCore())
            sb.append(", ").append("coreModule");
        if (project.isGui())
            sb.append(", ").append("guiModule");
        if (project.isWebClient())
            sb.append(", ").append("webModule");
        if (project.isDesktopClient())
            sb.append(", ").append("desktopModule");
        if (project.isPortal())
            sb.append(", ").append("portalModule");
        return sb.toString();
    }

    // Expects the nodes in ascending source order and not overlapping. All ranges are taken from
    // the unchanged text first, and each range is then moved left by the length already deleted
    // before it. For example, ranges [10,20) and [50,60) are deleted as [10,20) and then [40,50).
    private void removeNodes(StringBuilder contents,
                             List<AstNode> pluginNodes) {
        int removed = 0;
        List<Location> locations = new ArrayList<>(pluginNodes.size());
        for (AstNode node : pluginNodes) {
            Location location = node.getLocationIn(contents);
            int start = getLocationStart(contents, location);
            int end = location.getEnd();
            locations.add(
                    new Location(start - removed, end - removed)
            );
            removed += (end - start);
        }

        for (Location location : locations) {
            contents.delete(location.getStart(), location.getEnd());
        }
    }

    // The connection, REST and web app URLs and the cuba.webPort property are all taken from the
    // project's current port, not from value.
    private void updateTomcatPort(String value, StringBuilder contents) {
        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();
        updateAppProperties("cuba.webPort", project.getTomcatPort(),
            new AppPropertiesFacade.Scope[]{
                AppPropertiesFacade.Scope.CORE,
                AppPropertiesFacade.Scope.WEB,
                AppPropertiesFacade.Scope.PORTAL});

        getConfigurationParamWriter().updateTomcatPort(contents, value);
    }

    private void updateTomcatDebugPort(String value, String prevValue, StringBuilder contents) {
        // When there is no previous value, build.gradle is left as is, but the configuration
        // writer below is still updated.
        if (StringUtils.isNotBlank(prevValue)) {
            // Groups 1 and 2 keep the text around the port, so only the number changes. For
            // example, "socket(server: 'localhost', port: '8787')" becomes port '5005' when value
            // is 5005. Only the first match is replaced.
            Matcher matcher = Pattern.compile("(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')" +
                    prevValue + "('\\))")
                    .matcher(contents);

            if (matcher.find())
                contents.replace(0, contents.length(),
                        matcher.replaceFirst("$1" + value + "$2"));
            else
                log.warn("Update build.gradle was interrupted. Pattern '" + matcher.pattern().pattern() + "' not found");
        }
        getConfigurationParamWriter().updateTomcatDebugPort(contents, value);
    }

    private void updateTomcatShutdownPort(String value, StringBuilder contents) {
        getConfigurationParamWriter().updateTomcatShutdownPort(contents, value);
    }

    private void updateTomcatAjpPort(String tomcatAjpPort, StringBuilder contents) {
        getConfigurationParamWriter().updateTomcatAjpPort(contents, tomcatAjpPort);
    }

    private void updateVcs(Changes changes, StringBuilder contents) {
        Vcs vcs = (Vcs) changes.getCurr("vcs");
        String vcsName = vcs != null ? vcs.ideName : null;
        getConfigurationParamWriter().updateVcs(contents, vcsName);
    }

    private void updateIde(StringBuilder contents, String ideName, Boolean prev, Boolean curr) {
        // When the flag has not changed, the file is not parsed or touched.
        if (Objects.equals(prev, curr)) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        List<AstNode> nodes =
                ProjectParseHelper.getPluginApplyNodes(rootNode, ideName);

        if (!curr) {
            removeNodes(contents, nodes);
            if (ideName.equals("eclipse")) {
                // 'eclipse' plugin is gone, so remove the 'java' plugin applied to the root project
                rootNode = astGenerator.getRootNode(
                        contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode javaPlugin = ProjectParseHelper
                        .getPluginApplyNodeFromRootProject(rootNode, "java");
                if (javaPlugin != null) {
                    Location location = javaPlugin.getLocationIn(contents);
                    int start = getLocationStart(contents, location);
                    contents.delete(start, location.getEnd());
                }
            }

        } else {
            // The plugin is added only if no apply for it exists, so it is never applied twice.
            if (nodes.isEmpty()) {
                List<AstNode> cubaPluginNodes =
                        ProjectParseHelper.getPluginApplyNodes(rootNode, "cuba");
                int added = 0;
                String pluginValue = "apply(plugin: '" + ideName + "')\n";
                Map<Integer, String> insertsMap = new LinkedHashMap<>();
                for (AstNode cubaPluginNode : cubaPluginNodes) {
                    Location location = cubaPluginNode.getLocationIn(contents);
                    // Each insert goes just before a cuba plugin apply, shifted by the text queued
                    // before it. Two applies at 100 and 300 with "apply(plugin: 'idea')\n" (22
                    // characters) insert at 100 and 322. The LinkedHashMap keeps this ascending
                    // order for the loop below.
                    int start = location.getStart() + added;
                    String insertValue = pluginValue;
                    if (isInsertJavaPlugin(ideName, rootNode, cubaPluginNode)) {
                        insertValue += ("apply(plugin: 'java')\n");
                    }
                    insertsMap.put(start, insertValue);
                    added += insertValue.length();
                }

                for (Map.Entry<Integer, String> insert : insertsMap.entrySet()) {
                    contents.insert(insert.getKey(), insert.getValue());
                }
            }
        }
    }

    // True only when cuba is applied at the top level of the script, the IDE is eclipse, and the
    // root project does not apply java yet.
    private boolean isInsertJavaPlugin(String ideName, AstNode rootNode, AstNode cubaPluginNode) {
        AstNode parentCubaPluginNode = cubaPluginNode.getParent();
        // type 0: the plugin is applied at the top level of the script
        if (parentCubaPluginNode.getType() == 0 &&
                ideName.equals("eclipse")) {
            AstNode javaPlugin = ProjectParseHelper
                    .getPluginApplyNodeFromRootProject(rootNode, "java");
            if (javaPlugin == null) {
                return true;
            }
        }
        return false;
    }

    private void updateDbDriver(Changes changes, StringBuilder contents) {
        DbProperties prev = (DbProperties)changes.getPrev("mainDbProperties");
        DbProperties curr = (DbProperties)changes.getCurr("mainDbProperties");

        DbType prevDbType = prev.getType();
        DbType currDbType = curr.getType();
        // An unchanged database type leaves the file untouched. An UNKNOWN type on either side
        // throws before anything is replaced.
        if (prevDbType == currDbType) {
            return;
        }
        if (prevDbType == DbType.UNKNOWN || currDbType == DbType.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported database type: " + prevDbType);
        }

        String prevDriverVarPattern = prevDbType.getPrevDriverVarPattern();
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        String prevJdbcDepPattern = prevDbType.getPrevJdbcDepPattern(platformVersion);
        String prevTestRuntimePattern = prevDbType.getPrevTestRuntimePattern(platformVersion);

        String currDriverVar = currDbType.getCurrDriverVar(platformVersion, curr);
        String currJdbcDep = currDbType.getCurrJdbcDep(platformVersion, curr);
        String currTestRuntime = currDbType.getCurrTestRuntime(platformVersion, curr);

        // The previous values are regular expressions and the current ones are replacement
        // strings, so '$' and '\' in them have regex meaning. All three replacements are made on
        // one copy and written back once.
        String str = contents.toString();
        str = str.replaceAll(prevDriverVarPattern, currDriverVar);
        str = str.replaceAll(prevJdbcDepPattern, currJdbcDep);
        str = str.replaceAll(prevTestRuntimePattern, currTestRuntime);
        contents.replace(0, contents.length(), str);
    }

    private String updateBaseProjectsVersion(Changes changes, String contents) {
        BaseProjectsGroup prev = (BaseProjectsGroup)changes.getPrev("baseProjectsGroup");
        BaseProjectsGroup curr = (BaseProjectsGroup)changes.getCurr("baseProjectsGroup");

        // A literal replace of every occurrence of the previous platform version anywhere in the
        // text.
        contents = contents.replace(prev.getVersion(), curr.getVersion());

        for (GradlePlugin prevPlugin : prev.getGradlePlugins()) {
            for (GradlePlugin currPlugin : curr.getGradlePlugins()) {
                // Plugins are matched by name and artifact group. Plugins whose previous version
                // equals the platform version were already replaced by the line above, so they are
                // skipped.
                if (prevPlugin.getName().equals(currPlugin.getName()) &&
                    prevPlugin.getArtifactGroup().equals(currPlugin.getArtifactGroup()) &&
                        !Objects.equals(prev.getVersion(), prevPlugin.getVersion())) {
                    contents = contents.replace(prevPlugin.getVersion(), currPlugin.getVersion());
                }
            }
        }

        return contents;
    }

    private void updateClassComment(Changes changes, StringBuilder contents) {
        String classComment = (String) changes.getCurr("classComment");
        getConfigurationParamWriter()
            .updateClassComment(contents, classComment);

    }

    private void updateMavenLocal(Changes changes, StringBuilder contents) {
        boolean isMavenLocal = (Boolean) changes.getCurr("mavenLocal");

        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenLocalNode =
                ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenLocal");

        // Gradle searches repositories in declaration order. mavenLocal() is placed on its own
        // line just above the CUBA repository entry, so the local repository is searched first.
        if (isMavenLocal && mavenLocalNode == AstNode.NOT_FOUND) {
            AstNode cubaRepoNode =
                    ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());
            if (cubaRepoNode == AstNode.NOT_FOUND)
                throw new IllegalStateException("Maven node not found in build.gradle");

            Location loc = cubaRepoNode.getLocationIn(contents);
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
            contents.insert(start, "        mavenLocal()\n");

        } else if (!isMavenLocal && mavenLocalNode != AstNode.NOT_FOUND) {
            Location location = mavenLocalNode.getLocationIn(contents);
            int start = getLocationStart(contents, location);
            contents.delete(start, location.getEnd());
        }

    }

    private void updateCopyright(Changes changes, StringBuilder contents) {
        String copyright = (String) changes.getCurr("copyright");

        getConfigurationParamWriter().updateCopyright(contents, copyright);
    }

    // In these add methods, moduleExists true adds the module to build.gradle and false removes
    // it. The module definition is handled first; each later step parses the text again.
    public void addCoreModule(StringBuilder source, boolean moduleExists) {
        updatePersistenceFiles(moduleExists);
        insertModuleDefinition(source, "core", moduleExists);
        insertModuleVarToConfigureAll(source, "core", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "core", moduleExists);
        insertConfigureModuleNode(source, "core", moduleExists);
        insertDeployModuleToRestartTask(source, "core", moduleExists);
    }

    public void addGuiModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "gui", moduleExists);
        insertModuleVarToConfigureAll(source, "gui", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "gui", moduleExists);
        insertConfigureModuleNode(source, "gui", moduleExists);

        if (project.isWebClient()) {
            updateModuleDependsOnGui(source, "web", moduleExists);
            updateWebDeployTask(source, moduleExists);
            updateWebScreensXml(moduleExists);
        }

        if (project.isDesktopClient()) {
            updateModuleDependsOnGui(source, "desktop", moduleExists);
        }
    }

    public void addWebModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web", moduleExists);
        insertModuleVarToConfigureAll(source, "web", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "web", moduleExists);
        insertConfigureModuleNode(source, "web", moduleExists);
        insertDeployModuleToRestartTask(source, "web", moduleExists);
        insertWebCleanConfToUndeployTask(source, moduleExists);
    }

    public void addWebThemesModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web-themes", moduleExists);
        insertConfigureModuleNode(source, "web-themes", moduleExists);
    }

    public void addDesktopModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "desktop", moduleExists);
        insertModuleVarToConfigureAll(source, "desktop", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "desktop", moduleExists);
        insertConfigureModuleNode(source, "desktop", moduleExists);
        insertEntryToUndeployTask(source, "webstart", moduleExists);

        dataStoreManager.addDataStoresToModulePropertiesFile(AppPropertiesFacade.Scope.DESKTOP);
    }

    public void addPortalModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "portal", moduleExists);
        insertModuleVarToConfigureAll(source, "portal", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "portal", moduleExists);
        insertConfigureModuleNode(source, "portal", moduleExists);
        insertEntryToUndeployTask(source, "portal", moduleExists);
        insertDeployModuleToRestartTask(source, "portal", moduleExists);

        dataStoreManager.addDataStoresToModulePropertiesFile(AppPropertiesFacade.Scope.PORTAL);
    }

    public void addWebToolkitModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web-toolkit", moduleExists);
        insertModuleVarToConfigureAll(source, "web-toolkit", moduleExists);
        insertConfigureModuleNode(source, "web-toolkit", moduleExists);
        insertDeployModuleToRestartTask(source, "web-toolkit", moduleExists);
        // Only for platform 6.3 and later. Adding the module adds a jar task to webModule that
        // packs the toolkit client sources; removing the module removes that task.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            if (moduleExists) {
                addTaskAfterDependenciesNode(source,
                        "webModule", String.format(SOURCE_TO_JAR_ON_WEB, project.getRootPath()));
            } else {
                removeNodeAfterModuleDependencies(source, "webModule", "jar");
            }
        }
    }

    public void addPolymerClientModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "polymer-client", moduleExists);
        insertConfigureModuleNode(source, "polymer-client", moduleExists);
        insertEntryToUndeployTask(source, "front", moduleExists);
    }

    // For example, "web-toolkit" gives "webToolkitModule" and "core" gives "coreModule".
    private String getModuleVariableName(String moduleName) {
        List<String> splitted = Arrays.asList(moduleName.split("-"));
        StringBuilder sb = new StringBuilder(splitted.get(0));
        if (splitted.size() > 1) {
            for (int i = 1; i < splitted.size(); i++) {
                sb.append(StringUtils.capitalize(splitted.get(i)));
            }
        }

        sb.append("Module");
        return sb.toString();
    }

    // For example, "web-themes" gives "pm/newModule/configureWebThemesModule.gradle".
    private String getConfigureModuleTemplateName(String moduleName) {
        return "pm/newModule/configure" + StringUtils.capitalize(getModuleVariableName(moduleName)) + ".gradle";
    }

    private void insertModuleDefinition(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(
                source.toString(), "build.gradle", SourceType.GROOVY);
        if (moduleExists) {
            // type 9: variable definition
            List<AstNode> moduleDefNodes = rootNode.findAll(input -> input != null &&
                    input.getType() == 9 &&
                    input.exist(AstNodePredicates.groovyIdentifierContains("Module")));
            if (moduleDefNodes.isEmpty()) {
                return;
            }

            AstNode lastModuleDefNode = moduleDefNodes.get(moduleDefNodes.size() - 1);
            Location loc = lastModuleDefNode.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            // Double quotes let Groovy interpolate ${modulePrefix}; otherwise the literal prefix
            // goes inside single quotes. With prefix "app" and module "core" this gives def
            // coreModule = project(':app-core').
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder("\ndef ");
            code
                .append(getModuleVariableName(moduleName))
                .append(" = project(").append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix())
                    .append("-")
                    .append(moduleName)
                    .append(bracketSymbol).append(")");
            source.insert(loc.getEnd(), code.toString());
        } else {
            AstNode moduleDefNode = ProjectParseHelper.getModuleDefinition(rootNode, getModuleVariableName(moduleName));
            Location loc = moduleDefNode.getLocationIn(source);
            // Deletes one character past the end of the node as well as the node itself.
            source.replace(loc.getStart(), loc.getEnd() + 1, "");
        }
    }

    private void insertModuleVarToConfigureAll(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(
                source.toString(), "build.gradle", SourceType.GROOVY);

        String moduleVarName = getModuleVariableName(moduleName);

        // web-themes and polymer-client are never added to configure blocks. The list is adjusted
        // around the changed module and then used to find the configure node; if none is found,
        // nothing is changed.
        List<String> moduleVariables = project.getModules().stream()
            .map(Module::getName)
            .filter(name -> !"web-themes".equals(name) && !"polymer-client".equals(name))
            .map(this::getModuleVariableName)
            .collect(Collectors.toList());

        if (moduleExists) {
            moduleVariables.remove(moduleVarName);
        } else {
            moduleVariables.add(moduleVarName);
        }

        AstNode configureAllNode = ProjectParseHelper.getConfigureAllNode(
                rootNode, moduleVariables);
        if (configureAllNode != null) {
            insertModuleVarToConfigureNode(source, moduleVarName, moduleExists, configureAllNode);
        }
    }

}
