/*
 * Adds or removes the chart component palette registration in a web module's App.java, using text
 * edits placed through a parsed syntax tree. updateAppJava locates the file, parses it, delegates
 * to the insert or remove path, and writes the whole buffer back through the file manager.
 * Insertion either adds a new static block just after the opening brace of the class body, or adds
 * only the register statement on a line of its own. Both paths then add or remove the imports of
 * both palette classes.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ChartPaletteInjector {
    private static final String WEB_PALETTE_MANAGER_CLASS = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
    private static final String CHART_PALETTE_CLASS = "com.telsaria.charts.web.gui.ChartComponentPalette";
    private static final String REGISTER_STATEMENT = "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";
    private static final String STATIC_BLOCK_TEXT = "\n    static {\n" +
            "        " + REGISTER_STATEMENT + "\n" +
            "    }";
    final ProjectUpdater context;

    ChartPaletteInjector(ProjectUpdater context) {
        this.context = context;
    }

    public void updateAppJava(boolean insert) {
        // When VersionUtils.isPlatformAboveSix2 holds, the method returns before any file is read
        // or written.
        if (VersionUtils.isPlatformAboveSix2(context.project.getBaseProjectsGroup()))
            return;

        QualifiedName className = context.webModuleConfig.getAppClassName();
        Path appJavaPath;

        // With no configured app class name the path is built by convention. For root package a.b
        // it is <project>/modules/web/src/a/b/web/App.java.
        if (className == null) {
            List<String> list = new ArrayList<>();
            list.addAll(Arrays.asList("modules", "web", "src"));
            list.addAll(Arrays.asList(context.project.getRootPackage().split("\\.")));
            list.addAll(Arrays.asList("web", "App.java"));

            appJavaPath = Paths.get(context.project.getPath(), list.toArray(new String[list.size()]));
        } else {
            appJavaPath = context.project.getModule(WebModule.class).resolveSrcPath(className.toResourcePath(".java"));
        }

        // A missing file only logs a warning; no exception reaches the caller.
        if (!Files.exists(appJavaPath)) {
            context.log.warn("App.java not found");
            return;
        }

        String appJavaContent = FileUtils2.readFile(appJavaPath);
        StringBuilder sb = new StringBuilder(appJavaContent);
        // The tree is parsed from the unedited text, and each path makes a single edit from its
        // spans before the import helpers run, so the offsets still match the buffer.
        AstNode node = context.scriptParser.parse(appJavaContent, null, Language.JAVA);

        if (insert)
            insertChartPalette(node, sb);
        else
            removeChartPalette(node, sb);

        context.fileManager.writeFile(appJavaPath, sb.toString());
    }

    private void insertChartPalette(AstNode node, StringBuilder sb) {
        AstNode classNode = node.findFirst(NodePredicates.ofType(12));
        // When no node of type 12 exists, the code falls back to the OBJBLOCK node and inserts a
        // whole static block.
        if (classNode == AstNode.notFound) {
            // OBJBLOCK node
            AstNode objBlockNode = node.findFirst(NodePredicates.ofType(6));
            if (objBlockNode == AstNode.notFound) {
                context.log.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                return;
            }

            // The first child is taken as the opening brace, so inserting at its start plus one
            // puts STATIC_BLOCK_TEXT right after the '{'.
            AstNode lbrace = objBlockNode.getChildren().get(0);
            TextRange range = lbrace.getSpan(sb);
            sb.insert(range.getStart() + 1, STATIC_BLOCK_TEXT);
        } else {
            // The search uses the simple name WebUIPaletteManager, the text after the last dot. If
            // that name already appears, nothing is inserted, so a second call does not add the
            // statement twice.
            AstNode wpmNode = classNode.findFirst(NodePredicates.textEquals(WEB_PALETTE_MANAGER_CLASS.substring(WEB_PALETTE_MANAGER_CLASS.lastIndexOf('.') + 1)));
            if (wpmNode == AstNode.notFound) {
                TextRange range = classNode.findFirst(NodePredicates.ofType(73)).getSpan(sb);
                // The scan starts one character before the type-73 node and walks back to the
                // previous newline. The statement therefore goes at the start of that node's line,
                // indented by eight spaces. If no newline is found, the scan stops at index 0 and
                // the insert happens at index 1.
                int insertPos = range.getStart() - 1;
                while (insertPos > 0 && sb.charAt(insertPos) != '\n') {
                    insertPos--;
                }
                sb.insert(insertPos + 1, "        " + REGISTER_STATEMENT + "\n");
            }
        }

        // Both imports are requested even when the statement was already present.
        context.webToolkitSupport.addImports(sb, "App.java", Arrays.asList(CHART_PALETTE_CLASS, WEB_PALETTE_MANAGER_CLASS));
    }

    private void removeChartPalette(AstNode node, StringBuilder sb) {
        AstNode classNode = node.findFirst(NodePredicates.ofType(12));
        if (classNode != AstNode.notFound) {
            AstNode wpmNode = classNode.findFirst(NodePredicates.textEquals(WEB_PALETTE_MANAGER_CLASS.substring(WEB_PALETTE_MANAGER_CLASS.lastIndexOf('.') + 1)));
            if (wpmNode != AstNode.notFound) {
                // If the first child has three children, everything from the start of the type-12
                // node to the end of its type-73 node is deleted. Otherwise only the node three
                // levels above the name is deleted, together with one character past its end.
                if (hasThreeParts(classNode)) {
                    TextRange r1 = classNode.getSpan(sb);
                    TextRange r2 = classNode.findFirst(NodePredicates.ofType(73)).getSpan(sb);
                    sb.delete(r1.getStart(), r2.getEnd());

                } else {
                    TextRange r = wpmNode.getAncestor(3).getSpan(sb);
                    sb.delete(r.getStart(), r.getEnd() + 1);
                }
            }
        }

        // Imports are removed even when no registration was found.
        context.webToolkitSupport.removeImports(sb, "App.java",
                new String[]{CHART_PALETTE_CLASS, WEB_PALETTE_MANAGER_CLASS});
    }

    /**
     * Reports whether the first child of the given node has exactly three children.
     */
    private boolean hasThreeParts(AstNode constructorNode) {
        AstNode staticRef = constructorNode.getChildren().get(0);
        return staticRef.getChildren().size() == 3;
    }
}
