/*
 * Migrates a project to target version 6.0 by rewriting its build.gradle text, the Tomcat
 * context.xml, Spring versions, entity discriminator annotations and screen XML files. migrate
 * reads the build script once and passes the string through a fixed chain of steps, each taking
 * and returning the whole text, then writes it back once before the other files are touched. The
 * syntax-tree steps parse the current text with the injected AstGenerator, so each sees the
 * offsets left by the step before it. The nested ConfigurationMigrator moves properties out of the
 * allprojects block into a new closure and then renames their old usages. Any exception ends the
 * chain, is printed to the console and makes migrate return false, while files already written
 * stay changed.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Holds only injected collaborators and no per-run state, so each call to migrate works on the one
 * project given to the constructor.
 */
public class Migrator_6_0 implements Migrator {
    /**
     * Used only for warnings while handling context.xml; those problems are logged rather than
     * reported as a failed migration.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    private final Messages msg;
    private final Console console;
    private final Project project;
    private final EntitySourceParser entitySourceParser;
    private final EventEngine eventEngine;
    private final AstGenerator astGenerator;
    private final FileProc fileProc;
    private final SpringVersionMigrator springVersionMigrator;

    public Migrator_6_0(Messages msg,
                        Console console,
                        Project project,
                        EntitySourceParser entitySourceParser,
                        EventEngine eventEngine,
                        AstGenerator astGenerator,
                        FileProc fileProc,
                        SpringVersionMigrator springVersionMigrator) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.entitySourceParser = entitySourceParser;
        this.eventEngine = eventEngine;
        this.astGenerator = astGenerator;
        this.fileProc = fileProc;
        this.springVersionMigrator = springVersionMigrator;
    }

    @Override
    public String getTargetVersion() {
        return "6.0";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_0.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // No options are offered, and migrate never reads the options map it receives.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        // The order of the build.gradle steps matters: the regex rewrites come first, the
        // ext-property move follows, and the jdbc variable move runs last because it looks for the
        // configuration closure that the move inserts.
        try {
            Path buildGradlePath = project.files().getBuildGradle();
            String contents = StudioFiles.readString(buildGradlePath);
            contents = migrateEnhanceTask(contents);
            contents = migrateTestCompile(contents);
            contents = updateJdbc(contents);
            contents = updateServletApi(contents);
            contents = updateGradleWrapper(contents);
            contents = updateJunit(contents);
            ConfigurationMigrator configurationMigrator = new ConfigurationMigrator(astGenerator);
            // A fresh StringBuilder is passed because migrateExtProperties edits the builder in
            // place before returning its text.
            contents = configurationMigrator.migrateExtProperties(new StringBuilder(contents));
            // Runs after the closure is built, so the values were read under their old names; the
            // renaming then reaches the usages left elsewhere in the script.
            contents = configurationMigrator.replaceOldExtPropertiesUsages(contents);
            contents = moveJdbcVarAfterCubaConfigurationClosure(contents);
            // The build script is written only once, after every text step has succeeded; a
            // failure before this line leaves it untouched.
            fileProc.writeString(buildGradlePath, contents);

            // The remaining steps each read and write their own files, independently of the build
            // script text.
            updateTomcatContextXml();

            migrateSpringVersion();

            addDiscriminatorAnnotations();

            replaceIFrameName();

            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            // The root cause is printed instead of the wrapping exception, so the message names
            // the underlying failure.
            console.printlnHtml(StudioUtils
                    .truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateSpringVersion() {
        // Delegates the Spring version change with two fixed version strings.
        springVersionMigrator.migrateSpringVersion("4.2", "4.0");
    }

    // Replace maxActive => maxTotal, maxWait => maxWaitMillis
    private void updateTomcatContextXml() {
        Path path = project.files().getTomcatContextXml();
        // A null path means the project has no context.xml; the step is skipped with a warning
        // instead of failing the migration.
        if (path == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        try {
            Element rootEl = StudioXml.parse(path).getDocumentElement();
            Element resourceEl = null;
            // Only direct Resource children of the root are searched, and the first one named
            // jdbc/CubaDS wins.
            for (Element el : DomUtil.getChildren(rootEl, "Resource")) {
                if ("jdbc/CubaDS".equals(el.getAttribute("name"))) {
                    resourceEl = el;
                    break;
                }
            }
            if (resourceEl != null) {
                String maxActiveValue = resourceEl.getAttribute("maxActive");
                // DOM getAttribute returns an empty string for a missing attribute, so the blank
                // check skips absent ones. For example maxActive="20" becomes maxTotal="20" and
                // the old attribute is removed.
                if (StringUtils.isNotBlank(maxActiveValue)) {
                    resourceEl.removeAttribute("maxActive");
                    resourceEl.setAttribute("maxTotal", maxActiveValue);
                }
                String maxWaitValue = resourceEl.getAttribute("maxWait");
                if (StringUtils.isNotBlank(maxWaitValue)) {
                    resourceEl.removeAttribute("maxWait");
                    resourceEl.setAttribute("maxWaitMillis", maxWaitValue);
                }
                DbType dbPropsDbType = project.getMainDbProperties().getType();
                // Both MSSQL types get a validation query, replacing any value already set on the
                // element.
                if (dbPropsDbType == DbType.MSSQL || dbPropsDbType == DbType.MSSQL_2012) {
                    resourceEl.setAttribute("validationQuery", "select 1");
                }
                // The file is rewritten only when a matching Resource was found.
                fileProc.writeString(path, StudioXml.print(rootEl, project));
            }
        } catch (ParseException e) {
            // A parse failure is logged and swallowed, so migrate continues with the later steps.
            log.warn("ParseException during parse context.xml", e);
        }
    }

    /**
     * Each configure node stands for one module. The list is reversed so edits run from the end of
     * the script toward its start, which keeps the offsets of earlier modules valid. There are
     * four cases: neither task means skip; only enhance means its closure is stripped; only
     * enhanceTransient means it is replaced by a plain enhance declaration; both means
     * enhanceTransient is removed and enhance's closure is stripped.
     */
    private String migrateEnhanceTask(String contents) {
        StringBuilder sb = new StringBuilder(contents);
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        List<AstNode> modules = ProjectParseHelper.getConfigureIdentifierNodes(rootNode);
        Collections.reverse(modules);
        for (AstNode module : modules) {
            AstNode moduleExprNode = module.getParent();
            AstNode enhanceTransientNode = ProjectParseHelper.getTaskNode(moduleExprNode, "enhanceTransient");
            AstNode enhanceNode = ProjectParseHelper.getTaskNode(moduleExprNode, "enhance");
            if (enhanceTransientNode == null && enhanceNode == null) {
                continue;
            } else if (enhanceTransientNode == null) {
                changeEnhanceTask(enhanceNode, sb);
            } else if (enhanceNode == null) {
                // The location is taken before removal, so the new declaration is inserted where
                // the removed task started.
                Location locEnhanceTransient = SourceParser.getLocationEx(enhanceTransientNode, contents);
                removeTask(enhanceTransientNode, sb);
                addEnhanceTask(locEnhanceTransient, sb);
            } else {
                Location enhanceTransientLoc = SourceParser.getLocationEx(enhanceTransientNode, contents);
                Location enhanceLoc = SourceParser.getLocationEx(enhanceNode, contents);
                // Whichever task lies later in the text is edited first, so deleting it cannot
                // shift the offsets of the other.
                if (enhanceTransientLoc.getStart() > enhanceLoc.getStart()) {
                    removeTask(enhanceTransientNode, sb);
                    changeEnhanceTask(enhanceNode, sb);
                } else {
                    changeEnhanceTask(enhanceNode, sb);
                    removeTask(enhanceTransientNode, sb);
                }
            }
        }
        return sb.toString();
    }

