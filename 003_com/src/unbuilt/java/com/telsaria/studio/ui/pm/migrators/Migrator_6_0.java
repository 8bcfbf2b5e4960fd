/*
 * Upgrades a project to the 6.0 layout in one pass of migrate. The build script is read once and
 * passed through a chain of string rewrites: enhance tasks, test dependencies, pinned library and
 * Gradle versions, the config block and the database dependency's position. It is then written
 * back. Tomcat's context.xml, Spring versions, entity discriminators and screen XML files are
 * updated after it, in that order. An exception in any step makes migrate print the root cause to
 * the console and return false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodeType;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstPredicate;
import com.telsaria.studio.backend.ast.GroovyAstParser;
import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.ed.EntityDataSource;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.FileOperations;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.exceptions.XmlParseException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migrator_6_0 implements Migrator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Messages messages;
    /**
     * Receives the error line and formatted root cause when migrate fails.
     */
    private final ConfigurationStore console;
    private final Project project;
    private final EntityDataSource entityEditor;
    private final EventBus eventBus;
    private final GroovyAstParser groovyParser;
    /**
     * Writes the changed build script, context.xml and screen XML files.
     */
    private final DeploymentService fileStore;
    private final SpringSchemaMigrator versionUpgrader;

    public Migrator_6_0(Messages messages, ConfigurationStore console, Project project,
                        EntityDataSource entityEditor, EventBus eventBus,
                        GroovyAstParser groovyParser, DeploymentService fileStore,
                        SpringSchemaMigrator versionUpgrader) {
        this.messages = messages;
        this.console = console;
        this.project = project;
        this.entityEditor = entityEditor;
        this.eventBus = eventBus;
        this.groovyParser = groovyParser;
        this.fileStore = fileStore;
        this.versionUpgrader = versionUpgrader;
    }

    @Override
    public String getVersion() {
        // Key under which MigrationRunner indexes this migrator when it picks migrators for a
        // version span.
        return "6.0";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_0.description");
    }

    @Override
    public Map<String, Boolean> getConfigDefaults() {
        // Adds no options to the confirmation dialog, and migrate does not read its config
        // argument.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String lastAppliedVersion, Map<String, Boolean> config) {
        try {
            Path buildGradle = project.getProjectFiles().getBuildGradle();

            // Each rewrite takes the previous one's output, so later steps see earlier edits, and
            // relocateDependencyBlock reparses the text produced by all of them, including the
            // config migration.
            String buildScript = FileOperations.readFile(buildGradle);
            buildScript = rewriteEnhanceTasks(buildScript);
            buildScript = replaceTestDependencies(buildScript);
            buildScript = pinPostgresVersion(buildScript);
            buildScript = pinServletApiVersion(buildScript);
            buildScript = pinGradleVersion(buildScript);
            buildScript = pinJunitVersion(buildScript);

            GradleCubaConfigMigrator migrator = new GradleCubaConfigMigrator(groovyParser);
            buildScript = migrator.migrateText(migrator.migrateSource(new StringBuilder(buildScript)));

            buildScript = relocateDependencyBlock(buildScript);

            // The build script is written before any other file is touched, so a failure in a
            // later step leaves the new build script on disk.
            fileStore.writeFile(buildGradle, buildScript);

            updateTomcatContext();

            applyVersionRange();

            updateEntityDiscriminators();

            migrateXmlFiles();
            return true;
        } catch (Exception e) {
            console.printError("Error migrating to " + lastAppliedVersion);
            console.printDetails(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));

            return false;
        }
    }

    private void applyVersionRange() {
        versionUpgrader.migrateSpringVersions("4.2", "4.0");
    }

    private void updateTomcatContext() {
        Path tomcatContextXml = project.getProjectFiles().getTomcatContextXml();

        // A project without a context.xml only logs a warning, and the migration still counts as
        // successful.
        if (tomcatContextXml != null) {
            try {
                Document contextXml = XmlUtils.parse(tomcatContextXml);
                Element rootEl = contextXml.getDocumentElement();

                Element cubaDsResource = null;
                // Only the first Resource child named jdbc/CubaDS is changed; if there is none,
                // the file is not rewritten.
                for (Element resource : DomUtil.getChildren(rootEl, "Resource")) {
                    if ("jdbc/CubaDS".equals(resource.getAttribute("name"))) {
                        cubaDsResource = resource;
                        break;
                    }
                }

                if (cubaDsResource != null) {
                    // DOM getAttribute returns an empty string for a missing attribute, so
                    // isNotBlank skips absent and empty values alike. The value moves unchanged to
                    // the new name, e.g. maxActive="20" becomes maxTotal="20".
                    String maxActive = cubaDsResource.getAttribute("maxActive");
                    if (StringUtils.isNotBlank(maxActive)) {
                        cubaDsResource.removeAttribute("maxActive");
                        cubaDsResource.setAttribute("maxTotal", maxActive);
                    }
                    String maxWait = cubaDsResource.getAttribute("maxWait");
                    if (StringUtils.isNotBlank(maxWait)) {
                        cubaDsResource.removeAttribute("maxWait");
                        cubaDsResource.setAttribute("maxWaitMillis", maxWait);
                    }

                    DbType dbType = project.getMainDbProperties().getType();
                    // Only these two database types get a validation query; for the others the
                    // attribute is left as it was.
                    if (dbType == DbType.POSTGRES ||
                            dbType == DbType.MSSQL) {
                        cubaDsResource.setAttribute("validationQuery", "select 1");
                    }

                    String modifiedContextXml = XmlUtils.toXml(rootEl, project);

                    fileStore.writeFile(tomcatContextXml, modifiedContextXml);
                }
            } catch (XmlParseException e) {
                logger.warn("ParseException during parse context.xml", e);
            }
        } else {
            logger.warn("Tomcat's context.xml not found");
        }
    }

    /**
     * Rewrites the enhance setup of each module config block. If a block has only
     * enhanceTransient, that call is replaced by an enhance task declaration at the same spot. If
     * it has only enhance, the node that removeNextNode finds in that call is deleted. If it has
     * both, both deletions happen.
     */
    private String rewriteEnhanceTasks(String source) {
        StringBuilder sb = new StringBuilder(source);

        AstNode root = groovyParser.parse(source, "build.gradle", ScriptLanguage.GROOVY);
        List<AstNode> nodes = BuildScriptUtil.getModuleConfigNodes(root);

        // walk from the end so that earlier source positions stay valid
        Collections.reverse(nodes);

        for (AstNode node : nodes) {

            AstNode block = node.getParent();

            AstNode entTransientNode = BuildScriptUtil.findChildByName(block, "enhanceTransient");
            AstNode enhanceNode = BuildScriptUtil.findChildByName(block, "enhance");

            if (entTransientNode == null && enhanceNode == null)
                continue;

            if (entTransientNode == null) {
                removeNextNode(enhanceNode, sb);
                continue;
            }

            if (enhanceNode == null) {
                // The start is read before removal so the task declaration lands where
                // enhanceTransient used to begin.
                SourceRange range = AstParser.rangeOf(entTransientNode, source);
                removeNode(entTransientNode, sb);
                insertEnhanceTask(range, sb);
                continue;
            }

            SourceRange entTransientRange = AstParser.rangeOf(entTransientNode, source);
            SourceRange enhanceRange = AstParser.rangeOf(enhanceNode, source);

            // Deleting the later of the two first leaves the earlier one's text at the position
            // the parse recorded.
            if (entTransientRange.getStart() > enhanceRange.getStart()) {
                removeNode(entTransientNode, sb);
                removeNextNode(enhanceNode, sb);
            } else {
                removeNextNode(enhanceNode, sb);
                removeNode(entTransientNode, sb);
            }
        }

        return sb.toString();
    }

    private void insertEnhanceTask(SourceRange sourceRange, StringBuilder sb) {
        // The inserted text carries its own four-space indent and trailing newline.
        String enhanceTask = "    task enhance(type: CubaEnhancing)\n";
        sb.insert(sourceRange.getStart(), enhanceTask);
    }

    private void removeNode(AstNode node, StringBuilder sb) {
        // The range is computed against the current buffer, not the original source string.
        SourceRange entTransientRange = AstParser.rangeOf(node, sb);
        sb.delete(entTransientRange.getStart(), entTransientRange.getEnd());
    }

    private void removeNextNode(AstNode node, StringBuilder sb) {
        // Looks up a node of one fixed type through find on the given node; when find returns
        // AstNode.NONE nothing is deleted.
        AstNode next = node.find(AstNodeType.of(50));

        if (next != AstNode.NONE) {
            SourceRange nextRange = AstParser.rangeOf(next, sb);
            sb.delete(nextRange.getStart(), nextRange.getEnd());
        }
    }

    private String replaceTestDependencies(String source) {

        ///Part 1: replace
        Pattern testCompileCubaCore = Pattern.compile("(\\btestCompile\\s*?\\(\\s*?\"com\\.haulmont\\.cuba:cuba-(?:core|client))(:\\$[\\w]+?):tests(\"\\s*?\\))");
        // Example: testCompile("<group>:cuba-core:$v:tests") becomes
        // testCompile("<group>:cuba-core-tests:$v"). Group 2 keeps the version variable and group
        // 3 the closing quote and parenthesis. Only double-quoted coordinates match this pattern.
        source = testCompileCubaCore.matcher(source).replaceAll("$1-tests$2$3");

        ///Part 2: remove
        Pattern jmockitDep = Pattern.compile("\\btestCompile\\s*?\\(\\s*?['\"]org\\.jmockit:jmockit:\\d+?\\.\\d+?['\"]\\s*?\\)");
        // Drops a whole testCompile call for jmockit with a plain major.minor version, in either
        // quote style; the whitespace and line break around it stay.
        source = jmockitDep.matcher(source).replaceAll("");

        return source;
    }

    private String pinJunitVersion(String source) {
        Pattern junitDep = Pattern.compile("(['\"])junit:junit:[\\s\\S]+?(['\"])");
        // Both quotes are kept from the match, so 'junit:junit:4.11' becomes 'junit:junit:4.12';
        // the lazy [\s\S]+? stops at the first following quote of either kind.
        return junitDep.matcher(source).replaceAll("$1junit:junit:4.12$2");
    }

    private String pinGradleVersion(String source) {
        Pattern gradleVersion = Pattern.compile("(\\bgradleVersion\\s+?=\\s+?['\"])(\\d\\.\\d+?)(['\"])");
        // In the replacement, $12 is read as group 1 followed by the digit 2, because group 12
        // does not exist. So gradleVersion = '2.3' becomes gradleVersion = '2.6'. The pattern
        // needs whitespace on both sides of = and a one-digit major version.
        return gradleVersion.matcher(source).replaceAll("$12.6$3");
    }

    private String pinServletApiVersion(String source) {
        Pattern servletApi = Pattern.compile("(['\"])org\\.apache\\.tomcat:(?:tomcat-servlet-api|servlet-api):\\S+?(['\"])");
        // Either artifact name ends up as tomcat-servlet-api, e.g.
        // "org.apache.tomcat:servlet-api:7.0.x" becomes
        // "org.apache.tomcat:tomcat-servlet-api:8.0.26".
        return servletApi.matcher(source).replaceAll("$1org.apache.tomcat:tomcat-servlet-api:8.0.26$2");
    }

    private String pinPostgresVersion(String source) {
        Pattern postgresVersion = Pattern.compile("(['\"])(?:org\\.)??postgresql:postgresql:\\S+?(['\"])");
        // The group prefix is optional in the match, so both 'postgresql:postgresql:…' and
        // 'org.postgresql:postgresql:…' become org.postgresql:postgresql:9.4-1201-jdbc41.
        return postgresVersion.matcher(source).replaceAll("$1org.postgresql:postgresql:9.4-1201-jdbc41$2");
    }

    /**
     * Matches a node of one fixed type whose text names one of the four databases listed; null
     * never matches.
     */
    static class DatabaseNodePredicate implements AstPredicate {
        public boolean isDatabaseNode(@Nullable AstNode input) {
            return input != null &&
                    input.getType() == 87 &&
                    ("hsql".equals(input.getText()) ||
                            "postgres".equals(input.getText()) ||
                            "mssql".equals(input.getText()) ||
                            "oracle".equals(input.getText()));
        }

        @Override
        public boolean apply(@Nullable Object input) {
            // Adapts the untyped predicate interface by casting its input to AstNode.
            return isDatabaseNode((AstNode) input);
        }
    }

    /**
     * Moves the database dependency statement below the config block. It copies the text of the
     * first database node's parent statement and inserts it, after a blank line, at the block's
     * end. It then deletes the original from its start up to the next sibling's start, which also
     * removes the whitespace in between. With no database node, or a statement that already starts
     * after the block ends, the source comes back unchanged.
     */
    protected String relocateDependencyBlock(String buildGradleSource) {
        AstNode rootNode = groovyParser.parse(buildGradleSource, "build.gradle", ScriptLanguage.GROOVY);

        AstNode dbMethodNode = rootNode.find(new DatabaseNodePredicate());

        if (dbMethodNode == AstNode.NONE)
            return buildGradleSource;

        AstNode dbDependency = dbMethodNode.getParent();

        SourceRange dbSourceRange = dbDependency.getRange(buildGradleSource);

        AstNode appConfigNode = BuildScriptUtil.findCubaConfigNode(rootNode);

        SourceRange cubaConfigRange = appConfigNode.getRange(buildGradleSource);

        if (cubaConfigRange.getEnd() < dbSourceRange.getStart())
            return buildGradleSource;

        int insertPos = cubaConfigRange.getEnd();

        AstNode dbDepNext = dbDependency.getNextSibling();
        SourceRange depNextRange = dbDepNext.getRange(buildGradleSource);

        StringBuilder sb = new StringBuilder(buildGradleSource);

        String depSource = sb.substring(dbSourceRange.getStart(), dbSourceRange.getEnd());

        // The copy is inserted before the original is deleted; the deletion starts no later than
        // the insertion point, since the block does not end before the statement starts.
        sb.insert(insertPos, "\n\n" + depSource);
        sb.delete(dbSourceRange.getStart(), depNextRange.getStart());

        return sb.toString();
    }

    @SneakyThrows
    private void migrateXmlFiles() {
        for (Module module : project.getModules()) {
            Path srcPath = module.getSrcPath();

            Files.walkFileTree(srcPath, new XmlFileVisitor());
        }
    }

    class XmlFileVisitor extends SimpleFileVisitor<Path> {

        /**
         * A regex: matcher must match the whole path string, so this accepts any path ending in
         * .xml, case-sensitively.
         */
        private PathMatcher pathMatcher =
                FileSystems.getDefault().getPathMatcher("regex:.*\\.xml");

        public XmlFileVisitor() {
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            if (pathMatcher.matches(file)) {
                replaceIframeTags(file);
            }

            // Continues after every file, matched or not, so the whole source tree is walked.
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Only files that reference the window.xsd screen namespace, with or without a version
     * segment, are changed. Each <iframe opening tag keeps its attributes and becomes <frame, e.g.
     * <iframe id="f"/> becomes <frame id="f"/>. Each </iframe> becomes </frame>. A file is written
     * only when its text actually changed.
     */
    private void replaceIframeTags(Path file) {
        Pattern namespacePattern = Pattern.compile("http://schemas\\.haulmont\\.com/cuba(?:/(\\d+\\.\\d+))?/window\\.xsd");
        String content = FileOperations.readFile(file);

        Matcher namespaceMatcher = namespacePattern.matcher(content);
        if (namespaceMatcher.find()) {
            String newContent = content.replaceAll("<iframe([\\s\\S]*?/?>)", "<frame$1").replaceAll("</iframe>", "</frame>");
            if (!Objects.equals(content, newContent)) {
                fileStore.writeFile(file, newContent);
            }
        }
    }

    private void updateEntityDiscriminators() {
        List<Entity> entities = (List<Entity>) project.getEntities();

        for (Entity root : entities) {
            Entity superEntity = EntityAttributeUtils.getRootEntity(root);
            InheritanceType inheritanceType = EntityAttributeUtils.getInheritanceType(root);
            // Selects persistent entities that are their own inheritance root, use JOINED or
            // SINGLE_TABLE inheritance, and lack either a discriminator column name or a
            // discriminator type.
            if (root.isPersistentEntity() && superEntity == root &&
                    (StringUtils.isBlank(root.getDiscriminatorColumnName()) ||
                            root.getDiscriminatorType() == null) &&
                    (inheritanceType == InheritanceType.JOINED ||
                            inheritanceType == InheritanceType.SINGLE_TABLE)) {

                List<Entity> children = EntityAttributeUtils.getSubEntities(project, root);

                // A root without subclasses keeps its settings; with subclasses it gets
                // discriminator 10, INTEGER type and column DTYPE.
                if (!children.isEmpty()) {
                    root.setDiscriminator("10");
                    root.setDiscriminatorType(DiscriminatorType.INTEGER);
                    root.setDiscriminatorColumnName("DTYPE");

                    updateEntitySource(root);
                }

                for (int i = 0; i < children.size(); i++) {
                    Entity child = children.get(i);
                    // Children are numbered from 20 in steps of 10 by list position: index 0 gets
                    // 20, index 1 gets 30.
                    child.setDiscriminator(String.valueOf((i + 2) * 10));

                    updateEntitySource(child);
                }
            }
        }
    }

    /**
     * Regenerates the entity's source through entityEditor from a buffer seeded with the current
     * source. It then stores the result on the entity and publishes a change event on the event
     * bus.
     */
    private void updateEntitySource(Entity entity) {
        EntityChangeEvent event = new EntityChangeEvent(entity, this);

        StringBuilder entitySrc = new StringBuilder(entity.getSource());

        entityEditor.updateSource(entitySrc, entity);

        entity.setSource(entitySrc.toString());

        event.publish(eventBus);
    }

    /**
     * Type of the field value in configuration.
     */
    enum ConfigValueType {
        SINGLE_QUOTED_STRING("'"),
        DOUBLE_QUOTED_SRING("\""),
        TRIPLE_SINGLE_QUOTED_STRING("'''"),
        NUMBER("");

        /**
         * Delimiter text for values of this kind; empty for NUMBER.
         */
        private String quotes;

        ConfigValueType(String quotes) {
            this.quotes = quotes;
        }

        public String getQuotes() {
            return quotes;
        }
    }
}
