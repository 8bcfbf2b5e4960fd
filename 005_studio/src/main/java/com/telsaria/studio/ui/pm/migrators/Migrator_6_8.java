/*
 * Upgrades a project to 6.8. build.gradle gets gradleVersion 4.3.1 and, for Groovy-enabled
 * projects, two classesDir lines inside the configureWithGroovyPlugin closure, after which the
 * Gradle wrapper is regenerated. Then each Spring XML listed under cuba.springContextConfig in the
 * web app properties has its cuba_App and cuba_Connection beans set to scope vaadin. migrate runs
 * the build step before the Spring step, and an exception in either stops the rest and returns
 * false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migrator_6_8 implements Migrator {
    private Logger log = LoggerFactory.getLogger(Migrator_6_8.class);

    private final Messages msg;
    private final ConsolePanel console;

    private final Project project;
    private final FileProc fileProc;

    private ProjectControl projectControl;

    private final WebAppPropertiesLoader webAppPropertiesLoader;
    protected final AstGenerator astGenerator;

    public Migrator_6_8(Messages msg, ConsolePanel console, Project project, FileProc fileProc, ProjectControl projectControl, WebAppPropertiesLoader webAppPropertiesLoader, AstGenerator astGenerator) {
        this.msg = msg;
        this.console = console;

        this.project = project;
        this.fileProc = fileProc;

        this.projectControl = projectControl;

        this.webAppPropertiesLoader = webAppPropertiesLoader;

        this.astGenerator = astGenerator;
    }

    @Override
    public String getTargetVersion() {
        return "6.8";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_8.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            updateBuildGradle();
            updateWebSpringXml();
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * Returns without change when the property lists no files or the project has no web module.
     * Missing files are skipped, and so are files that fail to parse, the latter after a logged
     * warning.
     */
    private void updateWebSpringXml() {
        List<String> springContextConfigs = webAppPropertiesLoader.getProperties("cuba.springContextConfig");
        if (springContextConfigs.isEmpty())
            return;

        Module.Web webModule = project.getModule(Module.Web.class);
        if (webModule == null) {
            return;
        }

        for (String springContextConfig : springContextConfigs) {
            Path springPath = webModule.getReferencePath(springContextConfig);

            if (!Files.exists(springPath)) {
                continue;
            }

            Document springDoc = null;
            try {
                springDoc = StudioXml.parse(springPath);
            } catch (Exception e) {
                log.warn("Exception during parse web spring.xml file: " + springPath.toAbsolutePath().toString(), e);
            }

            if (springDoc == null) {
                continue;
            }

            boolean isChanged = false;

            Element rootElem = springDoc.getDocumentElement();

            // Only top-level bean elements are checked. The name attribute is used, falling back
            // to id when name is blank, so a bean declared with id="cuba_App" also matches.
            for (Element beanElem : DomUtil.getChildren(rootElem, "bean")) {
                String name = beanElem.getAttribute("name");

                if (StringUtils.isBlank(name)) {
                    name = beanElem.getAttribute("id");
                }

                if ("cuba_App".equals(name) || "cuba_Connection".equals(name)) {
                    beanElem.setAttribute("scope", "vaadin");
                    isChanged = true;
                }
            }

            // Each file is written only if at least one of its beans changed.
            if (isChanged) {
                fileProc.writeString(springPath, StudioXml.print(springDoc, project));
            }
        }
    }

    private void updateBuildGradle() {
        String gradleVersion = "4.3.1";
        Path buildGradlePath = project.files().getBuildGradle();
        String contents = StudioFiles.readString(buildGradlePath);

        // This is the same key-preserving pattern as in the 6.6 migration. For example,
        // gradleVersion = "3.4.1" becomes gradleVersion = "4.3.1", and $4 is the closing quote
        // because group 3 is the repeated dot part.
        Pattern pattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");

        Matcher matcher = pattern.matcher(contents);
        contents = matcher.replaceAll("$1" + gradleVersion + "$4");

        // The Groovy edit runs on the already-updated text, so the single write below stores both
        // changes.
        if (project.isGroovySupport()) {
            contents = updateSupportGroovyNode(contents);
        }

        fileProc.writeString(buildGradlePath, contents);

        projectControl.createGradleWrapper();
        project.setGradleVersion(gradleVersion);
    }

    /**
     * Returns the input unchanged when the configureWithGroovyPlugin call is absent or its closure
     * does not have exactly three children. Otherwise it returns a copy with the two lines
     * inserted.
     */
    private String updateSupportGroovyNode(String contents) {
        StringBuilder source = new StringBuilder(contents);

        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        AstNode configureWithGroovyPlugin = ProjectParseHelper.getConfigureWithGroovyPlugin(rootNode);

        if (configureWithGroovyPlugin == null) {
            return contents;
        }

        // find the closure block of the configureWithGroovyPlugin call
        AstNode closableBlock = configureWithGroovyPlugin.findChild(AstNodePredicates.type(50));

        // check configureWithGroovyPlugin Node contain appropriate line inside
        if (closableBlock.getChildren().size() != 3) {
            return contents;
        }

        // The insertion point is taken from the last matching expression inside the closure.
        List<AstNode> exprs = closableBlock.findChildren(AstNodePredicates.type(28));

        // get needed line index
        AstNode lastExpr = exprs.get(exprs.size() - 1);
        // The location is computed against contents, which still equals the builder's text because
        // nothing has been inserted yet, so the index is valid for the one insert.
        Location loc = lastExpr.getLocationIn(contents);
        // getLineStartIndex receives the position one past the end of the last expression, and the
        // block goes in at the index it returns, surrounded by line breaks.
        int start = JavaParserHelper.getLineStartIndex(contents, loc.getEnd() + 1);
        source.insert(start,
                "\n    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n" +
                        "    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n\n");
        return source.toString();
    }
}