    private void addEnhanceTask(Location enhanceTransientLoc, StringBuilder sb) {
        // Inserts a four-space-indented declaration ending with a newline.
        sb.insert(enhanceTransientLoc.getStart(),
                "    task enhance(type: CubaEnhancing)\n");
    }

    private void removeTask(AstNode task, StringBuilder sb) {
        // The location is resolved against the current builder, not the original text, so earlier
        // deletions further down are accounted for.
        Location location = SourceParser.getLocationEx(task, sb);
        sb.delete(location.getStart(), location.getEnd());
    }

    private void changeEnhanceTask(AstNode enhanceNode, StringBuilder sb) {
        // Deletes the first descendant of node type 50 under the task, if one exists; otherwise
        // the task is left as it is.
        AstNode closableBlock = enhanceNode.find(AstNodePredicates.type(50));
        if (closableBlock != AstNode.NOT_FOUND) {
            Location location = SourceParser.getLocationEx(closableBlock, sb);
            sb.delete(location.getStart(), location.getEnd());
        }
    }

    private String migrateTestCompile(String contents) {
        // Example: testCompile("com.telsaria.cuba:cuba-core:$cubaVersion:tests") becomes
        // testCompile("com.telsaria.cuba:cuba-core-tests:$cubaVersion"). Only double quotes and
        // cuba-core or cuba-client match.
        Matcher matcher = Pattern.compile("(\\btestCompile\\s*?\\(\\s*?\"com\\.telsaria\\.cuba:cuba-(?:core|client))" +
                "(:\\$[\\w]+?):tests(\"\\s*?\\))").matcher(contents);
        contents = matcher.replaceAll("$1-tests$2$3");
        // Removes the whole jmockit testCompile call, for example
        // testCompile('org.jmockit:jmockit:1.15'), leaving the surrounding whitespace. The version
        // must have exactly two numeric parts, so a three-part version does not match.
        matcher = Pattern.compile("\\btestCompile\\s*?\\(\\s*?['\"]org\\.jmockit:jmockit:\\d+?\\.\\d+?['\"]\\s*?\\)").matcher(contents);
        return matcher.replaceAll("");
    }

