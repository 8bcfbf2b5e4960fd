/*
 * Adds or removes the registration of ChartComponentPalette in the web module's App.java source.
 * applyChartPalette finds App.java, reads it into a StringBuilder and parses it once with the
 * context's script parser. It then passes the tree and buffer to the add or remove routine. That
 * routine edits the buffer at text offsets taken from the tree and then adjusts the imports, and
 * the result is written back through the context's file writer. Each routine makes its main text
 * edit before it touches the imports, because its offsets come from a tree parsed before any edit.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AppPaletteWriter {

    private static final String WEB_PALETTE_MANAGER_CLASS = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
    private static final String CHART_PALETTE_CLASS = "com.telsaria.charts.web.gui.ChartComponentPalette";
    private static final String REGISTER_STATEMENT =
            "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";
    private static final String STATIC_BLOCK_SNIPPET =
            "\n    static {\n" +
            "        " + REGISTER_STATEMENT + "\n" +
            "    }";

    /**
     * Shared updater that supplies the project, web properties, logger, parser, script builder and
     * file writer used below.
     */
    final ProjectConfigUpdater context;

    AppPaletteWriter(ProjectConfigUpdater base) {
        this.context = base;
    }

    public void applyChartPalette(boolean enabled) {
        // Does nothing when the project's base-projects group is unset, so no file is read or
        // written.
        if (BaseProjectUtils.isUnset(context.project.getBaseProjectsGroup()))
            return;

        TypeName appClassName = context.webProperties.getTypeName();

        Path appClassPath;

        // Without a configured type name, the default location is built from the root package;
        // e.g. root package com.acme gives <project>/modules/web/src/com/acme/web/App.java.
        if (appClassName == null) {
            List<String> tokens = new ArrayList<>();
            tokens.addAll(Arrays.asList("modules", "web", "src"));
            tokens.addAll(Arrays.asList(context.project.getRootPackage().split("\\.")));
            tokens.addAll(Arrays.asList("web", "App.java"));
            appClassPath = Paths.get(context.project.getPath(), tokens.toArray(new String[tokens.size()]));

        } else {
            WebModule webModule = context.project.getModule(WebModule.class);
            appClassPath = webModule.resolveSrcPath(appClassName.toFileName(".java"));
        }

        // A missing file is logged and left alone; nothing is created.
        if (!Files.exists(appClassPath)) {
            context.logger.warn("App.java not found");
            return;
        }

        String appClassSource = FileUtils2.readFile(appClassPath);
        StringBuilder buffer = new StringBuilder(appClassSource);
        // The tree is parsed from the unmodified source, so its ranges match the buffer only until
        // the first edit.
        Node2 root = context.scriptParser.parse(appClassSource, null, SourceLanguage.JAVA);

        if (enabled)
            addPaletteRegistration(root, buffer);
        else
            removePaletteRegistration(root, buffer);

        context.fileWriter.writeFile(appClassPath, buffer.toString());
    }

    /**
     * Inserts the registration either as a new static block or as a statement inside an existing
     * node of type 12, then adds both imports. It returns before touching imports when no object
     * block is found. When a WebUIPaletteManager reference already exists, it skips the insert but
     * still adds the imports.
     */
    private void addPaletteRegistration(Node2 appClassBody, StringBuilder buffer) {
        Node2 classNode = appClassBody.findChild(NodeFilters.ofType(12));
        if (classNode == Node2.NOT_FOUND) {
            Node2 objBlock = appClassBody.findChild(NodeFilters.ofType(6)); // OBJBLOCK

            if (objBlock != Node2.NOT_FOUND) {
                // insert the static block right after the first child of the object block
                Node2 bodyLhs = objBlock.getChildren().get(0);
                // One past the first child's start; e.g. a child starting at offset 40 puts the
                // snippet at 41, right after that child's first character.
                int offset = bodyLhs.getRange(buffer).getStart() + 1;
                buffer.insert(offset, STATIC_BLOCK_SNIPPET);
            } else {
                context.logger.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                return;
            }

        } else {
            // add the register statement on its own line before the node of type 73
            if (classNode.findChild(NodeFilters.named("WebUIPaletteManager")) == Node2.NOT_FOUND) {
                // Starts one character before the type-73 node and walks back to the preceding
                // newline, so the statement lands at the start of that node's line. E.g. a newline
                // at 100 gives an insert at 101; if no newline is met, the walk stops at 0 and the
                // insert is at 1.
                int offset = classNode.findChild(NodeFilters.ofType(73)).getRange(buffer).getStart() - 1;
                while (offset > 0 && buffer.charAt(offset) != '\n') {
                    offset--;
                }
                buffer.insert(offset + 1, "        " + REGISTER_STATEMENT + "\n");
            }
        }

        context.scriptBuilder.insertImportsForType(buffer, "App.java", Arrays.asList(
                CHART_PALETTE_CLASS,
                WEB_PALETTE_MANAGER_CLASS
        ));
    }

    /**
     * Removes the registration when a node of type 12 contains a WebUIPaletteManager reference,
     * then removes both imports in every case, even when nothing was found to delete.
     */
    private void removePaletteRegistration(Node2 appClassBody, StringBuilder buffer) {
        Node2 classNode = appClassBody.findChild(NodeFilters.ofType(12));

        if (classNode != Node2.NOT_FOUND) {
            Node2 registerNode = classNode.findChild(NodeFilters.named("WebUIPaletteManager"));

            if (registerNode != Node2.NOT_FOUND) {
                // If the wrapper's first child has exactly three children, the whole span from the
                // type-12 node's start through the end of its type-73 node is deleted. Otherwise
                // only child 3 of the registering node is deleted, plus one character after it.
                if (isWrappedRegistration(classNode)) {
                    int start = classNode.getRange(buffer).getStart();
                    Node2 rhsLcurly = classNode.findChild(NodeFilters.ofType(73));
                    int end = rhsLcurly.getRange(buffer).getEnd();
                    buffer.delete(start, end);
                } else {
                    Node2 elist = registerNode.getChild(3);
                    TextRange range = elist.getRange(buffer);
                    buffer.delete(range.getStart(), range.getEnd() + 1);
                }
            }
        }

        context.scriptBuilder.removeImportsForType(buffer, "App.java", new String[] {
                CHART_PALETTE_CLASS,
                WEB_PALETTE_MANAGER_CLASS
        });
    }

    /**
     * Treats the node as wrapping the registration when its first child has exactly three
     * children.
     */
    private boolean isWrappedRegistration(Node2 classConstructorObjBlock) {
        Node2 ctorNode = classConstructorObjBlock.getChildren().get(0);
        return ctorNode.getChildren().size() == 3;
    }
}
