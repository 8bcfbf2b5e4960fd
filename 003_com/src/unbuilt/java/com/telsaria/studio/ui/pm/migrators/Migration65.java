/*
 * Upgrades a project for 6.5 in three steps, each of which edits files in place. The build.gradle
 * step converts or appends base-project declarations and moves MSSQL dependencies from jTDS to the
 * Microsoft driver. The Spring step renames a bean property in the web, portal and desktop Spring
 * configs. For MSSQL projects, a final step rewrites Tomcat context.xml resources. The build
 * script edits build up in one StringBuilder that is written once at the end. The first exception
 * stops the remaining steps, but files written before it stay changed.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesSource;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.GlobalModule;
import com.telsaria.studio.common.model.dbprop.DbUrlBuilder;
import com.telsaria.studio.common.model.dbprop.DbUrlParser;
import com.telsaria.studio.backend.beans.BeanNameResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration65 implements Migrator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Messages messages;
    private final ConfigurationStore reporter;
    private final AppProperties webProps;
    private final PortalAppProperties portalProps;
    private final DesktopAppProperties desktopProps;
    private final Project project;
    private final BeanNameResolver beanNameResolver;
    private final DeploymentService writer;
    private AstGenerator astParser;
    private GradleEditor projectBuilder;

    public Migration65(Messages messages, ConfigurationStore reporter, AppProperties webProps,
                       PortalAppProperties portalProps, DesktopAppProperties desktopProps,
                       Project project, BeanNameResolver beanNameResolver,
                       DeploymentService writer, AstGenerator astParser, GradleEditor projectBuilder) {
        this.messages = messages;
        this.reporter = reporter;
        this.webProps = webProps;
        this.portalProps = portalProps;
        this.desktopProps = desktopProps;
        this.project = project;
        this.beanNameResolver = beanNameResolver;
        this.writer = writer;
        this.astParser = astParser;
        this.projectBuilder = projectBuilder;
    }

    @Override
    public String getVersion() {
        return "6.5";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_5.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String selectedVersion, Map<String, Boolean> options) {
        try {
            migrateBuildGradle();
            migrateSpringConfigs();

            // Both MSSQL variants get their context XML rewritten. Any other main database leaves
            // the context files untouched, although the build script step still replaces a literal
            // jTDS dependency.
            DbType mainDbType = project.getMainDbProperties().getType();
            if (mainDbType == DbType.MSSQL_LEGACY || mainDbType == DbType.MSSQL) {
                migrateContextXml();
            }
            return true;
        } catch (Exception e) {
            reporter.addError("Error migrating to " + selectedVersion);
            reporter.addText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    @SneakyThrows
    private void migrateContextXml() {
        Path tomcatContextXml = project.getLayout().getTomcatContextXml();
        // Without a Tomcat context.xml, the core *-context.xml files are skipped too, because the
        // method returns before scanning them.
        if (tomcatContextXml == null) {
            logger.warn("Tomcat's context.xml not found");
            return;
        }

        migrateResourceXml(tomcatContextXml);

        // The directory is resolved against the project root. @SneakyThrows lets the IOException
        // from Files.walk escape unchecked into migrate's catch.
        Path coreDirectory = Paths.get(project.getPath(), "modules/core/web/META-INF/");
        // get only *-context.xml files
        try (Stream<Path> entries = Files.walk(coreDirectory, 1)) {
            // A walk depth of 1 yields the directory itself plus its direct children. The
            // directory's own name never ends in -context.xml, so only matching files are
            // rewritten.
            entries.forEach(entry -> {
                    if (StringUtils.endsWith(entry.getFileName().toString(), "-context.xml")) {
                        migrateResourceXml(entry);
                    }
                });
        }
    }

    /**
     * Only direct Resource children with a non-blank name and the jTDS driver class change. Each
     * one gets the Microsoft driver class, loses validationQuery, and has its URL rebuilt. The
     * file is rewritten only when at least one resource changed.
     */
    private void migrateResourceXml(Path xmlPath) {
        boolean modified = false;
        Document contextDoc = StudioXml.readDocument(xmlPath);
        Element context = contextDoc.getDocumentElement();

        List<Element> resources = DomUtil.getChildren(context, "Resource");
        for (Element resource : resources) {
            String name = resource.getAttribute("name");
            if (StringUtils.isNotBlank(name)) {
                if ("net.sourceforge.jtds.jdbc.Driver".equals(resource.getAttribute("driverClassName"))) {
                    resource.setAttribute("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    resource.removeAttribute("validationQuery");

                    String url = resource.getAttribute("url");
                    if (StringUtils.isNotBlank(url)) {
                        // The URL is parsed and rebuilt using MSSQL rules. Only the host, database
                        // name and connection params carry over into the new URL. A blank url
                        // attribute is left as it is.
                        DbUrlParser dbUrlParser = new DbUrlParser(DbType.MSSQL);
                        dbUrlParser.setUrl(url);
                        DbUrlBuilder dbUrlBuilder = new DbUrlBuilder(DbType.MSSQL);
                        dbUrlBuilder.setUrl(dbUrlParser.getHost(), dbUrlParser.getDatabaseName(),
                                dbUrlParser.getConnectionParams());
                        resource.setAttribute("url", dbUrlBuilder.getUrl());
                    }

                    modified = true;
                }
            }
        }

        if (modified) {
            // The root element is serialized, not the document. Files with no changes keep their
            // original formatting.
            String formatted = StudioXml.toXml(context, project);
            writer.writeFile(xmlPath, formatted);
        }
    }

    /**
     * Base projects are handled first because they parse the buffer and insert text at AST
     * offsets. The regex replacements then run on the result, and a single write stores all the
     * edits.
     */
    private void migrateBuildGradle() {
        Path buildGradlePath = project.getLayout().getBuildGradle();
        String source = StudioFiles.readString(buildGradlePath);

        StringBuilder sb = new StringBuilder(source);

        migrateBaseProjects(sb);

        DbType mainDbType = project.getMainDbProperties().getType();
        if (mainDbType == DbType.MSSQL_LEGACY || mainDbType == DbType.MSSQL) {
            replaceMssqlDependency(sb);
        }

        // For example, jdbc('net.sourceforge.jtds:jtds:1.3.1') becomes
        // jdbc('com.microsoft.sqlserver:mssql-jdbc:6.2.1.jre8'). This step runs for every database
        // type. Because replaceAll resets the matcher, the whole text is rewritten, not just the
        // part after the match find() located.
        Pattern pattern = Pattern.compile("jdbc\\s*?\\(\\s*?['\"]net.sourceforge.jtds:jtds:1.3.1['\"]\\s*?\\)");
        Matcher matcher = pattern.matcher(sb);
        if (matcher.find()) {
            // The content is replaced in place so the buffer the caller holds, and later writes,
            // see the change.
            sb.replace(0, sb.length(), matcher.replaceAll("jdbc('com.microsoft.sqlserver:mssql-jdbc:6.2.1.jre8')"));
        }

        writer.writeFile(buildGradlePath, sb.toString());
    }

    /**
     * The first pattern replaces a single-quoted def mssql = '...' value. The next two add an
     * azure-keyvault exclude block, so jdbc(mssql) becomes jdbc(mssql) { exclude(group:
     * 'com.microsoft.azure', module: 'azure-keyvault') }, and testRuntime(mssql) changes the same
     * way.
     */
    private void replaceMssqlDependency(StringBuilder src) {
        String result = src.toString()
                .replaceAll("def\\s+mssql\\s*=\\s*'.*?'", "def mssql = 'com.microsoft.sqlserver:mssql-jdbc:6.2.1.jre8'")
                .replaceAll("jdbc\\s*?\\(\\s*?mssql\\s*?\\)", "jdbc(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }")
                .replaceAll("testRuntime\\s*?\\(\\s*?mssql\\s*?\\)", "testRuntime(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }");

        src.replace(0, src.length(), result);
    }

    /**
     * The buffer is parsed as Groovy only after updateBaseProjects has edited it. This keeps the
     * AST ranges used by appendAppComponents matched to the current text. If base-project
     * declarations exist, they are converted. Otherwise, appComponent entries are inserted.
     */
    private void migrateBaseProjects(StringBuilder sb) {
        projectBuilder.updateBaseProjects(project.getOwnBaseProjects(), sb, false);

        AstNode buildDef = astParser.parse(sb.toString(), "build.gradle", ScriptLanguage.GROOVY);
        if (!BuildScriptUtil.findBaseProjectDeclarations(buildDef).isEmpty()) {
            projectBuilder.convertBaseProjects(project.getOwnBaseProjects(), sb);
        } else {
            appendAppComponents(buildDef, sb);
        }
    }

    private void appendAppComponents(AstNode buildDef, StringBuilder sb) {
        // locate the 'cuba' node; the dependencies block is inserted after it
        AstNode cubaExpression = buildDef.find(expression ->
                expression != null && expression.getType() == 28
                        && expression.getFirstChild().getType() == 27
                        && "cuba".equals(expression.getFirstChild().getFirstChild().getText()));

        // If the node is missing, the method only logs the error. The buffer stays unchanged and
        // the migration still counts as successful.
        if (cubaExpression == AstNode.NOT_FOUND) {
            logger.error("'cuba' expression node not found when migration");
            return;
        }

        // The block goes right after the end offset of the cuba node within the current buffer.
        // For two base projects with GAVs a:b:1 and c:d:2, it inserts a dependencies block with
        // appComponent("a:b:1") and appComponent("c:d:2") on separate lines.
        int index = cubaExpression.getRange(sb).getEnd();
        String dependencies = "\n\ndependencies {";
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            GlobalModule appModule = (GlobalModule) baseProject.getModule(GlobalModule.class);
            Checks.checkNotNull(appModule, "Global module of " + baseProject  + " is null");

            dependencies += "\n    appComponent(\"" + appModule.getGAV() + "\")";
        }
        dependencies += "\n}\n";

        sb.insert(index, dependencies);

    }

    /**
     * The web module is always processed. Portal and desktop configs are processed only when the
     * project has those clients.
     */
    private void migrateSpringConfigs() {
        migrateClusterInvocation(webProps, project.getModule(WebModule.class));
        if (project.isPortal()) {
            migrateClusterInvocation(portalProps, project.getModule(PortalDependencyGroup.class));
        }
        if (project.isDesktopClient()) {
            migrateClusterInvocation(desktopProps, project.getModule(DesktopModule.class));
        }
    }

    /**
     * Reads cuba.springContextConfig and uses only its last value, resolved against the module.
     * For example, values [a.xml, b.xml] select b.xml. The method returns quietly if there are no
     * values or the file is absent.
     */
    private void migrateClusterInvocation(AppPropertiesSource appProperties, Module module) {
        List<String> paths = appProperties.getValues("cuba.springContextConfig");
        if (paths.isEmpty()) {
            // no spring context configured
            return;
        }
        Path springConfigPath = module.resolve(Iterables.getLast(paths));
        if (!Files.exists(springConfigPath)) {
            // config file does not exist
            return;
        }

        // Only top-level beans whose class equals the class resolved for this module are searched.
        // Inside them, each clusterInvocationSupport property is renamed to serverSelector and
        // gets ref cuba_ServerSelector, while its other attributes stay in place.
        String clusterInvocationBeanClass = beanNameResolver.resolveBeanClass(module);

        Document doc = StudioXml.readDocument(springConfigPath, "beans");
        Element beans = doc.getDocumentElement();

        boolean modified = false;

        List<Element> beanElements = DomUtil.getChildren(beans, "bean");
        for (Element beanElement : beanElements) {
            String beanClass = beanElement.getAttribute("class");

            if (StringUtils.equals(beanClass, clusterInvocationBeanClass)) {
                List<Element> propertyElements = DomUtil.getChildren(beanElement, "property");
                for (Element propertyElement : propertyElements) {
                    String beanProperty = propertyElement.getAttribute("name");

                    if (StringUtils.equals(beanProperty, "clusterInvocationSupport")) {
                        propertyElement.setAttribute("name", "serverSelector");
                        propertyElement.setAttribute("ref", "cuba_ServerSelector");
                        modified = true;
                    }
                }
            }
        }

        if (modified) {
            String formatted = StudioXml.toXml(doc, project);
            writer.writeFile(springConfigPath, formatted);
        }
    }
}