    private String updateJunit(String contents) {
        // The lazy match runs from junit:junit: up to the next quote of either kind, and each
        // match keeps its own quotes. For example "junit:junit:4.11" becomes "junit:junit:4.12".
        Matcher matcher = Pattern.compile("(['\"])junit:junit:[\\s\\S]+?(['\"])").matcher(contents);
        return matcher.replaceAll("$1junit:junit:4.12$2");
    }

    private String updateGradleWrapper(String contents) {
        // At least one whitespace character is needed on each side of the equals sign, and the
        // major version must be a single digit. In the replacement, $12 is read as group 1
        // followed by the digit 2, because the pattern has no group 12; so gradleVersion = '2.4'
        // becomes gradleVersion = '2.6'.
        Matcher matcher = Pattern.compile("(\\bgradleVersion\\s+?=\\s+?['\"])(\\d\\.\\d+?)(['\"])").matcher(contents);
        return matcher.replaceAll("$12.6$3");
    }

    private String updateServletApi(String contents) {
        // Both the tomcat-servlet-api and servlet-api artifact names are rewritten to
        // tomcat-servlet-api with a fixed version, keeping the quotes.
        Matcher matcher = Pattern.compile("(['\"])org\\.apache\\.tomcat:(?:tomcat-servlet-api|servlet-api):\\S+?(['\"])").matcher(contents);
        return matcher.replaceAll("$1org.apache.tomcat:tomcat-servlet-api:8.0.26$2");
    }

    private String updateJdbc(String contents) {
        // The lazy optional group matches both postgresql:postgresql and
        // org.postgresql:postgresql, and each becomes the org-prefixed form.
        Matcher matcher = Pattern.compile("(['\"])(?:org\\.)??postgresql:postgresql:\\S+?(['\"])").matcher(contents);
        return matcher.replaceAll("$1org.postgresql:postgresql:9.4-1201-jdbc41$2");
    }

