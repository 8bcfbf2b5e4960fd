package com.telsaria.studio.backend.pm;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Edits build.gradle text held in a StringBuilder, and related project files, when modules or
 * settings change. Each build.gradle helper reparses the current text first, because earlier
 * inserts and removals shift every offset.
 */
public class ProjectWriter implements ContextXmlResourceUpdater {

    protected Project project;
    protected AstGenerator astGenerator;
    protected FileProc fileProc;
    protected TemplateEngine templateEngine;
    private DataStoreManager dataStoreManager;
    protected AppPropertiesFacade appProperties;
    protected WebAppPropertiesLoader webAppPropertiesLoader;

    /**
     * Order in which configure blocks are expected in build.gradle. A new module's block is
     * inserted after the nearest existing block that comes before it in this list.
     */
    private static List<String> MODULE_VARIABLES_ORDERED = Arrays.asList("globalModule", "coreModule",
            "guiModule", "webModule", "webThemesModule", "webToolkitModule", "desktopModule", "portalModule", "polymerClientModule");

    private ProjectGenerationBindingHelper projectGenerationBindingHelper;

    private void insertModuleVarToConfigureNode(StringBuilder source, String moduleVarName, boolean moduleExists, AstNode configureNode) {
        if (moduleExists) {
            AstNode elistNode = configureNode.find(AstNodePredicates.type(33));
            List<AstNode> moduleDefNodes = elistNode.findAll(AstNodePredicates.groovyIdentifierContains("Module"));

            // With no module identifier listed, there is nothing to append after.
            if (moduleDefNodes.isEmpty()) {
                return;
            }

            AstNode lastModule = moduleDefNodes.get(moduleDefNodes.size() - 1);
            Location loc = lastModule.getLocationIn(source);
            // The new variable is appended right after the last identifier containing "Module", so
            // the list keeps its existing order.
            source.insert(loc.getEnd(), ", " + moduleVarName);
        } else {
            AstNode moduleDefNode = configureNode.find(AstNodePredicates.groovyIdentifierName(moduleVarName));
            if (moduleDefNode == AstNode.NOT_FOUND) {
                return;
            }

            Location loc = moduleDefNode.getLocationIn(source);
            // The two characters before the identifier are taken to be the ", " separator and are
            // removed with it.
            source.replace(loc.getStart() - 2, loc.getEnd(), "");
        }
    }

    private void insertModuleVarToConfigureGroovyPlugin(StringBuilder source, String moduleName, boolean moduleExists) {
        // Without Groovy support there is nothing to edit here. A missing configure block below is
        // also a silent no-op.
        if (!project.isGroovySupport()) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        String moduleVarName = getModuleVariableName(moduleName);

        AstNode groovyConfigureNode = ProjectParseHelper.getConfigureWithGroovyPlugin(rootNode);
        if (groovyConfigureNode == null) {
            return;
        }

        insertModuleVarToConfigureNode(source, moduleVarName, moduleExists, groovyConfigureNode);
    }

    private void insertConfigureModuleNode(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        String moduleVariableName = getModuleVariableName(moduleName);
        if (moduleExists) {
            projectGenerationBindingHelper.setProject(project);
            Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
            binding.put("containsModulePrefix", containsModulePrefix(rootNode));
            String configureNodeContent = templateEngine.processFile(getConfigureModuleTemplateName(moduleName), binding);

            // Index 0 (globalModule) and names not in the list (-1) have no predecessor to anchor
            // on, so nothing is inserted.
            int idx = MODULE_VARIABLES_ORDERED.indexOf(moduleVariableName);
            if (idx < 1) {
                return;
            }

            AstNode prevConfigureNode = AstNode.NOT_FOUND;
            // The walk starts at the module's own slot and then steps back. It stops at the first
            // configure block found, which may be globalModule at index 0.
            while (prevConfigureNode == AstNode.NOT_FOUND && idx >= 0) {
                String prevModuleVarName = MODULE_VARIABLES_ORDERED.get(idx--);
                prevConfigureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, prevModuleVarName);
            }

            if (prevConfigureNode == AstNode.NOT_FOUND) {
                return;
            }

            // The last child of the previous configure call is its closure, so the template text
            // lands right after that closing brace.
            AstNode prevConfigureClosableBlock = prevConfigureNode.getParent().getLastChild();
            Location loc = prevConfigureClosableBlock.getLocationIn(source);
            source.insert(loc.getEnd(), configureNodeContent);

        } else {
            // This climbs from the module argument to the whole configure statement. One character
            // on each side is removed with it.
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleVariableName).getParent().getParent();

