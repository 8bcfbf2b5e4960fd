/*
 * Migrates a project to version 6.5 across three areas. migrate first updates build.gradle: base
 * project dependencies, the appComponent declarations and the MSSQL JDBC driver coordinates. It
 * then renames a clustering property in the Spring configuration of the core module, and of the
 * portal and desktop modules when the project has them. Only for a main database of type MSSQL or
 * MSSQL_2012 does it switch the driver and URL of datasource resources in Tomcat's context.xml and
 * in the core module's *-context.xml files. Each step reads and writes its own file, so a failure
 * in a later step leaves earlier files already written; any exception stops the sequence and gives
 * a false result.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.groovy.AppPropertiesStore;
import com.telsaria.studio.backend.groovy.GradleNode;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.GlobalProperties;
import com.telsaria.studio.backend.config.ConfigFileSet;
import com.telsaria.studio.backend.project.GradleBlockFinder;
import com.telsaria.studio.backend.project.ProjectService;
import com.telsaria.studio.backend.spring.BeanClassResolver;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.AppModuleType;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.base.BaseGlobalModule;
import com.telsaria.studio.common.model.base.BaseProject;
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
    private final AppSettings coreConfig;
    private final GlobalProperties portalConfig;
    private final AppProperties desktopConfig;
    private final Project project;
    private final BeanClassResolver resolver;
    private final FileProc fileWriter;

    private AppPropertiesStore appPropertiesStore;
    private ProjectService gradleUpdater;

    public Migration65(Messages messages,
                       Notifier notifier,
                       AppSettings coreConfig,
                       GlobalProperties portalConfig,
                       AppProperties desktopConfig,
                       Project project,
                       BeanClassResolver resolver,
                       FileProc fileWriter,
                       AppPropertiesStore appPropertiesStore,
                       ProjectService gradleUpdater) {
        this.messages = messages;
        this.notifier = notifier;
        this.coreConfig = coreConfig;
        this.portalConfig = portalConfig;
        this.desktopConfig = desktopConfig;
        this.project = project;
        this.resolver = resolver;
        this.fileWriter = fileWriter;
        this.appPropertiesStore = appPropertiesStore;
        this.gradleUpdater = gradleUpdater;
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
    public Map<String, Boolean> getDefaultParams() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> params) {
        try {
            migrateBuildGradle();
            migrateSpringConfigs();

            DbType dbType = project.getMainDbProperties().getType();
            if (dbType == DbType.MSSQL
                    || dbType == DbType.MSSQL_2012) {
                migrateWebContexts();
            }

            return true;
        } catch (Exception e) {
            notifier.print("Error migrating to " + version);
            notifier.printTrace(DefaultMessages.stackTraceToString(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * SneakyThrows lets the IOException from Files.walk propagate without a throws clause, so it
     * reaches the catch block in migrate.
     */
    @SneakyThrows
    private void migrateWebContexts() {
        Path tomcatCtxPath = project.getFiles().getTomcatContextXml();
        // A missing Tomcat context also skips the per-module context files below, because the
        // method returns before walking the directory.
        if (tomcatCtxPath == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        migrateContextXml(tomcatCtxPath);

        // A depth of 1 visits only the directory itself and its direct children, and
        // try-with-resources closes the directory stream. A name such as app-context.xml is
        // migrated, while a plain context.xml is not, because it lacks the hyphen before
        // context.xml.
        try (Stream<Path> paths = Files.walk(
                Paths.get(project.getPath(), "modules/core/web/META-INF/"),
                1)) {
            paths.forEach(p -> {
                    if (StringUtils.endsWith(p.getFileName().toString(), "-context.xml")) {
                        migrateContextXml(p);
                    }
                });
        }
    }

    /**
     * Rewrites each Resource child of the root that has a non-blank name and uses the old driver
     * class; DOM getAttribute returns an empty string for an absent attribute, which isNotBlank
     * rejects. Other Resource elements and the rest of the document are left as they are.
     */
    private void migrateContextXml(Path ctx) {
        boolean modified = false;
        Document doc = XmlDocuments.load(ctx);
        Element docElem = doc.getDocumentElement();
        for (Element res : DomUtil.getChildren(docElem, "Resource")) {
            if (StringUtils.isNotBlank(res.getAttribute("name"))
                    && "net.sourceforge.jtds.jdbc.Driver".equals(res.getAttribute("driverClassName"))) {
                res.setAttribute("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
                // The validation query is dropped together with the driver switch, and no
                // replacement is set.
                res.removeAttribute("validationQuery");

                String oldUrl = res.getAttribute("url");
                // The URL is parsed with the MSSQL parser and rebuilt with the MSSQL_2012 builder,
                // carrying over host, database name and connection parameters; a blank URL is left
                // as it is.
                if (StringUtils.isNotBlank(oldUrl)) {
                    DbUrlParser parser = new DbUrlParser(DbType.MSSQL);
                    parser.setUrl(oldUrl);

                    DbUrlBuilder builder = new DbUrlBuilder(DbType.MSSQL_2012);
                    builder.setParams(parser.getHost(),
                            parser.getDatabaseName(),
                            parser.getConnectionParams());

                    res.setAttribute("url", builder.getUrl());
                }

                modified = true;
            }
        }

        // Only documents with at least one changed Resource are written back.
        if (modified) {
            fileWriter.writeString(ctx, XmlDocuments.formatElement(docElem, project));
        }
    }


    /**
     * The steps share one builder, and the result is written back unconditionally, even if no step
     * changed the text.
     */
    private void migrateBuildGradle() {
        Path buildGradlePath = project.getFiles().getBuildGradle();
        StringBuilder sb = new StringBuilder(FileContents.read(buildGradlePath));

        updateBuildDependencies(sb);

        DbType dbType = project.getMainDbProperties().getType();
        if (dbType == DbType.MSSQL
                || dbType == DbType.MSSQL_2012) {
            replaceMssqlDependencies(sb);
        }

        // Matches jdbc(...) calls naming the old driver artifact at version 1.2.4 in single or
        // double quotes with optional whitespace. This runs whatever the database type is, so a
        // project that declares that driver without using MSSQL as its main database is updated
        // too.
        Pattern mssql = Pattern.compile("jdbc\\s*?\\(\\s*?['\"]net.sourceforge.jtds:jtds:1.2.4['\"]\\s*?\\)");
        Matcher m = mssql.matcher(sb);
        if (m.find()) {
            // replaceAll rewrites every match, not just the one found, and the whole builder
            // content is then replaced in place because the builder is shared with the caller.
            String replaced = m.replaceAll("jdbc('com.microsoft.sqlserver:mssql-jdbc:6.1.0.jre8')");
            sb.replace(0, sb.length(), replaced);
        }

        fileWriter.writeString(buildGradlePath, sb.toString());
    }

    /**
     * Makes three rewrites: the value of a def mssql variable becomes the new driver coordinate,
     * and jdbc(mssql) and testRuntime(mssql) each gain a closure with an exclude rule. The builder
     * is updated in place so the caller sees the result.
     */
    private void replaceMssqlDependencies(StringBuilder sb) {
        String content = sb.toString();
        content = content.replaceAll("def\\s+mssql\\s*=\\s*'.*?'", "def mssql = 'com.microsoft.sqlserver:mssql-jdbc:6.1.0.jre8'");
        content = content.replaceAll("jdbc\\s*?\\(\\s*?mssql\\s*?\\)",
                "jdbc(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }");
        content = content.replaceAll("testRuntime\\s*?\\(\\s*?mssql\\s*?\\)",
                "testRuntime(mssql) { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }");
        sb.replace(0, sb.length(), content);

    }

    private void updateBuildDependencies(StringBuilder sb) {
        // Base project dependencies are updated in the builder before parsing, so the parsed tree
        // and its offsets describe the updated text.
        gradleUpdater.updateBaseProjects(project.getBaseProjects(), sb, false);
        GradleNode propertiesStore = appPropertiesStore.parse(sb.toString(), "build.gradle", ControllerLanguage.GROOVY);

        // An existing appComponents section is updated in place; otherwise a new dependencies
        // block listing the components is inserted.
        if (!GradleBlockFinder.findAppComponents(propertiesStore).isEmpty()) {
            gradleUpdater.updateAppComponents(project.getBaseProjects(), sb);
        } else {
            insertAppComponents(propertiesStore, sb);
        }
    }

    /**
     * Inserts a dependencies block right after the end of the 'cuba' expression found in the
     * parsed tree. With two base projects whose global modules give coordinates a:b:1 and c:d:2,
     * the inserted text is a blank line, then dependencies {, then appComponent("a:b:1") and
     * appComponent("c:d:2") each on its own indented line, and a closing brace.
     */
    private void insertAppComponents(GradleNode propertiesStore, StringBuilder sb) {
        // the node types 28 and 27 identify the expression whose nested receiver is named 'cuba'
        GradleNode cubaNode = propertiesStore.findNode(gradleNode ->
                gradleNode != null &&
                        gradleNode.getType() == 28 &&
                        gradleNode.getFirstChild().getType() == 27 &&
                        "cuba".equals(gradleNode.getFirstChild().getFirstChild().getText())
        );

        // Without the anchor expression nothing is inserted; the failure is only logged and
        // migrate still reports success.
        if (cubaNode == GradleNode.EMPTY) {
            log.error("'cuba' expression node not found when migration");
            return;
        }

        // The offset is taken against the same builder text the tree was parsed from, so it must
        // be computed before any other change to sb.
        int insertPos = cubaNode.getRange(sb).getEnd();

        StringBuilder appComponentBlock = new StringBuilder("\n\ndependencies {");
        for (BaseProject baseProject : project.getBaseProjects()) {
            BaseGlobalModule globalModule = baseProject.getModule(BaseGlobalModule.class);
            // Checks.notNull guards the GAV lookup, and the block is inserted into sb only after
            // every base project has been processed.
            Checks.notNull(globalModule, "Global module of " + baseProject + " is null");

            appComponentBlock.append("\n    appComponent(\"")
                    .append(globalModule.getGAV())
                    .append("\")");
        }
        appComponentBlock.append("\n}\n");

        sb.insert(insertPos, appComponentBlock);
    }

    /**
     * The core module is always processed; the portal and desktop modules are processed only when
     * the project has them, each with its own config set.
     */
    private void migrateSpringConfigs() {
        migrateSpringConfig(coreConfig, project.getModule(BaseProjectsGroupModel.class));

        if (project.isPortal()) {
            migrateSpringConfig(portalConfig, project.getModule(PortalModule.class));
        }

        if (project.isDesktopClient()) {
            migrateSpringConfig(desktopConfig, project.getModule(AppModuleType.class));
        }
    }

    private void migrateSpringConfig(ConfigFileSet config, Module module) {
        // Only the last file listed in cuba.springContextConfig is edited; an empty property or a
        // missing file ends the step without change.
        List<String> springConfigs = config.getValues("cuba.springContextConfig");
        if (springConfigs.isEmpty()) {
            return;
        }
        Path srvPernamentSpringPath = module.resolve(Iterables.getLast(springConfigs));
        if (!Files.exists(srvPernamentSpringPath)) {
            return;
        }

        // The bean class to look for comes from the resolver for this module; beans of other
        // classes are skipped.
        String beanClassName = resolver.getBeanClassName(module);

        Document doc = XmlDocuments.loadWithRoot(srvPernamentSpringPath, "beans");
        Element docElem = doc.getDocumentElement();

        boolean chg = false;

        for (Element bean : DomUtil.getChildren(docElem, "bean")) {
            if (!StringUtils.equals(bean.getAttribute("class"), beanClassName)) {
                continue;
            }

            // Every clusterInvocationSupport property of the bean is renamed to serverSelector and
            // pointed at the cuba_ServerSelector bean.
            for (Element propChild : DomUtil.getChildren(bean, "property")) {
                if (StringUtils.equals(propChild.getAttribute("name"), "clusterInvocationSupport")) {
                    propChild.setAttribute("name", "serverSelector");
                    propChild.setAttribute("ref", "cuba_ServerSelector");
                    chg = true;
                }
            }

            // only the first bean of the resolved class is migrated
            break;
        }
        // The Spring file is rewritten only when a property was renamed.
        if (chg) {
            fileWriter.writeString(srvPernamentSpringPath, XmlDocuments.formatDocument(doc, project));
        }
    }

}
