/*
 * Adds or removes the chart palette registration in the web module's App.java. It parses the
 * source as Java, edits the text in a StringBuilder at offsets taken from that parse, and writes
 * it back through the file store. Insertion puts the register call into an existing node of token
 * type 12, unless the call is already there, or adds a new static block just inside the class body
 * when no such node exists. Removal deletes that node up to the end of its type-73 child, or only
 * the call. Both paths then adjust the two imports.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies changes required to register Charts palette in the project's App.java.
 */
class ChartPaletteRegistrar {
    private static final String WEB_PALETTE_MANAGER_CLASS = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
    private static final String CHART_PALETTE_CLASS = "com.telsaria.charts.web.gui.ChartComponentPalette";

    private static final String REGISTER_CALL = "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";

    /**
     * Starts with a line break so the block begins on its own line after the class body's opening
     * character.
     */
    private static final String STATIC_BLOCK = "\n" +
            "    static {\n" +
            "        " + REGISTER_CALL + "\n" +
            "    }";

    final ProjectConfigSynchronizer context;

    ChartPaletteRegistrar(ProjectConfigSynchronizer context) {
        this.context = context;
    }

    /**
     * Passing true adds the registration and false removes it; nothing happens for an excluded
     * base-project group or a missing App.java.
     */
    public void updatePalette(boolean insert) {
        if (ProjectUtils.isBaseGroupExcluded(context.project.getBaseProjectsGroup())) {
            return;
        }

        Path appPath;
        ClassNames appConfig = context.webAppProperties.getAppConfig();
        // Without an app config class the default location is used: a root package com.example.app
        // gives modules/web/src/com/example/app/web/App.java under the project path.
        if (appConfig == null) {
            List<String> components = new ArrayList<>();
            components.addAll(Arrays.asList("modules", "web", "src"));
            components.addAll(Arrays.asList(context.project.getRootPackage().split("\\.")));
            components.addAll(Arrays.asList("web", "App.java"));
            appPath = Paths.get(context.project.getPath(),
                    components.toArray(new String[components.size()]));
        } else {
            WebModule webModule = context.project.getModule(WebModule.class);
            appPath = webModule.resolvePath(appConfig.toFileName(".java"));
        }

        if (!Files.exists(appPath)) {
            context.logger.warn("App.java not found");
            return;
        }

        // Every edit below uses offsets from this one parse of the original text, so each branch
        // makes at most one insertion or deletion before the imports are touched.
        String source = FileUtils2.readFileToString(appPath);
        StringBuilder sb = new StringBuilder(source);

        AstNode compilationUnit = context.groovyParser.parse(source, null, Language.JAVA);
        if (insert) {
            insertPaletteCode(compilationUnit, sb);
        } else {
            removePaletteCode(compilationUnit, sb);
        }

        // The file is written even when nothing was changed.
        context.fileStore.write(appPath, sb.toString());
    }

    private void insertPaletteCode(AstNode compilationUnit, StringBuilder sb) {
        AstNode blockOrMethod = compilationUnit.findChild(AstTokenType.of(12));
        if (blockOrMethod == AstNode.NONE) {
            AstNode classBody = compilationUnit.findChild(AstTokenType.of(6));
            if (classBody == AstNode.NONE) {
                context.logger.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                return;
            }

            // insert static block
            TextRange classBodyRange = classBody.getChildren().get(0).getRange(sb);
            // The block goes one character past the start of the class body's first child.
            sb.insert(classBodyRange.getStart() + 1, STATIC_BLOCK);
        } else if (blockOrMethod.findChild(AstTokenType.withText("WebUIPaletteManager")) == AstNode.NONE) {
            // insert register call into static block or method
            TextRange listRange = blockOrMethod.findChild(AstTokenType.of(73)).getRange(sb);
            // Walks back from just before the type-73 child to the previous line break so the call
            // lands on its own line above it; with the child at offset 200 and a line break at
            // 191, the text is inserted at 192.
            int insertPosition = listRange.getStart() - 1;
            while (insertPosition > 0 && sb.charAt(insertPosition) != '\n') {
                insertPosition--;
            }
            sb.insert(insertPosition + 1, "        " + REGISTER_CALL + "\n");
        }

        // Imports are added in both branches, and also when the call is already present.
        List<String> imports = Arrays.asList(CHART_PALETTE_CLASS, WEB_PALETTE_MANAGER_CLASS);
        context.astBuilder.addImportsFor(sb, "App.java", imports);
    }

    private void removePaletteCode(AstNode compilationUnit, StringBuilder sb) {
        AstNode blockOrMethod = compilationUnit.findChild(AstTokenType.of(12));
        if (blockOrMethod != AstNode.NONE) {
            AstNode paletteMethod = blockOrMethod.findChild(AstTokenType.withText("WebUIPaletteManager"));
            if (paletteMethod != AstNode.NONE) {
                if (hasSingleArgument(blockOrMethod)) { // registerPalettes call is the only expression
                    TextRange blockRange = blockOrMethod.getRange(sb);
                    TextRange constructorDefinition = blockOrMethod.findChild(AstTokenType.of(73)).getRange(sb);

                    // Deletes from the block's start up to the end of its type-73 child.
                    sb.delete(blockRange.getStart(), constructorDefinition.getEnd());
                } else {
                    // Otherwise only the call's fourth child is removed, together with the one
                    // character after it.
                    TextRange callArgumentTexts = paletteMethod.getChild(3).getRange(sb);
                    sb.delete(callArgumentTexts.getStart(), callArgumentTexts.getEnd() + 1);
                }
            }
        }

        // Imports are removed even when no registration was found.
        context.astBuilder.removeImportsFor(sb, "App.java", new String[]{CHART_PALETTE_CLASS, WEB_PALETTE_MANAGER_CLASS});
    }

    /**
     * True when the node's first child has exactly three children.
     */
    private boolean hasSingleArgument(AstNode blockOrMethod) {
        return blockOrMethod
                .getChildren().get(0).getChildren().size() == 3;
    }
}