            Location loc = configureNode.getLocationIn(source);
            source.replace(loc.getStart() - 1, loc.getEnd() + 1, "");
        }
    }


    private void insertEntryToUndeployTask(StringBuilder source, String dirName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode undeployClosableNode = ProjectParseHelper.getTaskClosableNode(rootNode, "undeploy");
        if (undeployClosableNode == null) {
            return;
        }

        if (moduleExists) {
            AstNode last = undeployClosableNode.getLastChild();
            Location loc = last.getLocationIn(source);

            // Double quotes let Groovy interpolate both $cuba.tomcat.dir and ${modulePrefix}. With
            // prefix "app" and dirName "portal" this writes
            // delete("$cuba.tomcat.dir/webapps/app-portal").
            source.insert(loc.getEnd(), String.format("\n    delete(\"$cuba.tomcat.dir/webapps/%s-%s\")", containsModulePrefix(rootNode) ? "${modulePrefix}" :
                    project.getModulePrefix(), dirName));

        } else {
            AstNode entryNode = undeployClosableNode.find(input ->
                    input != null && input.getType() == 28 &&
                            input.exist(AstNodePredicates.groovyIdentifierName("delete")) &&
                            input.exist(AstNodePredicates.groovyStringLiteralContains(dirName))
            );

            Location loc = entryNode.getLocationIn(source);
            // The span covers the four spaces before the entry and the newline after it. This
            // mirrors the "\n    " prefix written when the entry is added.
            source.replace(loc.getStart() - 4, loc.getEnd() + 1, "");
        }
    }

    private void insertDeployModuleToRestartTask(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode restartTaskNode = ProjectParseHelper.getTaskNode(rootNode, "restart");
        if (restartTaskNode == null) {
            return;
        }

        AstNode dependsOnNode = restartTaskNode.find(AstNodePredicates.groovyStringLiteralEquals("dependsOn"));
        if (moduleExists) {
            AstNode lastArg = dependsOnNode.getNextSibling().find(AstNodePredicates.type(33)).getLastChild();
            Location loc = lastArg.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            // Double quotes are needed only when the build uses ${modulePrefix}. With module "web"
            // and prefix "app" this gives ", ':app-web:deploy'". Otherwise it gives ",
            // ":${modulePrefix}-web:deploy"".
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            code.append(", ").append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(moduleName).append(":deploy").append(bracketSymbol);
            source.insert(loc.getEnd(), code.toString());

        } else {
            AstNode deployModuleNode = dependsOnNode.getNextSibling().find(AstNodePredicates.groovyStringLiteralContains(moduleName)).getParent();
            Location loc = deployModuleNode.getLocationIn(source);

            // Starting two characters early drops the ", " that precedes every entry added by the
            // branch above.
            source.replace(loc.getStart() - 2, loc.getEnd(), "");
        }
    }

    private void insertWebCleanConfToUndeployTask(StringBuilder source, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode undeployTaskNode = ProjectParseHelper.getTaskNode(rootNode, "undeploy");
        if (undeployTaskNode == null) {
            return;
        }

        if (moduleExists) {
            AstNode deleteNode = undeployTaskNode.find(AstNodePredicates.groovyIdentifierName("Delete"));
            Location loc = deleteNode.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            char quoteSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            // Adds a named argument after the Delete type, e.g. task undeploy(type: Delete,
            // dependsOn: ':app-web:cleanConf').
            code.append(", dependsOn: ").append(quoteSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-")
                    .append("web").append(":cleanConf").append(quoteSymbol);
            source.insert(loc.getEnd(), code.toString());

        } else {
            AstNode dependsOnNode = undeployTaskNode.find(AstNodePredicates.groovyStringLiteralEquals("dependsOn"));
            Location dependsOnLoc = dependsOnNode.getLocationIn(source);

            AstNode webCleanConfNode = dependsOnNode.getNextSibling().find(AstNodePredicates.groovyStringLiteralContains("web")).getParent();
            Location cleanConfLoc = webCleanConfNode.getLocationIn(source);

            // A single span runs from two characters before dependsOn to the end of the cleanConf
            // literal, so the ", " separator and the whole argument go together.
            source.replace(dependsOnLoc.getStart() - 2, cleanConfLoc.getEnd(), "");
        }
    }

    /**
     * moduleName is passed to getConfigureModuleNode as given, not through getModuleVariableName.
     * Nothing is inserted when the module block or its dependencies block is missing.
     */
    public void addTaskAfterDependenciesNode(StringBuilder source, String moduleName, String taskSource) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleName);
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode);
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }
        Location location = SourceParser.getLocationEx(dependenciesNode, source);
        source.insert(location.getEnd(), taskSource);
    }

    /**
     * Removes the statement directly after the module's dependencies block, but only if that
     * statement mentions nodeName.
     */
    private void removeNodeAfterModuleDependencies(StringBuilder source, String moduleName, String nodeName) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleName);
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode).getParent();
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode targetNode = dependenciesNode.getNextSibling();
        if (targetNode == AstNode.NOT_FOUND
            || !targetNode.exist(AstNodePredicates.groovyIdentifierName(nodeName))) {
            return;
        }

        Location location = SourceParser.getLocationEx(targetNode, source);
        // The two characters after the statement are removed along with it.
        source.replace(location.getStart(), location.getEnd() + 2, "");
    }

    /**
     * Switches the module's dependency between the global and gui module variables.
     */
    private void updateModuleDependsOnGui(StringBuilder source, String moduleName, boolean guiModuleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, getModuleVariableName(moduleName));
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode).getParent();
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }

        String globalModuleVar = getModuleVariableName("global");
        String guiModuleVar = getModuleVariableName("gui");
        if (guiModuleExists) {
            AstNode globalModuleDependency = dependenciesNode.find(AstNodePredicates.groovyIdentifierName(globalModuleVar));
            Location location = SourceParser.getLocationEx(globalModuleDependency, source);
            source.replace(location.getStart(), location.getEnd(), guiModuleVar);
        } else {
            AstNode guiModuleDependency = dependenciesNode.find(AstNodePredicates.groovyIdentifierName(guiModuleVar));
            Location location = SourceParser.getLocationEx(guiModuleDependency, source);
            source.replace(location.getStart(), location.getEnd(), globalModuleVar);
        }
    }

    private void updateWebDeployTask(StringBuilder source, boolean guiModuleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, getModuleVariableName("web"));
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode deployTaskClosableNode = ProjectParseHelper.getTaskClosableNode(moduleNode.getParent(), "deploy");
        if (deployTaskClosableNode == null) {
            return;
        }

        AstNode appJarsParamsNode = deployTaskClosableNode.find(AstNodePredicates.groovyIdentifierName("appJars")).getNextSibling();

        List<AstNode> appJarsParams = appJarsParamsNode.getChildren();
        if (guiModuleExists) {
            // Two arguments means global and web only, and the gui jar goes after the first. For
            // example, (modulePrefix + '-global', modulePrefix + '-web') gains modulePrefix +
            // '-gui' in the middle. Any other count is left alone, so repeated calls do not add it
            // twice.
            if (appJarsParams.size() == 2) {
                Location globalParamLocation = SourceParser.getLocationEx(appJarsParams.get(0), source);
                source.insert(globalParamLocation.getEnd(), ", modulePrefix + '-gui'");
            }
        } else {
            if (appJarsParams.size() == 3) {
                // The gui jar is the second of three arguments. The two extra characters remove
                // the ", " that follows it.
                Location guiParamLocation = SourceParser.getLocationEx(appJarsParams.get(1), source);
                source.replace(guiParamLocation.getStart(), guiParamLocation.getEnd() + 2, "");
            }
        }
    }

    private void updateWebScreensXml(boolean guiModuleExists) {

        Module webModule = project.getModuleOrNull(Module.Web.class);
        if (webModule == null) {
            // project has no web module
            return;
        }

        // This is compared with each include's file attribute by exact string match.
        String screensXmlInclude = project.getRootPath() + "/screens.xml";

        // Only files listed in the web module's own cuba.windowConfig are touched. Listed files
        // that do not exist are skipped.
        List<String> screensConfigs = webAppPropertiesLoader.getOwnProperties("cuba.windowConfig");
        for (String fileName : screensConfigs) {
            Path path = webModule.getReferencePath(fileName);
            boolean changed = false;
            if (Files.exists(path)) {
                Document document = StudioXml.parse(path);
                Element rootEl = document.getDocumentElement();

                Element includeScreensXml = null;
                for (Element includeEl : DomUtil.getChildren(rootEl, "include")) {
                    String includeFileName = includeEl.getAttribute("file");
                    if (screensXmlInclude.equals(includeFileName)) {
                        includeScreensXml = includeEl;
                        break;
                    }
                }

                if (guiModuleExists && includeScreensXml == null) {
                    includeScreensXml = DomUtil.appendChild(rootEl, "include");
                    includeScreensXml.setAttribute("file", screensXmlInclude);
                    changed = true;
                } else if (!guiModuleExists && includeScreensXml != null) {
                    rootEl.removeChild((includeScreensXml));
                    changed = true;
                }

                // The file is rewritten only when an include was added or removed.
                if (changed) {
                    StudioFiles.writeString(path, StudioXml.print(document, project));
                }
            }
        }
    }

    /**
     * Removing core deletes the main persistence config and clears cuba.persistenceConfig with a
     * null value. The path is read before the file is removed and before dataStoreManager is
     * notified.
     */
    private void updatePersistenceFiles(boolean coreModuleExists) {
        if (!coreModuleExists) {
            Path persistenceConfigPath = project.getMainDataStore().getPersistenceConfig().getRealPath();
            fileProc.removeFile(persistenceConfigPath);

            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig", null,
                    null);

            dataStoreManager.onCoreModuleRemoval();

        } else {
            // The leading "+" adds to the value inherited from base projects instead of replacing
            // it.
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig",
                    "+" + project.getRootPath() + "/persistence.xml",
                    null);
        }
    }

    private void updateArtifactGroup(Changes changes, StringBuilder contents) {
        String artifactGroup = (String) changes.getCurr("artifactGroup");
        getConfigurationParamWriter().updateArtifactGroup(contents, artifactGroup);
    }

    private void updateArtifactVersion(Changes changes, StringBuilder contents) {
        String artifactVersion = (String) changes.getCurr("artifactVersion");
        getConfigurationParamWriter().updateArtifactVersion(contents, artifactVersion);
    }

    private void updateArtifactSnapshot(Changes changes, StringBuilder contents) {
        Boolean artifactSnapshot = (Boolean) changes.getCurr("artifactSnapshot");
        getConfigurationParamWriter().updateArtifactSnapshot(contents, artifactSnapshot);
    }

    private void updateTomcatPath(Changes changes, StringBuilder contents) {
        String tomcatDir = (String) changes.getCurr("tomcatPath");
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(tomcatDir);
        // Tomcat dirs inside the project are stored relative to the root. With project /work/app
        // and Tomcat /work/app/deploy/tomcat on platform 6.0+, this writes
        // "$project.rootDir/deploy/tomcat". Paths outside the project stay absolute.
        if (tomcatPath.startsWith(projectPath)) {
            String pathPrefix = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()) ? "$project.rootDir/" : "$rootDir/";
            tomcatDir = pathPrefix + StudioFiles.toUnix(projectPath.relativize(tomcatPath));
        }
        getConfigurationParamWriter().updateTomcatPath(contents, tomcatDir);
    }

    /**
     * Keeps the createDb and updateDb tasks in step with the main data store settings.
     */
    private void updateDbProperties(StringBuilder contents) {
        DbProperties mainDbProperties = project.getMainDbProperties();

        updateDbProperty(contents, "createDb", "host", mainDbProperties.getHost());
        updateDbProperty(contents, "updateDb", "host", mainDbProperties.getHost());

        updateDbProperty(contents, "createDb", "dbName", mainDbProperties.getDatabaseName());
        updateDbProperty(contents, "updateDb", "dbName", mainDbProperties.getDatabaseName());

        updateDbProperty(contents, "createDb", "dbms", mainDbProperties.getType().getId());
        updateDbProperty(contents, "updateDb", "dbms", mainDbProperties.getType().getId());

        String dbmsVersion = mainDbProperties.getType().getDbmsVersion();
        // A blank dbmsVersion (null, empty or whitespace) is removed from both tasks.
        // connectionParams below is removed only when null or empty, so a whitespace-only value is
        // still written.
        if (StringUtils.isNotBlank(dbmsVersion)) {
            updateDbProperty(contents, "createDb", "dbmsVersion", dbmsVersion);
            updateDbProperty(contents, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(contents, "createDb", "dbmsVersion");
            removeDbProperty(contents, "updateDb", "dbmsVersion");
        }

        String connectionParams = mainDbProperties.getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(contents, "createDb", "connectionParams", connectionParams);
            updateDbProperty(contents, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(contents, "createDb", "connectionParams");
            removeDbProperty(contents, "updateDb", "connectionParams");
        }

        // Driver, URL, master URL and the SQL settings exist only for custom databases. For any
        // other type they are removed, so values from an earlier custom setup do not remain.
        if (mainDbProperties instanceof CustomDbProperties) {
            updateDbProperty(contents, "createDb", "driver", mainDbProperties.getDriver());
            updateDbProperty(contents, "updateDb", "driver", mainDbProperties.getDriver());

            updateDbProperty(contents, "createDb", "dbUrl", mainDbProperties.getUrl());
            updateDbProperty(contents, "updateDb", "dbUrl", mainDbProperties.getUrl());

            CustomDbType dbType = (CustomDbType) mainDbProperties.getType();
            // masterUrl, dropDbSql and createDbSql go to createDb only; updateDb never receives
            // them.
            updateDbProperty(contents, "createDb", "masterUrl", dbType.getMasterUrl(mainDbProperties));

            // When this throws, contents already holds the property edits made above.
            CustomDdlGenerator ddlGenerator = (CustomDdlGenerator) dbType.getDdlGenerator();
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getId() + "' not found or the file is invalid");
            }

            updateDbProperty(contents, "createDb", "dropDbSql", ((CustomDbProperties) mainDbProperties).generateDropDatabase(mainDbProperties.getDatabaseName()));
            updateDbProperty(contents, "createDb", "createDbSql", ((CustomDbProperties) mainDbProperties).generateCreateDatabase(mainDbProperties.getDatabaseName()));
            updateDbProperty(contents, "createDb", "timeStampType", ((CustomDbProperties) mainDbProperties).getTimeStampType());
            updateDbProperty(contents, "updateDb", "timeStampType", ((CustomDbProperties) mainDbProperties).getTimeStampType());
        } else {
            removeDbProperty(contents, "createDb", "driver");
            removeDbProperty(contents, "updateDb", "driver");

            removeDbProperty(contents, "createDb", "dbUrl");
            removeDbProperty(contents, "updateDb", "dbUrl");

            removeDbProperty(contents, "createDb", "masterUrl");

            removeDbProperty(contents, "createDb", "dropDbSql");
            removeDbProperty(contents, "createDb", "createDbSql");
            removeDbProperty(contents, "createDb", "timeStampType");
            removeDbProperty(contents, "updateDb", "timeStampType");
        }

        updateDbProperty(contents, "createDb", "dbUser", mainDbProperties.getUser());
        updateDbProperty(contents, "updateDb", "dbUser", mainDbProperties.getUser());
        updateDbProperty(contents, "createDb", "dbPassword", mainDbProperties.getPassword());
        updateDbProperty(contents, "updateDb", "dbPassword", mainDbProperties.getPassword());

        // Oracle system credentials are written to createDb only, and removed for every other
        // type.
        if (mainDbProperties.getType() == DbType.ORACLE) {
            updateDbProperty(contents, "createDb", "oracleSystemUser", mainDbProperties.getSystemUser());
            updateDbProperty(contents, "createDb", "oracleSystemPassword", mainDbProperties.getSystemPassword());
        } else {
            removeDbProperty(contents, "createDb", "oracleSystemUser");
            removeDbProperty(contents, "createDb", "oracleSystemPassword");
        }
    }
}
