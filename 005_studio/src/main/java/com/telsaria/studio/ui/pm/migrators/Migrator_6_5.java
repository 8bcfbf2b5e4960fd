/*
 * Upgrades a project to platform version 6.5. migrate first rewrites build.gradle, moving
 * appComponent dependencies and, for MSSQL projects, switching the mssql driver definition. It
 * then edits the Spring XML of the web client, and of the portal and desktop clients when the
 * project has them. Only when the main database type is MSSQL or MSSQL_2012 does it then change
 * Tomcat context.xml files from the jTDS driver to the Microsoft driver. The build.gradle helpers
 * share one StringBuilder that each edits in place, and the file is written once at the end.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.serviced.ServiceXmlParser;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.common.model.dbprop.MssqlJtdsDbProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migrator_6_5 implements Migrator {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final Messages msg;
    private final Console console;

    private final WebAppPropertiesLoader webAppPropertiesLoader;
    private final PortalAppPropertiesLoader portalAppPropertiesLoader;
    private final DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private final Project project;
    /**
     * Supplies the proxy creator class name that identifies the bean to edit in each client's
     * Spring XML.
     */
    private final ServiceXmlParser serviceXmlParser;
    private final FileProc fileProc;
    /**
     * Parses build.gradle text into the AST used to locate the cuba block and existing
     * appComponent entries.
     */
    private AstGenerator astGenerator;
    private ProjectWriter projectWriter;

    public Migrator_6_5(Messages msg, Console console, WebAppPropertiesLoader webAppPropertiesLoader,
                        PortalAppPropertiesLoader portalAppPropertiesLoader,
                        DesktopAppPropertiesLoader desktopAppPropertiesLoader, Project project,
                        ServiceXmlParser serviceXmlParser, FileProc fileProc,
                        AstGenerator astGenerator, ProjectWriter projectWriter) {
        this.msg = msg;
        this.console = console;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.project = project;
        this.serviceXmlParser = serviceXmlParser;
        this.fileProc = fileProc;
        this.astGenerator = astGenerator;
        this.projectWriter = projectWriter;
    }

    @Override
    public String getTargetVersion() {
        return "6.5";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_5.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        // build.gradle is finished before the XML steps; an exception in any step ends the run and
        // is reported, and files already written stay changed.
        try {
            updateBuildGradle();
            migrateSpringXml();

            DbType mainDbPropertiesDbType = project.getMainDbProperties().getType();

            if (mainDbPropertiesDbType == DbType.MSSQL || mainDbPropertiesDbType == DbType.MSSQL_2012) {
                migrateMssqlDriverInContextXml();
            }

            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateMssqlDriverInContextXml() throws IOException {
        // Without a main context.xml, the custom context files are skipped as well.
        Path contextXmlPath = project.files().getTomcatContextXml();
        if (contextXmlPath == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        updateMssqlDriverInContextXml(contextXmlPath);

        // Custom context files are searched only one level deep in this directory; Files.walk
        // throws if it doesn't exist, which migrate reports as a failure, and the directory
        // itself, also yielded by the walk, is dropped by the name filter.
        Path customContextXmlDir = Paths.get(
                project.getPath(),
                "modules/core/web/META-INF/"
        );
        // try-with-resources closes the stream, which holds open directory handles while it is
        // consumed.
        try (Stream<Path> customContextXmlPaths = Files.walk(customContextXmlDir, 1)) {
            customContextXmlPaths.forEach(customContextXmlPath -> {
                    Path fileName = customContextXmlPath.getFileName();
                    if (StringUtils.endsWith(fileName.toString(), "-context.xml")) {
                        updateMssqlDriverInContextXml(customContextXmlPath);
                    }
                });
        }
    }

    private void updateMssqlDriverInContextXml(Path contextXmlPath) {
        boolean isChanged = false;
        Element rootEl = StudioXml.parse(contextXmlPath).getDocumentElement();
        // Only Resource elements directly under the root that have a non-blank name and use the
        // jTDS driver class are changed; others, including ones already on the Microsoft driver,
        // keep their attributes.
        for (Element resourceEl : DomUtil.getChildren(rootEl, "Resource")) {
            String nameAttr = resourceEl.getAttribute("name");

            if (StringUtils.isNotBlank(nameAttr)
                    && "net.sourceforge.jtds.jdbc.Driver".equals(resourceEl.getAttribute("driverClassName"))) {
                resourceEl.setAttribute("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
                // validationQuery is dropped rather than translated.
                resourceEl.removeAttribute("validationQuery");

                String oldUrl = resourceEl.getAttribute("url");
                if (StringUtils.isNotBlank(oldUrl)) {
                    // The old URL is parsed as a jTDS URL to recover host, database name and
                    // connection parameters, which are then emitted in the Microsoft driver's URL
                    // form; both property objects use MSSQL_2012.
                    MssqlJtdsDbProperties oldDbProperties = new MssqlJtdsDbProperties(DbType.MSSQL_2012);
                    oldDbProperties.setUrl(oldUrl);

                    MssqlDbProperties newDbProperties = new MssqlDbProperties(DbType.MSSQL_2012);
                    newDbProperties.setUrl(oldDbProperties.getHost(), oldDbProperties.getDatabaseName(),
                            oldDbProperties.getConnectionParams());

                    resourceEl.setAttribute("url", newDbProperties.getUrl());
                }

                isChanged = true;
            }
        }

        // The root element is printed and written back only when at least one Resource changed.
        if (isChanged) {
            fileProc.writeString(contextXmlPath, StudioXml.print(rootEl, project));
        }
    }

    private void updateBuildGradle() {
        Path buildGradlePath = project.files().getBuildGradle();

        // A single buffer is passed to each helper below, and each edits it in place; nothing is
        // written until the end.
        StringBuilder source = new StringBuilder(StudioFiles.readString(buildGradlePath));

        // App components go first, because that step parses the current text into an AST and
        // inserts at offsets taken from it.
        migrateAppComponents(source);

        DbType mainDbPropertiesDbType = project.getMainDbProperties().getType();

        if (mainDbPropertiesDbType == DbType.MSSQL || mainDbPropertiesDbType == DbType.MSSQL_2012) {
            migrateMssqlDriverInBuildGradle(source);
        }

        // Runs for every database type: a jdbc('net.sourceforge.jtds:jtds:1.3.1') dependency, with
        // either quote style, becomes jdbc('com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8');
        // find() guards the copy, so the buffer is replaced only when something matched.
        Pattern driverPattern = Pattern.compile("jdbc\\s*?\\(\\s*?['\"]net.sourceforge.jtds:jtds:1.3.1['\"]\\s*?\\)");
        Matcher matcher = driverPattern.matcher(source);
        if (matcher.find()) {
            source.replace(0, source.length(), matcher.replaceAll("jdbc('com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8')"));
        }

        // Always written back, even if none of the edits matched.
        fileProc.writeString(buildGradlePath, source.toString());
    }

    private void migrateMssqlDriverInBuildGradle(StringBuilder source) {
        // Three edits by String.replaceAll: the def mssql = '...' line gets the new driver
        // coordinates, and jdbc(mssql) and testRuntime(mssql) each gain an exclude block for
        // azure-keyvault; e.g. testRuntime( mssql ) becomes testRuntime(mssql) { exclude(...) }.
        String prevDriverVarPattern = "def\\s+mssql\\s*=\\s*'.*?'";
        String prevJdbcDepPattern = "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
        String prevTestRuntimePattern = "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";

        String currDriverVar = "def mssql = 'com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8'";
        String currJdbcDep = "jdbc(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
        String currTestRuntime = "testRuntime(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";

        String str = source.toString();
        str = str.replaceAll(prevDriverVarPattern, currDriverVar);
        str = str.replaceAll(prevJdbcDepPattern, currJdbcDep);
        str = str.replaceAll(prevTestRuntimePattern, currTestRuntime);

        // Copies the result back so the caller's buffer holds it.
        source.replace(0, source.length(), str);
    }

    private void migrateAppComponents(StringBuilder source) {
        // Existing appComponent entries for the project's own base projects are removed first, and
        // the text is then parsed again so the AST reflects the removal.
        projectWriter.removeAppComponentsInBuildGradle(project.getOwnBaseProjects(), source, false);

        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        // add a new dependencies block with appComponent entries if build.gradle has none,
        // otherwise add them to the existing appComponent dependencies
        if (ProjectParseHelper.getAppComponentDependencies(rootNode).isEmpty()) {
            addAppComponentsInBuildGradle(rootNode, source);

        } else {
            projectWriter.addAppComponentsInBuildGradle(project.getOwnBaseProjects(), source);
        }
    }

    private void addAppComponentsInBuildGradle(AstNode rootNode, StringBuilder source) {
        // expression node whose first child is a method call named "cuba"
        AstNode cubaExprNode =
                rootNode.findChild(
                        input -> input != null && input.getType() == 28
                                && input.getFirstChild().getType() == 27
                                && "cuba".equals(input.getFirstChild().getFirstChild().getText()));

        // Without a cuba expression nothing is inserted and only an error is logged; migrate does
        // not treat this as a failure.
        if (cubaExprNode == AstNode.NOT_FOUND) {
            log.error("'cuba' expression node not found when migration");

            return;
        }

        Location loc = cubaExprNode.getLocationIn(source);

        // The new block goes right after the end of the cuba expression, as located in the current
        // buffer.
        int startIdx = loc.getEnd();

        // For two base projects with GAVs a and b, the inserted text is a blank line, then
        // dependencies {, then the lines appComponent("a") and appComponent("b") indented four
        // spaces, then a closing brace on its own line.
        StringBuilder code = new StringBuilder("\n\ndependencies {");
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);

            // A base project without a Global module fails this check.
            Preconditions.checkNotNullArgument(globalModule, "Global module of " + baseProject + " is null");

            code.append("\n    appComponent(\"").append(globalModule.getGAV()).append("\")");
        }
        code.append("\n}\n");

        source.insert(startIdx, code);
    }

    private void migrateSpringXml() {
        // The web client is always processed; portal and desktop only when the project has them.
        migrateClientSpringXml(webAppPropertiesLoader, project.getModule(Module.Web.class));
        if (project.isPortal()) {
            migrateClientSpringXml(portalAppPropertiesLoader, project.getModule(Module.Portal.class));
        }
        if (project.isDesktopClient()) {
            migrateClientSpringXml(desktopAppPropertiesLoader, project.getModule(Module.Desktop.class));
        }
    }

    private void migrateClientSpringXml(AbstractAppPropertiesLoader appPropertiesLoader, Module module) {
        // Only the last entry of cuba.springContextConfig is edited, resolved against the module;
        // with no entries or a missing file there is nothing to do.
        List<String> springContextConfigs = appPropertiesLoader.getProperties("cuba.springContextConfig");
        if (springContextConfigs.isEmpty())
            return;

        String springContextConfig = Iterables.getLast(springContextConfigs);
        Path springPath = module.getReferencePath(springContextConfig);
        if (!Files.exists(springPath))
            return;

        String proxyCreatorFqn = serviceXmlParser.getProxyCreatorFqn(module);

        Document springDoc = StudioXml.parseSafe(springPath, "beans");
        Element rootElem = springDoc.getDocumentElement();
        boolean isChanged = false;
        // In each top-level bean whose class is the proxy creator, a property named
        // clusterInvocationSupport is renamed to serverSelector and pointed at the
        // cuba_ServerSelector bean, while other attributes on the property are kept.
        for (Element beanElem : DomUtil.getChildren(rootElem, "bean")) {
            if (StringUtils.equals(beanElem.getAttribute("class"), proxyCreatorFqn)) {
                for (Element propertyElem : DomUtil.getChildren(beanElem, "property")) {
                    if (StringUtils.equals(propertyElem.getAttribute("name"), "clusterInvocationSupport")) {
                        propertyElem.setAttribute("name", "serverSelector");
                        propertyElem.setAttribute("ref", "cuba_ServerSelector");
                        isChanged = true;
                    }
                }
            }
        }

        // The file is rewritten only when a property was renamed, so a second run changes nothing.
        if (isChanged) {
            fileProc.writeString(springPath, StudioXml.print(springDoc, project));
        }
    }

}