    /*
    * If jdbc dependency appears before configuration projects it's necessary to move jdbcXxx variable after the
    * configuration projects section.
    */
    protected String moveJdbcVarAfterCubaConfigurationClosure(String contents) {
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        // Finds the first node of type 87 whose text is one of the four database names; its parent
        // is taken as the variable definition.
        AstNode jdbcIdentifierNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null && node.getType() == 87 &&
                        ("hsql".equals(node.getText()) || "postgres".equals(node.getText())
                                || "mssql".equals(node.getText()) || "oracle".equals(node.getText()));
            }
        });

        // NOT_FOUND is a sentinel node rather than null, so it is compared by identity.
        if (jdbcIdentifierNode == AstNode.NOT_FOUND)
            return contents;

        AstNode jdbcVariableDefNode = jdbcIdentifierNode.getParent();
        Location jdbcVariableOldLocation = jdbcVariableDefNode.getLocationIn(contents);

        AstNode cubaConfigurationNode = ProjectParseHelper.getCubaConfigurationNode(rootNode);
        Location cubaClosureLocation = cubaConfigurationNode.getLocationIn(contents);
        // If the closure ends before the variable starts, the order is already right and the text
        // is returned unchanged.
        if (cubaClosureLocation.getEnd() < jdbcVariableOldLocation.getStart())
            return contents;
        int cubaClosureEnd = cubaClosureLocation.getEnd();
        AstNode nextSibling = jdbcVariableDefNode.getNextSibling();
        Location nextSiblingLocation = nextSibling.getLocationIn(contents);

        StringBuilder sb = new StringBuilder(contents);
        String jdbcVariableStr = sb.substring(jdbcVariableOldLocation.getStart(), jdbcVariableOldLocation.getEnd());
        // The copy is inserted at the later offset before the deletion, so the deletion range
        // still points at the original text. For example, a variable at 100 to 130 with the
        // closure ending at 400 is copied to 400 after two newlines, and then 100 up to the next
        // statement's start is removed.
        sb.insert(cubaClosureEnd, "\n\n" + jdbcVariableStr);
        sb.delete(jdbcVariableOldLocation.getStart(), nextSiblingLocation.getStart());

        return sb.toString();
    }

    private void replaceIFrameName() throws IOException {
        for (Module module : project.getModules()) {
            // Walks every file under each module's source root.
            Files.walkFileTree(module.getSrcPath(), new SimpleFileVisitor<Path>() {
                // The regex is matched against the whole path, so it selects any file whose path
                // ends in .xml, case-sensitively.
                private PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("regex:.*\\.xml");

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (pathMatcher.matches(file)) {
                        updateIFrame(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    private void updateIFrame(Path path) throws IOException {
        // Only files that reference the window schema URL, with or without a numeric version
        // segment, are changed.
        Pattern pattern = Pattern.compile("http://schemas\\.telsaria\\.com/cuba(?:/(\\d+\\.\\d+))?/window\\.xsd");
        String xml = StudioFiles.readString(path);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            // Renames each iframe start tag, including self-closing ones, to frame. The lazy match
            // ends at the first closing angle bracket, so attributes are kept.
            String resultXml = xml.replaceAll("<iframe([\\s\\S]*?/?>)", "<frame$1");
            resultXml = resultXml.replaceAll("</iframe>", "</frame>");
            // Files are written only when the text actually changed.
            if (!Objects.equals(xml, resultXml)) {
                fileProc.writeString(path, resultXml);
            }
        }
    }

    /**
     * Targets entities that are persistent, are their own hierarchy root, lack a discriminator
     * column name or type, and use JOINED or SINGLE_TABLE inheritance. The root gets discriminator
     * 10, INTEGER type and the DTYPE column, but only when it has children. The children are
     * numbered 20, 30, 40 and so on in list order; for three children, index 0 gets (0 + 2) * 10 =
     * 20 and index 2 gets 40.
     */
    private void addDiscriminatorAnnotations() {
        for (Entity entity : project.getEntities()) {
            Entity root = EntityDesignHelper.getHierarchyRoot(entity);
            Entity.InheritanceType entityInheritanceType = EntityDesignHelper.getInheritanceType(entity);

            if (entity.isPersistentEntity() && root == entity
                    && (StringUtils.isBlank(entity.getDiscriminatorColumnName()) || entity.getDiscriminatorType() == null)
                    && (entityInheritanceType == Entity.InheritanceType.JOINED || entityInheritanceType == Entity.InheritanceType.SINGLE_TABLE)) {
                List<Entity> children = EntityDesignHelper.getAllChildEntitiesByFqn(project, entity);

                if (!children.isEmpty()) {
                    entity.setDiscriminator("10");
                    entity.setDiscriminatorType(Entity.DiscriminatorType.INTEGER);
                    entity.setDiscriminatorColumnName("DTYPE");

                    saveEntity(entity);
                }

                for (int i = 0; i < children.size(); i++) {
                    Entity child = children.get(i);

                    // Each child's discriminator is set even if it already had one.
                    child.setDiscriminator(String.valueOf((i + 2) * 10));

                    saveEntity(child);
                }
            }
        }
    }

    private void saveEntity(Entity entity) {
        // The event is built before the source is rewritten and posted after it through
        // postIfChanged.
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);

        StringBuilder sb = new StringBuilder(entity.getSource());
        // Writes the entity's current annotation values into a copy of its source, which then
        // replaces the stored source.
        entitySourceParser.entityAnnotationsToSource(sb, entity);
        entity.setSource(sb.toString());

        entityChangeEvent.postIfChanged(eventEngine);
    }

    /**
     * Moves ext properties from the allprojects block into a nested top-level configuration
     * closure. migrateExtProperties must run before replaceOldExtPropertiesUsages, because the
     * renaming would otherwise hide the old names that the collection step searches for.
     */
    protected static class ConfigurationMigrator {

        private AstGenerator astGenerator;
        /**
         * Serves both as the line separator of the generated closure and as the marker that sorts
         * multi-line strings into triple quotes.
         */
        private static final String NR = "\n";

        public ConfigurationMigrator(AstGenerator astGenerator) {
            this.astGenerator = astGenerator;
        }

        public String migrateExtProperties(StringBuilder content) {
            // The closure is built before removal, because removal deletes the very properties it
            // reads.
            StringBuilder configurationClosure = buildConfigurationClosure(content);
            removeParamsFromAllprojectsClosure(content);

            // The content is parsed again after removal, since the deletions changed the offsets.
            AstNode rootNode = astGenerator.getRootNode(content.toString(), "build.gradle", SourceType.GROOVY);
            AstNode cubaPluginNode = ProjectParseHelper.getPluginApplyNodeFromRootProject(rootNode, "cuba");
            // The helper returns null when no plugin apply exists, in which case the closure is
            // appended at the end of the script.
            if (cubaPluginNode != null) {
                content.insert(cubaPluginNode.getLocationIn(content.toString()).getEnd(),
                        configurationClosure);
            } else {
                content.append(configurationClosure);
            }
            return content.toString();
        }

        public String replaceOldExtPropertiesUsages(String content) {
            // Whole-word renames; for example ${tomcatDir}/webapps becomes
            // ${cuba.tomcat.dir}/webapps.
            content = content.replaceAll("\\btomcatDir\\b", "cuba.tomcat.dir");
            content = replaceIsSnapshot(content);
            content = content.replaceAll("\\bartifactGroup\\b", "cuba.artifact.group");
            content = content.replaceAll("\\bartifactVersion\\b", "cuba.artifact.version");
            return content;
        }

        /**
         * The first whole-word match keeps its name and every later one becomes the qualified
         * form. After migrateExtProperties, the isSnapshot key written into the artifact block is
         * one such match, so that key stays unchanged only if it is the first occurrence in the
         * text.
         */
        private String replaceIsSnapshot(String content) {
            Matcher matcher = Pattern.compile("\\bisSnapshot\\b").matcher(content);
            int found = 0;
            // A StringBuffer is used because Matcher.appendReplacement and appendTail accept one.
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                if (found == 0) {
                    matcher.appendReplacement(sb, "isSnapshot");
                } else {
                    matcher.appendReplacement(sb, "cuba.artifact.isSnapshot");
                }
                found++;
            }
            matcher.appendTail(sb);
            return sb.toString();
        }

        private StringBuilder buildConfigurationClosure(StringBuilder content) {
            AstNode rootNode = astGenerator.getRootNode(content.toString(), "build.gradle", SourceType.GROOVY);
            StringBuilder configurationClosure = new StringBuilder();
            // The closure starts with two blank-line newlines so it stands apart from the
            // preceding statement.
            configurationClosure.append(NR).append(NR).append("cuba {").append(NR);

            ConfigValue artifactGroup = getExtPropertyValue(rootNode, "artifactGroup");
            ConfigValue artifactVersion = getExtPropertyValue(rootNode, "artifactVersion");
            ConfigValue isSnapshot = getExtPropertyValue(rootNode, "isSnapshot");
            // Each group (artifact, tomcat, ide, uploadRepository) is written only if at least one
            // of its properties exists. A group whose present values are all empty still gets its
            // header and brace, because addProperty skips empty values.
            if (artifactGroup != null || artifactVersion != null || isSnapshot != null) {
                configurationClosure.append(tab(1)).append("artifact {").append(NR);
                addProperty(configurationClosure, "group", artifactGroup);
                addProperty(configurationClosure, "version", artifactVersion);
                addProperty(configurationClosure, "isSnapshot", isSnapshot);
                configurationClosure.append(tab(1)).append("}").append(NR);
            }

            ConfigValue tomcatDir = getExtPropertyValue(rootNode, "tomcatDir");
            ConfigValue tomcatPort = getExtPropertyValue(rootNode, "tomcatPort");
            ConfigValue tomcatShutdownPort = getExtPropertyValue(rootNode, "tomcatShutdownPort");
            ConfigValue tomcatDebugPort = getExtPropertyValue(rootNode, "tomcatDebugPort");
            if (tomcatDir != null || tomcatPort != null || tomcatShutdownPort != null || tomcatDebugPort != null) {
                configurationClosure.append(tab(1)).append("tomcat {").append(NR);
                addProperty(configurationClosure, "dir", tomcatDir);
                addProperty(configurationClosure, "port", tomcatPort);
                addProperty(configurationClosure, "shutdownPort", tomcatShutdownPort);
                addProperty(configurationClosure, "debugPort", tomcatDebugPort);
                configurationClosure.append(tab(1)).append("}").append(NR);
            }

            ConfigValue vcs = getExtPropertyValue(rootNode, "vcs");
            ConfigValue copyright = getExtPropertyValue(rootNode, "copyright");
            ConfigValue classComment = getExtPropertyValue(rootNode, "classComment");
            if (vcs != null || copyright != null || classComment != null) {
                configurationClosure.append(tab(1)).append("ide {").append(NR);
                addProperty(configurationClosure, "vcs", vcs);
                addProperty(configurationClosure, "copyright", copyright);
                addProperty(configurationClosure, "classComment", classComment);
                configurationClosure.append(tab(1)).append("}").append(NR);
            }

            ConfigValue uploadUrl = getExtPropertyValue(rootNode, "uploadUrl");
            ConfigValue uploadUser = getExtPropertyValue(rootNode, "uploadUser");
            ConfigValue uploadPassword = getExtPropertyValue(rootNode, "uploadPassword");
            if (uploadUrl != null || uploadUser != null || uploadPassword != null) {
                configurationClosure.append(tab(1)).append("uploadRepository {").append(NR);
                addProperty(configurationClosure, "url", uploadUrl);
                addProperty(configurationClosure, "user", uploadUser);
                addProperty(configurationClosure, "password", uploadPassword);
                configurationClosure.append(tab(1)).append("}").append(NR);
            }

            configurationClosure.append("}");
            return configurationClosure;
        }

        private void removeParamsFromAllprojectsClosure(StringBuilder content) {
            // These are the same thirteen names that buildConfigurationClosure reads.
            List<String> propertyNames = Arrays.asList(
                    "artifactGroup", "artifactVersion", "isSnapshot",
                    "tomcatDir", "tomcatPort", "tomcatDebugPort", "tomcatShutdownPort",
                    "vcs", "classComment", "copyright",
                    "uploadUrl", "uploadUser", "uploadPassword"
            );
            for (String propertyName : propertyNames) {
                // Each removal parses the text again, since the previous deletion shifted every
                // later offset.
                removeExtProperty(content, propertyName);
            }
            //remove empty allProjects closure
            AstNode rootNode = astGenerator.getRootNode(content.toString(), "build.gradle", SourceType.GROOVY);
            // Uses the first identifier named allprojects in the whole script.
            AstNode allProjectsNode = rootNode.find(AstNodePredicates.groovyIdentifierName("allprojects"));
            // The allprojects block is deleted only when nothing of type 28 is left under its
            // parent. The deletion runs from the identifier to the start of the statement after
            // it, or to the end of its own statement when it is the last one.
            if (allProjectsNode != AstNode.NOT_FOUND
                    && !allProjectsNode.getParent().exist(AstNodePredicates.type(28))) {
                int start = allProjectsNode.getLocationIn(content.toString()).getStart();
                AstNode statementNode = allProjectsNode.getNthParent(2);
                AstNode nextSibling = statementNode.getNextSibling();
                int end = nextSibling != AstNode.NOT_FOUND
                        ? nextSibling.getLocationIn(content.toString()).getStart()
                        : statementNode.getLocationIn(content.toString()).getEnd();
                content.delete(start, end);
            }
        }

        @Nullable
        private ConfigValue getExtPropertyValue(AstNode rootNode, String propertyName) {
            AstNode propertyNode = ProjectParseHelper.searchPropertyInAllProjectsBlock(rootNode, propertyName);
            if (propertyNode == null)
                return null;

            switch (propertyNode.getType()) {
                case 48:
                    String value = stringConstructorToString(propertyNode);
                    ConfigValueType type = ConfigValueType.DOUBLE_QUOTED_SRING;
                    return new ConfigValue(value, type);
                case 88:
                    value = propertyNode.getText();
                    type = value.contains(NR) ? ConfigValueType.TRIPLE_SINGLE_QUOTED_STRING
                            : ConfigValueType.SINGLE_QUOTED_STRING;
                    return new ConfigValue(value, type);
                default:
                    value = propertyNode.getText();
                    type = ConfigValueType.NUMBER;
                    return new ConfigValue(value, type);
            }
        }

        private StringBuilder removeExtProperty(StringBuilder sb, String propertyName) {
            // The helper searches a fresh parse of the current builder, so this can run after
            // earlier removals.
            AstNode rootNode = astGenerator.getRootNode(sb.toString(), "build.gradle", SourceType.GROOVY);
            AstNode propertyNode = ProjectParseHelper.searchPropertyInAllProjectsBlock(rootNode, propertyName);
            if (propertyNode == null)
                return sb;
            //property can be inline (=) or not
            AstNode nodeToRemove = propertyNode.getNthParent(2);
            Location location = nodeToRemove.getLocationIn(sb);
            AstNode nextSibling = nodeToRemove.getNextSibling();
            // Deleting up to the next sibling's start also removes the whitespace and newline
            // after the statement; the last statement is cut only to its own end.
            int endPosition = nextSibling != AstNode.NOT_FOUND
                    ? nextSibling.getLocationIn(sb).getStart() : location.getEnd();
            sb.delete(location.getStart(), endPosition);
            return sb;
        }

        private StringBuilder addProperty(StringBuilder configurationClosure,
                                          String name, @Nullable ConfigValue configValue) {
            // Null or empty values produce no line. Otherwise a line is indented two levels and
            // written as name = quote value quote; for example a NUMBER port gives port = 8080,
            // with no quotes.
            if (configValue != null && !Strings.isNullOrEmpty(configValue.getValue())) {
                configurationClosure.append(tab(2)).append(name).append(" = ")
                        .append(configValue.getType().getQuotes())
                        .append(configValue.getValue()).append(configValue.getType().getQuotes()).append(NR);
                switch (configValue.getType()) {
                    default:
                        break;
                }
            }
            return configurationClosure;
        }

        /**
         * Returns four spaces per level, so tab(2) is eight spaces; zero or a negative count gives
         * an empty string.
         */
        private String tab(int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                sb.append("    ");
            }
            return sb.toString();
        }

        private String stringConstructorToString(AstNode stringConstructorNode) {
            StringBuilder sb = new StringBuilder();
            // Child texts are concatenated, with $project. put before each type 87 child, so a
            // child x of that type becomes $project.x inside the double-quoted value.
            for (AstNode childNode : stringConstructorNode.getChildren()) {
                if (childNode.getType() == 87) {
                    sb.append("$project.");
                }
                sb.append(childNode.getText());
            }
            return sb.toString();
        }

        /**
         * Pairs the raw text of a property value with the quoting style used when it is written
         * into the new closure.
         */
        private class ConfigValue {
            private String value;
            private ConfigValueType type;

            public ConfigValue(String value, ConfigValueType type) {
                this.value = value;
                this.type = type;
            }

            public String getValue() {
                return value;
            }

            public ConfigValueType getType() {
                return type;
            }
        }
    }

    enum ConfigValueType {
        /**
         * Each constant carries the quote text written on both sides of a value; NUMBER has none,
         * so its value is written bare.
         */
        SINGLE_QUOTED_STRING("'"), DOUBLE_QUOTED_SRING("\""), TRIPLE_SINGLE_QUOTED_STRING("'''"), NUMBER("");

        private String quotes;

        ConfigValueType(String quotes) {
            this.quotes = quotes;
        }

        public String getQuotes() {
            return quotes;
        }
    }
}
