package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Updates web module's build file to include dependencies on the themes.
 */
public class ThemeBuildScriptUpdater {

    private Project project;
    private AstParser parser;
    private ProjectFileManager buildFileWriter;
    private ProjectGenerator themeSwitcher;

    /**
     * $cubaVersion is kept as literal text. Groovy substitutes it from the build script's own
     * property when Gradle evaluates the inserted double-quoted string.
     */
    private static final String THEMES_COORDINATE = "com.telsaria.cuba:cuba-web-themes:$cubaVersion";

    private static final String THEMES_DEPENDENCY = "themes(\"" + THEMES_COORDINATE + "\")";

    private static final String PROVIDED_DEPENDENCY = "provided(\"" + THEMES_COORDINATE + "\")";

    /**
     * Starts with a newline and a four-space indent because it is inserted one character past the
     * start of the block node, ahead of the existing closure content.
     */
    private static final String CONFIGURATIONS_BLOCK = "\n    configurations {\n" +
                                                       "        themes\n" +
                                                       "    }\n";

    private static final String DEPENDENCIES_BLOCK = "\n    dependencies {\n" +
                                                     "        themes(\"" + THEMES_COORDINATE + "\")\n" +
                                                     "    }\n";

    /**
     * The first line carries no indent; insertBuildScssTask adds four spaces in front and a
     * newline after.
     */
    private static final String SCSS_TASK_ASSEMBLE_BLOCK = "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
                                                  "    assemble.dependsOn buildScssThemes";

    private static final String SCSS_TASK_DEPLOY_BLOCK = "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
                                                  "    task deployThemes(type: CubaDeployThemeTask, dependsOn: buildScssThemes)\n" +
                                                  "    assemble.dependsOn buildScssThemes";

    private static final String SCSS_TASK_NAME = "buildScssThemes";

    /**
     * Appended as a whole when no configure(webModule) statement exists, so none of the per-block
     * checks run in that case.
     */
    private static final String WEB_MODULE_CONFIGURE_BLOCK = "configure(webModule) {\n" +
                                                             "    configurations {\n" +
                                                             "        themes\n" +
                                                             "    }\n\n" +
                                                             "    dependencies {\n" +
                                                             "        themes(\"" + THEMES_COORDINATE + "\")\n" +
                                                             "    }\n" +
                                                             "    task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
                                                             "    assemble.dependsOn buildScssThemes" +
                                                             "}";

    public static final String HAVANA_THEME = "havana";
    public static final String HALO_THEME = "halo";
    /**
     * Havana is the default theme.
     */
    public static final String DEFAULT_THEME = HAVANA_THEME;

    public ThemeBuildScriptUpdater(Project project,
                                   AstParser parser,
                                   ProjectFileManager buildFileWriter,
                                   ProjectGenerator themeSwitcher) {
        this.project = project;
        this.parser = parser;
        this.buildFileWriter = buildFileWriter;
        this.themeSwitcher = themeSwitcher;
    }

    /**
     * Generates theme extension for the project and updates build.gradle file
     * to build theme.
     * @param theme theme name
     */
    public void applyTheme(String theme) {
        themeSwitcher.generateThemeExtension(project, theme);
        updateBuildGradle();
    }

    /**
     * Returns if theme("havana" or "halo") exists in project.
     * @param theme theme name
     * @return True if exists
     */
    public boolean themeExists(String theme) {
        // Looks for modules/web/themes/<theme> under the project root. A plain file with that name
        // also counts.
        return Files.exists(Paths.get(project.getPath(), "modules", "web", "themes", theme));
    }

    /**
     * Returns are themes exists in project
     * @return True if Havana theme exists, and for platform above 5.2 Halo theme as well
     */
    public boolean hasHavanaThemes() {
        // For platforms above 5.2-SNAPSHOT both themes must exist. Older platforms need only
        // havana.
        if (VersionUtils.isPlatformAboveFive2(project.getBaseProjectsGroup())) {
            return themeExists(HAVANA_THEME) && themeExists(HALO_THEME);
        } else {
            return themeExists(HAVANA_THEME);
        }
    }

