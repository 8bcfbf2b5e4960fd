/*
 * Upgrades a project for version 6.5 by editing files on disk: the main module's build.gradle, the
 * Spring XML configured for the core, portal and desktop modules, and, for MSSQL databases, the
 * Tomcat context XML files. migrate runs these steps in a fixed order inside one try block. The
 * first exception stops the later steps and is reported through the notifier rather than thrown.
 * Each step reads a file, changes text or DOM nodes in memory and hands the result to the
 * FileService. The Project supplies paths, the database type, base projects and modules
 * throughout.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.DesktopPropertiesLoader;
import com.telsaria.studio.backend.config.PortalPropertiesLoader;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.gradle.GradleSettings;
import com.telsaria.studio.backend.gradle.GroovyEvaluator;
import com.telsaria.studio.backend.naming.NameResolver;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.backend.project.ScriptValues;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.component.BaseProject;
import com.telsaria.studio.common.model.component.GlobalModule;
import com.telsaria.studio.common.model.db.DbUrlBuilder;
import com.telsaria.studio.common.model.db.DbUrlParser;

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

public class Migration65 implements Migration {
    private Logger log = LoggerFactory.getLogger(getClass());

    private final Messages messages;
    private final Notifier notifier;
    private final WebAppPropertiesLoader coreConfigs;
    private final PortalPropertiesLoader portalConfigs;
    private final DesktopPropertiesLoader desktopConfigs;
    private final Project project;
    private final NameResolver resolver;
    private final FileService fileWriter;
    private GroovyEvaluator groovyParser;
    private ProjectHelper baseProjectPatcher;

    public Migration65(Messages messages, Notifier notifier,
                       WebAppPropertiesLoader coreConfigs, PortalPropertiesLoader portalConfigs,
                       DesktopPropertiesLoader desktopConfigs, Project project,
                       NameResolver resolver, FileService fileWriter,
                       GroovyEvaluator groovyParser,
                       ProjectHelper patcher) {
        this.messages = messages;
        this.notifier = notifier;
        this.coreConfigs = coreConfigs;
        this.portalConfigs = portalConfigs;
        this.desktopConfigs = desktopConfigs;
        this.project = project;
        this.resolver = resolver;
        this.fileWriter = fileWriter;
        this.groovyParser = groovyParser;
        this.baseProjectPatcher = patcher;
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
        // There are no selectable options, so migrate never reads the options map it receives.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            // build.gradle is rewritten first, so an exception there skips the module config step
            // and the context XML step.
            migrateBuildGradle();

            migrateModuleConfigs();

            DbType dbType = project.getMainDbProperties().getType();
            if (dbType == DbType.MSSQL_JTDS || dbType == DbType.MSSQL) {
                migrateContextXmlFiles();
            }

            return true;

        } catch (Exception ex) {
            notifier.printMessage("Error migrating to " + version);
            // The root cause, not the wrapping exception, is what gets formatted for the details
            // output.
            notifier.printDetails(CaptionFormatter.formatThrowable(Throwables.getRootCause(ex), 20, true));
            return false;
        }
    }

    @SneakyThrows
    private void migrateContextXmlFiles() {
        Path tomcatContextXml = project.getMainModule().getTomcatContextXml();
        // A main module without a Tomcat context.xml skips the whole step, including the
        // *-context.xml files under core's web META-INF.
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        migrateContextXml(tomcatContextXml);

        // Depth 1 lists the META-INF directory itself and its direct entries. The directory's own
        // name does not end in -context.xml, so only files such as app-context.xml are migrated. A
        // missing directory makes Files.walk throw.
        try (Stream<Path> paths = Files.walk(Paths.get(project.getPath(), "modules/core/web/META-INF/"), 1)) {
            paths.forEach(path -> {
                if (StringUtils.endsWith(path.getFileName().toString(), "-context.xml")) {
                    migrateContextXml(path);
                }
            });
        }
    }

    /**
     * Only Resource elements that are direct children of the root, have a non-blank name and use
     * the jTDS driver are changed. For each one the driver is switched to the Microsoft driver and
     * validationQuery is dropped. The url is split by the MSSQL parser into host, database and
     * parameters, then rebuilt by the MSSQL builder.
     */
    private void migrateContextXml(Path tomcatContextXml) {
        boolean modified = false;
        Document document = XmlParser.readDocument(tomcatContextXml);
        Element root = document.getDocumentElement();
        for (Element resourceElement : DomUtil.getChildren(root, "Resource")) {
            if (StringUtils.isNotBlank(resourceElement.getAttribute("name"))) {
                if ("net.sourceforge.jtds.jdbc.Driver".equals(resourceElement.getAttribute("driverClassName"))) {
                    resourceElement.setAttribute("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    resourceElement.removeAttribute("validationQuery");

                    String url = resourceElement.getAttribute("url");
                    // A Resource with a blank url keeps that url but still gets the new driver and
                    // counts as modified.
                    if (StringUtils.isNotBlank(url)) {
                        DbUrlParser parser = new DbUrlParser(DbType.MSSQL);
                        parser.setUrl(url);

                        DbUrlBuilder builder = new DbUrlBuilder(DbType.MSSQL);
                        builder.setParts(parser.getHost(), parser.getDatabaseName(), parser.getConnectionParams());

                        resourceElement.setAttribute("url", builder.getUrl());
                    }

                    modified = true;
                }
            }
        }

        // The file is rewritten only if at least one Resource changed, so a repeat run on an
        // already migrated file writes nothing.
        if (modified) {
            fileWriter.write(tomcatContextXml, XmlParser.toXml(root, project));
        }
    }

    /**
     * All edits go through one StringBuilder in this order: base project dependencies, the MSSQL
     * dependency rewrite, then the jTDS 1.2.4 jdbc line. The file is written at the end even when
     * no edit matched.
     */
    private void migrateBuildGradle() {
        Path gradleFile = project.getMainModule().getBuildGradle();

        StringBuilder script = new StringBuilder(FileUtils2.readString(gradleFile));
        migrateDependencies(script);

        DbType dbType = project.getMainDbProperties().getType();
        if (dbType == DbType.MSSQL_JTDS || dbType == DbType.MSSQL) {
            replaceMssqlDependency(script);
        }

        // This matches jdbc('net.sourceforge.jtds:jtds:1.2.4') or the double-quoted form, with any
        // spacing around the parentheses. It applies whatever the database type checked above.
        Pattern pattern = Pattern.compile("jdbc\\s*?\\(\\s*?['\"]net.sourceforge.jtds:jtds:1.2.4['\"]\\s*?\\)");
        Matcher matcher = pattern.matcher(script);
        if (matcher.find()) {
            // replaceAll rescans from the start and replaces every match. The buffer is
            // overwritten in place because the write below reads this same StringBuilder.
            script.replace(0, script.length(),
                    matcher.replaceAll("jdbc('com.microsoft.sqlserver:mssql-jdbc:6.1.0.jre8')"));
        }

        fileWriter.write(gradleFile, script.toString());
    }

    /**
     * Three text substitutions run over the whole script. Any def mssql = '...' string becomes the
     * mssql-jdbc coordinate, and each jdbc(mssql) and testRuntime(mssql) call gets a closure
     * excluding azure-keyvault. For example, testRuntime( mssql ) becomes testRuntime(mssql) {
     * exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }.
     */
    private void replaceMssqlDependency(StringBuilder script) {
        String result = script.toString()
                .replaceAll("def\\s+mssql\\s*=\\s*'.*?'", "def mssql = 'com.microsoft.sqlserver:mssql-jdbc:6.1.0.jre8'")
                .replaceAll("jdbc\\s*?\\(\\s*?mssql\\s*?\\)", "jdbc(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }")
                .replaceAll("testRuntime\\s*?\\(\\s*?mssql\\s*?\\)", "testRuntime(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }");
        // The result is copied back into the caller's buffer, since the chained replaceAll calls
        // produce new Strings.
        script.replace(0, script.length(), result);
    }

    /**
     * Base projects are first applied with the flag false, and the patched script is then parsed
     * as Groovy. If ScriptValues finds no values in the parse result, an appComponent dependencies
     * block is inserted. Otherwise base projects are applied again through the two-argument
     * overload.
     */
    private void migrateDependencies(StringBuilder script) {
        baseProjectPatcher.applyBaseProjects(project.getBaseProjects(), script, false);

        GradleSettings settings = groovyParser.parse(script.toString(), "build.gradle", ScriptLanguage.GROOVY);

        if (ScriptValues.getValues(settings).isEmpty()) {
            insertAppComponents(settings, script);
        } else {
            baseProjectPatcher.applyBaseProjects(project.getBaseProjects(), script);
        }
    }

    /**
     * The block goes right after the end of the located cuba node in the script text. The
     * positions from locate refer to the text parsed in migrateDependencies, which is still
     * unchanged at this point.
     */
    private void insertAppComponents(GradleSettings settings, StringBuilder script) {
        // find 'cuba' expression
        GradleSettings cubaNode = settings.find(node ->
                node != null && node.getNodeType() == 28
                        && node.getChild().getNodeType() == 27
                        && "cuba".equals(node.getChild().getChild().getValue()));

        // Without a matching node the script is left as it is and the migration carries on, since
        // only a log entry is made.
        if (cubaNode == GradleSettings.NOT_FOUND) {
            log.error("'cuba' expression node not found when migration");
            return;
        }

        int insertPos = cubaNode.locate(script).getEnd();

        // With two base projects the block is two newlines, dependencies {, one indented
        // appComponent("<GAV>") line per project and a closing brace. An empty base project list
        // gives an empty dependencies block.
        StringBuilder sb = new StringBuilder("\n\ndependencies {");
        for (BaseProject baseProject : project.getBaseProjects()) {
            GlobalModule globalModule = baseProject.getExtension(GlobalModule.class);
            // Each base project must carry a GlobalModule extension, and its GAV string is what is
            // written into appComponent.
            Checks.requireNotNull(globalModule, "Global module of " + baseProject + " is null");

            sb.append("\n    appComponent(\"").append(globalModule.getGAV()).append("\")");
        }
        sb.append("\n}\n");

        script.insert(insertPos, sb);
    }

    /**
     * Core's Spring config is always processed. Portal and desktop are processed only when the
     * project has them, each with its own properties loader and module.
     */
    private void migrateModuleConfigs() {
        replaceClusterInvocationSupport(coreConfigs, project.getModule(ApplicationMenu.class));

        if (project.isPortal()) {
            replaceClusterInvocationSupport(portalConfigs, project.getModule(PortalModuleDependencies.class));
        }

        if (project.isDesktopClient()) {
            replaceClusterInvocationSupport(desktopConfigs, project.getModule(DesktopModule.class));
        }
    }

    /**
     * Renames the clusterInvocationSupport property of the resolved bean class to serverSelector,
     * with ref cuba_ServerSelector. It edits the Spring XML named last in
     * cuba.springContextConfig.
     */
    private void replaceClusterInvocationSupport(AppProperties properties, Module module) {
        List list = properties.getValues("cuba.springContextConfig");
        if (list.isEmpty()) {
            return;
        }

        // Only the last listed file is used: with values a.xml and b.xml, only b.xml is edited. A
        // resolved path that does not exist ends the step without any change.
        Path xmlFile = module.resolve((String) Iterables.getLast(list));
        if (!Files.exists(xmlFile)) {
            return;
        }

        String beanClass = resolver.resolve(module);

        boolean modified = false;

        Document document = XmlParser.readDocument(xmlFile, "beans");
        Element beans = document.getDocumentElement();
        for (Element bean : DomUtil.getChildren(beans, "bean")) {
            // Beans are matched by the exact class name from the resolver, and beans of other
            // classes keep their properties.
            if (StringUtils.equals(bean.getAttribute("class"), beanClass)) {

                for (Element property : DomUtil.getChildren(bean, "property")) {
                    if (StringUtils.equals(property.getAttribute("name"), "clusterInvocationSupport")) {
                        property.setAttribute("name", "serverSelector");
                        // setAttribute replaces an existing ref or adds one, and the element's
                        // other attributes stay as they are.
                        property.setAttribute("ref", "cuba_ServerSelector");
                        modified = true;
                    }
                }
            }
        }

        // The file is written only if a property was renamed. A second run finds no
        // clusterInvocationSupport and leaves the file alone.
        if (modified) {
            fileWriter.write(xmlFile, XmlParser.toXml(document, project));
        }
    }
}
