/*
 * Adds or removes a static registration of the charts component palette in the web module's
 * App.java. updateChartPalette locates the file and parses it as Java with the owner's script
 * parser. It then edits a StringBuilder copy through addPaletteRegistration or
 * removePaletteRegistration and writes it back through the owner's file manager. The remove path
 * always updates imports through the owner's script cache; the add path does so unless it returns
 * early.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.GroovyNodes;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.ResourceRef;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ChartPaletteRegistrar {

    private static final String webUiPaletteManagerClass = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
    private static final String chartComponentPaletteClass = "com.telsaria.charts.web.gui.ChartComponentPalette";
    private static final String registerPaletteStatement = "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";
    /**
     * Complete static initializer with a leading newline and four-space indent, used only when no
     * type-12 node exists.
     */
    private static final String staticInitBlock =
            "\n    static {\n" +
            "        " + registerPaletteStatement + "\n" +
            "    }";

    final ProjectUpdater owner;

    ChartPaletteRegistrar(ProjectUpdater owner) {
        this.owner = owner;
    }

    /**
     * Adds or removes the charts palette registration in the application's App.java.
     */
    public void updateChartPalette(boolean withCharts) {
        // Returns before touching any file when VersionUtils.isAfter62Snapshot is true for the
        // project's base projects group.
        if (VersionUtils.isAfter62Snapshot(owner.project.getBaseProjectsGroup())) {
            return;
        }

        ResourceRef appClassRef = owner.webConfigWriter.findAppClass();
        Path appClassFile;
        // Without an app class reference the path is built from the root package. For example,
        // com.example gives modules/web/src/com/example/web/App.java under the project path.
        if (appClassRef == null) {
            List<String> fallbackPath = new ArrayList<>();
            fallbackPath.addAll(Arrays.asList("modules", "web", "src"));
            fallbackPath.addAll(Arrays.asList(owner.project.getRootPackage().split("\\.")));
            fallbackPath.addAll(Arrays.asList("web", "App.java"));
            appClassFile = Paths.get(owner.project.getPath(), fallbackPath.toArray(new String[fallbackPath.size()]));
        } else {
            appClassFile = owner.project.getModule(WebModule.class).resolve(appClassRef.toFilePath(".java"));
        }

        // A missing file only logs a warning; nothing is created.
        if (!Files.exists(appClassFile)) {
            owner.log.warn("App.java not found");
            return;
        }

        String content = FileUtils2.readText(appClassFile);
        StringBuilder sb = new StringBuilder(content);

        // The tree comes from the unedited content, so its ranges match sb only until the first
        // edit. Each edit path therefore makes at most one insert or delete before the import
        // update.
        ScriptNode astRoot = owner.scriptParser.parse(content, null, GroovyLanguage.JAVA);

        if (withCharts) {
            addPaletteRegistration(astRoot, sb);
        } else {
            removePaletteRegistration(astRoot, sb);
        }

        owner.fileManager.write(appClassFile, sb.toString());
    }

    private void addPaletteRegistration(ScriptNode astRoot, StringBuilder sb) {
        // With no type-12 node, a full static block goes one character past the start of the
        // type-6 node's first child. Otherwise the bare statement is added only when no node with
        // text WebUIPaletteManager exists, which keeps repeated calls from duplicating it.
        ScriptNode appClass = astRoot.find(GroovyNodes.ofType(12));
        if (appClass == ScriptNode.EMPTY) {
            ScriptNode objBlock = astRoot.find(GroovyNodes.ofType(6));
            if (objBlock == ScriptNode.EMPTY) {
                owner.log.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                return;
            }

            ScriptNode classDecl = objBlock.getChildren().get(0);
            int i = classDecl.getRange(sb).getStart() + 1;
            sb.insert(i, staticInitBlock);
        } else {
            ScriptNode staticInit = appClass.find(GroovyNodes.withText("WebUIPaletteManager"));
            if (staticInit == ScriptNode.EMPTY) {
                ScriptNode classBody = appClass.find(GroovyNodes.ofType(73));
                // Walks back from one character before the type-73 node to the preceding newline,
                // so the statement is inserted at the start of that line.
                int begin = classBody.getRange(sb).getStart() - 1;
                while (begin > 0 && sb.charAt(begin) != '\n') {
                    begin--;
                }
                sb.insert(begin + 1, "        " + registerPaletteStatement + "\n");
            }
        }

        owner.scriptCache.addImports(sb, "App.java", Arrays.asList(chartComponentPaletteClass, webUiPaletteManagerClass));
    }

    private void removePaletteRegistration(ScriptNode astRoot, StringBuilder sb) {
        ScriptNode appClass = astRoot.find(GroovyNodes.ofType(12));
        if (appClass != ScriptNode.EMPTY) {
            ScriptNode staticInit = appClass.find(GroovyNodes.withText("WebUIPaletteManager"));
            if (staticInit != ScriptNode.EMPTY) {
                // A single registration deletes from the type-12 node's start to the end of its
                // type-73 node. Otherwise only the node three levels above the matched text is
                // deleted, plus one extra character.
                if (isSingleRegistration(appClass)) {
                    GroovyBlockRange range = appClass.getRange(sb);
                    ScriptNode bodyStart = appClass.find(GroovyNodes.ofType(73));
                    GroovyBlockRange bodyRange = bodyStart.getRange(sb);
                    sb.delete(range.getStart(), bodyRange.getEnd());
                } else {
                    GroovyBlockRange range = staticInit.getAncestor(3).getRange(sb);
                    sb.delete(range.getStart(), range.getEnd() + 1);
                }
            }
        }
        owner.scriptCache.removeImports(sb, "App.java", new String[] {chartComponentPaletteClass, webUiPaletteManagerClass});
    }

    /**
     * Exactly three children under the type-12 node's first child counts as a single registration.
     */
    private boolean isSingleRegistration(ScriptNode appClass) {
        ScriptNode palette = appClass.getChildren().get(0);
        return palette.getChildren().size() == 3;
    }


}