    /**
     * Returns are scss themes exists in project
     *
     * @return True if scss themes exists
     */
    public boolean hasScssThemeSources() {
        File themesDirectory = Paths.get(project.getPath(), "modules", "web", "themes").toFile();
        if (themesDirectory.exists()) {
            // listFiles returns null when the path is not a readable directory. That is treated
            // the same as having no themes.
            File[] themes = themesDirectory.listFiles();
            if (themes == null) {
                return false;
            }
            for (File theme : themes) {
                // True on the first theme subdirectory that holds a styles.scss. Loose files in
                // the themes directory are ignored.
                if (theme.isDirectory()) {
                    File scssMainFile = new File(theme, "styles.scss");
                    if (scssMainFile.exists()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Updates web module's build.gradle file - adds themes configuration, theme dependencies and scss build task
     */
    public void updateBuildGradle() {
        // All edits go into one buffer, and the file is written once at the end. Every insert
        // shifts text offsets, so each later step re-parses the buffer before using any span.
        Path buildGradle = project.getProjectPaths().getBuildGradle();
        StringBuilder sb = new StringBuilder(FileUtils2.readText(buildGradle));

        String scriptText = sb.toString();
        AstNode script = parser.parse(scriptText, "build.gradle", Language.GROOVY);
        AstNode webModuleStatement = GradleUtils.findConfigureStatement(script, "webModule");
        // A missing configure(webModule) statement gets a complete block. Otherwise each part is
        // added only if it is absent.
        if (webModuleStatement != AstNode.notFound) {
            AstNode dependenciesBlock = findDependenciesNode(webModuleStatement);
            if (dependenciesBlock != AstNode.notFound) {
                if (!hasThemesDependency(dependenciesBlock)) {
                    insertDependencyEntry(sb, dependenciesBlock, THEMES_DEPENDENCY);
                }

                // The insert above may have moved text, so the stale nodes are replaced by a fresh
                // parse before the provided entry is checked.
                webModuleStatement = findWebModuleNode(sb);
                dependenciesBlock = findDependenciesNode(webModuleStatement);
                // The provided entry is only added to a dependencies block that already existed. A
                // block created below holds the themes entry alone.
                if (!hasProvidedThemesDependency(dependenciesBlock)) {
                    insertDependencyEntry(sb, dependenciesBlock, PROVIDED_DEPENDENCY);
                }
            } else {
                insertDependenciesBlock(sb, webModuleStatement);
            }

            webModuleStatement = findWebModuleNode(sb);
            AstNode configurationsBlock = findConfigurationsNode(webModuleStatement);
            if (configurationsBlock != AstNode.notFound) {
                if (!hasThemesConfiguration(configurationsBlock)) {
                    insertThemesEntry(sb, configurationsBlock);
                }
            } else {
                // Both new blocks go in at the same point, one character past the start of the
                // block node. Because this insert runs later, configurations ends up above
                // dependencies.
                insertConfigurationsBlock(sb, webModuleStatement);
            }

            webModuleStatement = findWebModuleNode(sb);
            // The check matches any task declaration naming buildScssThemes, so a task that is
            // already there, of either type, is never added again.
            if (!hasBuildScssTask(webModuleStatement)) {
                insertBuildScssTask(sb, webModuleStatement);
            }
        } else {
            insertWebModuleBlock(sb);
        }
        buildFileWriter.writeFile(project.getProjectPaths().getBuildGradle(), sb.toString());
    }

    /**
     * Returns first dependencies code block nodes, without parsing root of build.gradle file
     *
     * @param webModuleStatement "webModule" definition
     * @return <code>dependencies</code> block node
     */
    private AstNode findDependenciesNode(AstNode webModuleStatement) {
        // Returns the node holding the literal, not the closure. Callers take getNextSibling() as
        // the block body. Only the first match under the configure statement's parent is used.
        return webModuleStatement.getParent().findFirst(NodePredicates.hasLiteral("dependencies"));
    }

    /**
     * Returns first configuration code block nodes, without parsing root of build.gradle file
     *
     * @param webModuleStatement "webModule" definition
     * @return <code>configurations</code> block node
     */
    private AstNode findConfigurationsNode(AstNode webModuleStatement) {
        return webModuleStatement.getParent().findFirst(NodePredicates.hasLiteral("configurations"));
    }

    /**
     * Returns code block contains webModule definition or notFound node
     *
     * @param sb build.gradle file
     * @return "webModule" closure node
     */
    private AstNode findWebModuleNode(StringBuilder sb) {
        String scriptText = sb.toString();
        AstNode script = parser.parse(scriptText, "build.gradle", Language.GROOVY);
        return GradleUtils.findConfigureStatement(script, "webModule");
    }

    /**
     * Checks is themes configuration definition exists in build.gradle file
     *
     * @param statement "configurations" definition to check
     * @return true if theme configuration exists
     */
    private boolean hasThemesConfiguration(AstNode statement) {
        NodePredicate astPredicate = NodePredicates.ofType(87);
        // Any type-87 node reached in the closure body with text "themes" counts as the
        // configuration entry.
        for (AstNode nestedStatement : statement.getNextSibling().findAll(astPredicate)) {
            if ("themes".equals(nestedStatement.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks are themes dependency definition exists in build.gradle file
     *
     * @param statement "dependencies" definition to check
     * @return true if themes dependency exists
     */
    private boolean hasThemesDependency(AstNode statement) {
        NodePredicate astPredicate = NodePredicates.ofType(27);
        for (AstNode dependencyEntry : statement.getNextSibling().findAll(astPredicate)) {
            // An entry counts if any part of it has the literal "themes", whatever coordinate it
            // names.
            AstNode themeDependency = dependencyEntry.findFirst(NodePredicates.hasLiteral("themes"));
            if (themeDependency != AstNode.notFound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks is provided entry for themes configuration exists in build.gradle file
     *
     * @param statement "dependencies" definition to check
     * @return true if themes provided dependency exists
     */
    private boolean hasProvidedThemesDependency(AstNode statement) {
        return statement.getNextSibling().containsMatch(new ProvidedThemePredicate(this));
    }

    /**
     * Checks is task for building themes exists in build.gradle file
     *
     * @param webModuleStatement "webModule" definition to check
     * @return true if scss themes build task exists
     */
    private boolean hasBuildScssTask(AstNode webModuleStatement) {
        return webModuleStatement.getParent().containsMatch(new BuildScssTaskPredicate(this));
    }

    /**
     * Inserts "themes" entry to theme configuration in build.gradle file
     *
     * @param sb                   build.gradle file
     * @param configurationsBlock  configuration block contains themes dependency is required to insert
     */
    private void insertThemesEntry(StringBuilder sb, AstNode configurationsBlock) {
        AstNode lastChild = configurationsBlock.getNextSibling().getLastChild();
        int offsetToInsert = lastChild.getSpan(sb).getEnd();
        // Goes right after the last child of the closure body, on a new line with an eight-space
        // indent.
        sb.insert(offsetToInsert, "\n        themes");
    }

    /**
     * Inserts dependency entry to dependencies block in build.gradle file
     *
     * @param sb                 build.gradle file
     * @param dependenciesBlock  dependencies block to insert entry into
     * @param dependency         dependency entry to insert
     */
    private void insertDependencyEntry(StringBuilder sb, AstNode dependenciesBlock, String dependency) {
        AstNode lastChild = dependenciesBlock.getNextSibling().getLastChild();
        int offsetToInsert = lastChild.getSpan(sb).getEnd();
        sb.insert(offsetToInsert, "\n        " + dependency);
    }

    /**
     * Inserts webModule.configurations definition with themes configuration to build.gradle file
     *
     * @param sb             project build.gradle
     * @param styles         webModule definition containing configurations to insert
     */
    private void insertConfigurationsBlock(StringBuilder sb, AstNode styles) {
        AstNode cubaBlock = styles.getParent().findFirst(NodePredicates.ofType(50));
        // When no type-50 node is found, nothing is inserted, and the update carries on with the
        // rest.
        if (cubaBlock != AstNode.notFound) {
            TextRange blockSpan = cubaBlock.getSpan(sb);
            sb.insert(blockSpan.getStart() + 1, CONFIGURATIONS_BLOCK);
        }
    }

    /**
     * Inserts webModule.dependencies definition to build.gradle file
     *
     * @param sb             project build.gradle
     * @param webModuleNode  webModule definition containing dependencies to insert
     */
    private void insertDependenciesBlock(StringBuilder sb, AstNode webModuleNode) {
        AstNode cubaBlock = webModuleNode.getParent().findFirst(NodePredicates.ofType(50));
        if (cubaBlock != AstNode.notFound) {
            TextRange blockSpan = cubaBlock.getSpan(sb);
            sb.insert(blockSpan.getStart() + 1, DEPENDENCIES_BLOCK);
        }
    }

    /**
     * Inserts scss themes configuration to webModule code block
     *
     * @param sb             project build.gradle
     * @param webModuleNode  webModule definition containing scss task to insert
     */
    private void insertBuildScssTask(StringBuilder sb, AstNode webModuleNode) {
        AstNode cubaBlock = webModuleNode.getParent().findFirst(NodePredicates.ofType(50));
        if (cubaBlock != AstNode.notFound) {
            TextRange blockSpan = cubaBlock.getSpan(sb);
            // The deploy variant is chosen from 5.6.10 up to, but not including, anything above
            // 5.999-SNAPSHOT, and from 6.0.7 on. For example, 5.6.12 gets the deploy task, while
            // 6.0.3 gets the assemble-only block.
            String newScssTask = (VersionUtils.isPlatformAtLeast5_6_10(project.getBaseProjectsGroup()) &&
                    !VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup())) ||
                    VersionUtils.isPlatformAtLeast6_0_7(project.getBaseProjectsGroup())
                    ? SCSS_TASK_DEPLOY_BLOCK : SCSS_TASK_ASSEMBLE_BLOCK;
            // Inserted one character before the end of the block span, so it lands just ahead of
            // the final character.
            sb.insert(blockSpan.getEnd() - 1, "    " + newScssTask + "\n");
        }
    }

    /**
     * Inserts web module configuration block to build.gradle
     *
     * @param sb             project build.gradle
     */
    private void insertWebModuleBlock(StringBuilder sb) {
        String scriptText;
        scriptText = sb.toString();
        AstNode script = parser.parse(scriptText, "build.gradle", Language.GROOVY);
        TextRange wholeBuild = script.getLastChild().getSpan(sb);
        int offsetToInsert = wholeBuild.getEnd() + 1;
        if (offsetToInsert > sb.length()) {
            sb.append('\n');
        }
        // Placed one character past the end of the last top-level node in the script.
        sb.insert(offsetToInsert, WEB_MODULE_CONFIGURE_BLOCK);
    }

}
