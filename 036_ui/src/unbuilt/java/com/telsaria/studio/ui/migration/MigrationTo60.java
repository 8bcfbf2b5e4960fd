/*
 * Runs the 6.0 project migration. The build.gradle text is read once, passed through a chain of
 * regex and parse-tree rewrites, and written back in one call. Then Tomcat's context.xml, legacy
 * build references, entity discriminators and XML files under module sources are updated in that
 * order, each step writing its own files. An exception stops the remaining steps, is shown through
 * the notifier with a shortened root-cause trace, and makes migrate return false. Files already
 * written stay changed. Parse-tree edits keep offsets valid by parsing again or by editing later
 * positions before earlier ones.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.persistence.MapperFactory;
import com.telsaria.studio.backend.entity.persistence.MetadataService;
import com.telsaria.studio.backend.entity.persistence.OrmService;
import com.telsaria.studio.backend.gradle.GradleBlockFinder;
import com.telsaria.studio.backend.parser.AppPropertiesStore;
import com.telsaria.studio.backend.parser.GradleKey;
import com.telsaria.studio.backend.parser.GradleNode;
import com.telsaria.studio.backend.parser.GradleNodeFilter;
import com.telsaria.studio.backend.parser.NodeRanges;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.exception.ParseException;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.DbmsType;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MigrationTo60 implements Migration {

    @SuppressWarnings({"SpellCheckingInspection", "FieldCanBeLocal"})
    private Logger log = LoggerFactory.getLogger(getClass());

    private final Messages bundle;
    private final Notifier notifier;
    private final MetadataService metadataService;
    private final MapperFactory persistenceService;
    private final OrmService ormService;
    private final Project project;
    private final EntityService sourceWriter;
    private final EventEngine eventEngine;
    private final AppPropertiesStore gradleParser;
    private final FileProc fileProc;
    private final SpringVersionMigrator springVersionMigrator;

    public MigrationTo60(Messages bundle, Notifier notifier, MetadataService metadataService,
                         MapperFactory persistenceService, OrmService ormService,
                         Project project, EntityService sourceWriter, EventEngine eventEngine,
                         AppPropertiesStore gradleParser, FileProc fileProc,
                         SpringVersionMigrator springVersionMigrator) {
        this.bundle = bundle;
        this.notifier = notifier;
        this.metadataService = metadataService;
        this.persistenceService = persistenceService;
        this.ormService = ormService;
        this.project = project;
        this.sourceWriter = sourceWriter;
        this.eventEngine = eventEngine;
        this.gradleParser = gradleParser;
        this.fileProc = fileProc;
        this.springVersionMigrator = springVersionMigrator;
    }

    @Override
    public String getVersion() {
        return "6.0";
    }

    @Override
    public String getDescription() {
        return bundle.getMessage("migration_6_0.description");
    }

    /**
     * No options are offered, and migrate never reads selectedOptions, so every step always runs.
     */
    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> selectedOptions) {
        try {
            // Each rewrite takes and returns the whole script as a string, so each sees the result
            // of the ones before it.
            Path buildGradle = project.getPaths().getBuildGradle();
            String modificatedScript = FileContents.read(buildGradle);
            modificatedScript = moveEnhanceTasks(modificatedScript);
            modificatedScript = fixTestDependencies(modificatedScript);

            modificatedScript = fixPostgresDriver(modificatedScript);

            modificatedScript = fixTomcatServletApi(modificatedScript);

            // gradle version should be 2.6
            modificatedScript = fixGradleVersion(modificatedScript);

            modificatedScript = fixJunitVersion(modificatedScript);

            // move tomcatDir and other properties to cuba {} block
            GradleCubaBlockBuilder blockBuilder = new GradleCubaBlockBuilder(gradleParser);
            StringBuilder sb = new StringBuilder(modificatedScript);
            // Must run before renameProperties. Renamed first, tomcatDir and the other old names
            // would no longer be found by the builder's readProperty.
            modificatedScript = blockBuilder.buildCubaBlock(sb);
            // rename references to the moved properties
            modificatedScript = blockBuilder.renameProperties(modificatedScript);

            modificatedScript = moveCubaBlock(modificatedScript);

            // This single write happens before the remaining steps, so a failure in them leaves
            // build.gradle already migrated.
            fileProc.writeString(buildGradle, modificatedScript);

            // updateTomcatContext catches its own ParseException, so a context.xml that fails to
            // parse only logs a warning and the later steps still run.
            updateTomcatContext();
            updateLegacyBuildRefs();
            setDiscriminators();
            updateXsdFrames();


        } catch (Exception e) {
            notifier.showError("Error migrating to " + version);
            notifier.showDetails(DefaultMessages.formatStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }

        return true;
    }

    private void updateLegacyBuildRefs() {
        springVersionMigrator.migrate("4.2", "4.0");
    }

    /**
     * Only the first Resource named jdbc/CubaDS is edited. The DOM getAttribute returns an empty
     * string for a missing attribute, so absent attributes fail the isNotBlank checks and are left
     * alone. Nothing is written when no such Resource exists.
     */
    private void updateTomcatContext() {
        Path contextXml = project.getPaths().getTomcatContextXml();
        if (contextXml == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        try {
            Document document = XmlDocuments.parse(contextXml);
            Element rootEl = document.getDocumentElement();
            Element resourceEl = null;

            List<Element> resourceEls = DomUtil.getChildren(rootEl, "Resource");
            for (Element el : resourceEls) {
                if ("jdbc/CubaDS".equals(el.getAttribute("name"))) {
                    resourceEl = el;
                    break;
                }
            }

            if (resourceEl != null) {
                String maxActive = resourceEl.getAttribute("maxActive");
                if (StringUtils.isNotBlank(maxActive)) {
                    resourceEl.removeAttribute("maxActive");
                    resourceEl.setAttribute("maxTotal", maxActive);
                }

                String maxWait = resourceEl.getAttribute("maxWait");
                if (StringUtils.isNotBlank(maxWait)) {
                    resourceEl.removeAttribute("maxWait");
                    resourceEl.setAttribute("maxWaitMillis", maxWait);
                }

                DbmsType dbType = project.getMainDbProperties().getType();

                // validationQuery is set for POSTGRES and MSSQL only, replacing any value already
                // there.
                if (dbType == DbmsType.POSTGRES || dbType == DbmsType.MSSQL) {
                    resourceEl.setAttribute("validationQuery", "select 1");
                }

                String result = XmlDocuments.toXml(rootEl, project);
                fileProc.writeString(contextXml, result);
            }
        } catch (ParseException e) {
            log.warn("ParseException during parse context.xml", e);
        }
    }

    /**
     * Example: a subprojects block holding only task enhanceTransient gets that task replaced by
     * task enhance(type: CubaEnhancing). With only enhance present, the type-50 node inside it is
     * deleted. With both present, both deletions happen.
     */
    private String moveEnhanceTasks(String modificatedScript) {
        StringBuilder sb = new StringBuilder(modificatedScript);

        GradleNode root = gradleParser.parse(modificatedScript, "build.gradle", ControllerLanguage.GROOVY);
        List<GradleNode> subprojectsBlocks = GradleBlockFinder.findSubprojectsBlocks(root);
        // Ranges are taken from the unedited script. Handling blocks from last to first means
        // edits to one block do not shift the offsets of blocks still to come, as long as the
        // finder lists them in document order.
        Collections.reverse(subprojectsBlocks);

        for (GradleNode gradleNode : subprojectsBlocks) {
            GradleNode subprojects = gradleNode.getParent();

            GradleNode enhTransNode = GradleBlockFinder.findTask(subprojects, "enhanceTransient");
            GradleNode enhNode = GradleBlockFinder.findTask(subprojects, "enhance");

            if (enhTransNode == null && enhNode == null) {
                continue;
            }

            if (enhTransNode == null) {
                // subprojects { task enhance...} - just remove
                removeTaskIfPresent(enhNode, sb);
            } else {
                if (enhNode == null) {
                    // subprojects { task enhanceTransient ...} -> subprojects { task enhance ...}
                    TextRange range = NodeRanges.getFullRange(enhTransNode, modificatedScript);
                    removeTask(enhTransNode, sb);
                    insertEnhanceTask(range, sb);
                } else {
                    // remove in the order of position, the later one first
                    TextRange enhTransRange = NodeRanges.getFullRange(enhTransNode, modificatedScript);
                    TextRange enhRange = NodeRanges.getFullRange(enhNode, modificatedScript);
                    if (enhTransRange.getStart() > enhRange.getStart()) {
                        removeTask(enhTransNode, sb);
                        removeTaskIfPresent(enhNode, sb);
                    } else {
                        removeTaskIfPresent(enhNode, sb);
                        removeTask(enhTransNode, sb);
                    }
                }
            }
        }

        return sb.toString();
    }

    private void insertEnhanceTask(TextRange range, StringBuilder sb) {
        sb.insert(range.getStart(), "    task enhance(type: CubaEnhancing)\n");
    }

    private void removeTask(GradleNode task, StringBuilder sb) {
        TextRange range = NodeRanges.getFullRange(task, sb);
        sb.delete(range.getStart(), range.getEnd());
    }

    /**
     * Deletes only the type-50 node that find returns inside the task, not the whole task. When
     * find gives GradleNode.EMPTY, nothing changes.
     */
    private void removeTaskIfPresent(GradleNode task, StringBuilder sb) {
        GradleNode typeStatement = task.find(GradleKey.ofType(50));
        if (typeStatement != GradleNode.EMPTY) {
            TextRange range = NodeRanges.getFullRange(typeStatement, sb);
            sb.delete(range.getStart(), range.getEnd());
        }
    }

    private String fixTestDependencies(String modificatedScript) {
        String result = modificatedScript;
        // Example: testCompile("com.telsaria.cuba:cuba-core:$cubaVersion:tests") becomes
        // testCompile("com.telsaria.cuba:cuba-core-tests:$cubaVersion"). Only double quotes and a
        // $-variable version are matched.
        result = Pattern.compile("(\\btestCompile\\s*?\\(\\s*?\"com\\.haulmont\\.cuba:" +
                "cuba-(?:core|client))(:\\$[\\w]+?):tests(\"\\s*?\\))")
                .matcher(result)
                .replaceAll("$1-tests$2$3");

        // Removes jmockit test dependencies with a two-part numeric version in either quote style.
        // For example, testCompile('org.jmockit:jmockit:1.15') becomes an empty string, while the
        // line break after it stays.
        result = Pattern.compile("\\btestCompile\\s*?\\(\\s*?['\"]org\\.jmockit:jmockit:\\d+?\\.\\d+?['\"]\\s*?\\)")
                .matcher(result)
                .replaceAll("");

        return result;
    }

    private String fixJunitVersion(String modificatedScript) {
        String regexp;
        String result = modificatedScript;

        // The lazy [\s\S]+? stops at the first quote after the prefix, so 'junit:junit:4.11'
        // becomes 'junit:junit:4.12'. Each captured quote is written back as it was.
        regexp = "(['\"])junit:junit:[\\s\\S]+?(['\"])";
        result = Pattern.compile(regexp).matcher(result)
                .replaceAll("$1junit:junit:4.12$2");

        return result;
    }

    private String fixGradleVersion(String modificatedScript) {
        String regexp;
        String result = modificatedScript;

        regexp = "(\\bgradleVersion\\s+?=\\s+?['\"])(\\d\\.\\d+?)(['\"])";
        // $12.6$3 reads as group 1 followed by 2.6, because group 12 does not exist, so
        // gradleVersion = '2.3' becomes gradleVersion = '2.6'. The pattern needs at least one
        // space on both sides of = and a single-digit major version.
        result = Pattern.compile(regexp).matcher(result)
                .replaceAll("$12.6$3");

        return result;
    }

    private String fixTomcatServletApi(String modificatedScript) {
        String regexp;
        String result = modificatedScript;

        regexp = "(['\"])org\\.apache\\.tomcat:(?:tomcat-servlet-api|servlet-api):\\S+?(['\"])";
        // Both artifact names map to one coordinate. For example,
        // "org.apache.tomcat:servlet-api:6.0.20" becomes
        // "org.apache.tomcat:tomcat-servlet-api:8.0.26".
        result = Pattern.compile(regexp).matcher(result)
                .replaceAll("$1org.apache.tomcat:tomcat-servlet-api:8.0.26$2");

        return result;
    }

    private String fixPostgresDriver(String modificatedScript) {
        String regexp;
        String result = modificatedScript;

        regexp = "(['\"])(?:org\\.)??postgresql:postgresql:\\S+?(['\"])";
        // The org. prefix is optional, so postgresql:postgresql:9.1-901.jdbc4 and its
        // org.-prefixed form both end as org.postgresql:postgresql:9.4-1201-jdbc41.
        result = Pattern.compile(regexp).matcher(result)
                .replaceAll("$1org.postgresql:postgresql:9.4-1201-jdbc41$2");

        return result;
    }

    /**
     * Moves the cuba block behind the block located by {@link GradleBlockFinder#findSubprojectsBlock},
     * unless the cuba block already stands after it.
     *
     * @return modified build.gradle content
     */
    protected String moveCubaBlock(String modificatedScript) {

        GradleNode root = gradleParser.parse(modificatedScript, "build.gradle", ControllerLanguage.GROOVY);
        // Accepts a type-59 node whose type-50 parent has a type-48 child with the text -finished.
        // It descends only into nodes whose parent holds no type-28 node. The accepted node's
        // parent is then treated as the cuba block.
        GradleNode cubaFinishedElement = root.find(new GradleNodeFilter() {
            @Override
            public boolean accept(GradleNode node) {
                if (node.getType() == 59) {
                    GradleNode parent = node.getParent();
                    if (parent.getType() == 50) {
                        GradleNode element = parent.findChild(GradleKey.ofType(48));

                        if (element != GradleNode.EMPTY && "-finished".equals(element.getText())) {
                            return true;
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean descend(GradleNode node) {
                return node.getParent().findAll(
                        GradleKey.ofType(28)
                ).isEmpty();
            }
        });
        if (cubaFinishedElement == GradleNode.EMPTY) {
            return modificatedScript;
        }

        GradleNode cubaBlock = cubaFinishedElement.getParent();
        TextRange cubaBlockRange = cubaBlock.getRange(modificatedScript);

        TextRange afterFinishedBlockRange = GradleBlockFinder.findSubprojectsBlock(root).getRange(modificatedScript);

        if (afterFinishedBlockRange.getEnd() < cubaBlockRange.getStart()) {
            return modificatedScript;
        }

        int toInsert = afterFinishedBlockRange.getEnd();

        GradleNode afterCubaBlock = cubaBlock.getNextSibling();
        TextRange afterCubaBlockRange = afterCubaBlock.getRange(modificatedScript);

        StringBuilder sb = new StringBuilder(modificatedScript);
        String cubaBlockExtracted = sb.substring(cubaBlockRange.getStart(), cubaBlockRange.getEnd());

        // Deleting first would shift toInsert left by the removed length, so the copy is inserted
        // first. The delete then runs to the next sibling's start, taking the whitespace after the
        // old block with it.
        sb.insert(toInsert, "\n\n" + cubaBlockExtracted);
        sb.delete(cubaBlockRange.getStart(), afterCubaBlockRange.getStart());

        return sb.toString();
    }

    @SneakyThrows
    private void updateXsdFrames() {
        for (Module module : project.getModules()) {
            Path srcDir = module.getSrcPath();

            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String fileName = file.getFileName().toString();
                    if (fileName.endsWith(".xml")) {
                        replaceIframes(file);
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Only files that mention the window schema location, with or without a version segment, are
     * rewritten. For example, <iframe id="f"/> becomes <frame id="f"/> and </iframe> becomes
     * </frame>. The file is written only when the text actually changed.
     */
    private void replaceIframes(Path file) {
        Pattern rootElIframePattern = Pattern.compile("http://schemas\\.telsaria\\.com/cuba" +
                "(?:/(\\d+\\.\\d+))?/window\\.xsd");

        String content = FileContents.read(file);
        Matcher matcher = rootElIframePattern.matcher(content);
        if (matcher.find()) {
            String modifiedContent = content
                    .replaceAll("<iframe([\\s\\S]*?/?>)", "<frame$1")
                    .replaceAll("</iframe>", "</frame>");
            if (!Objects.equals(content, modifiedContent)) {
                fileProc.writeString(file, modifiedContent);
            }
        }
    }

    /**
     * Only root entities that are persistent, use JOINED or SINGLE_TABLE inheritance, and lack a
     * discriminator column name or type get values. Example: with three subtypes, the root gets 10
     * as an INTEGER in column DTYPE, and the subtypes get 20, 30 and 40 in the order getSubtypes
     * returns. With no subtypes, nothing changes.
     */
    private void setDiscriminators() {
        for (Entity entity : project.getEntities()) {
            Entity parentEntity = EntityHelper.getRootEntity(entity);
            InheritanceType inheritanceStrategy = EntityHelper.getInheritanceType(entity);

            if (entity.isPersistentEntity() && parentEntity == entity
                    && (StringUtils.isBlank(entity.getDiscriminatorColumnName())
                    || entity.getDiscriminatorType() == null)
                    && (inheritanceStrategy == InheritanceType.JOINED
                    || inheritanceStrategy == InheritanceType.SINGLE_TABLE)) {
                List<Entity> subtypes = EntityHelper.getSubtypes(project, entity);
                if (!subtypes.isEmpty()) {
                    entity.setDiscriminator("10");
                    entity.setDiscriminatorType(DiscriminatorType.INTEGER);
                    entity.setDiscriminatorColumnName("DTYPE");

                    applyDiscriminatorSource(entity);
                }

                for (int i = 0; i < subtypes.size(); i++) {
                    Entity subtype = subtypes.get(i);
                    subtype.setDiscriminator(String.valueOf((i + 2) * 10));
                    applyDiscriminatorSource(subtype);
                }
            }
        }
    }

    /**
     * The source is rewritten through the EntityService into a builder copy and stored back on the
     * entity. The change event, though created first, is posted only after that.
     */
    private void applyDiscriminatorSource(Entity entity) {
        EntityChangedEvent eventSender = new EntityChangedEvent(entity, this);

        StringBuilder updatedSourceCode = new StringBuilder(entity.getSource());
        sourceWriter.writeDiscriminator(updatedSourceCode, entity);
        entity.setSource(updatedSourceCode.toString());

        eventSender.post(eventEngine);
    }
}
