/*
 * Migrates a project's build.gradle to version 6.10 by replacing each module's enhance and
 * enhanceTest tasks with one entitiesEnhancing block. migrate reads the file, parses it once into
 * a Groovy AST, rewrites a copy of the text module by module, and writes the result back. If the
 * rewrite throws, the file is not written; the error is printed as a root-cause trace and migrate
 * returns false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Migrator_6_10 implements Migrator {
 
    private Messages msg;    
    
    private final Project project;
    private final FileProc fileProc;
    private final Console console;
    private final AstGenerator astGenerator;

    public Migrator_6_10(Messages msg, Project project, FileProc fileProc, Console console, AstGenerator astGenerator) {
        this.msg = msg;
        this.project = project;
        this.fileProc = fileProc;
        this.console = console;
        this.astGenerator = astGenerator;
    }
    
    @Override
    public String getTargetVersion() {
        return "6.10";
    }
    @Override
    public String getDescription() {
        return msg.get("migration_6_10.description");
    }
    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }
    /**
     * newVersion is used only in the error message, and options goes unread.
     */
    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            Path buildGradlePath = project.files().getBuildGradle();
            String contents = StudioFiles.readString(buildGradlePath);
            contents = updateEnhancingConfiguration(contents);
            fileProc.writeString(buildGradlePath, contents);
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }
    
    /**
     * Returns the whole build.gradle text. Only modules that have at least one of the two tasks
     * are changed.
     */
    private String updateEnhancingConfiguration(String contents) {
        StringBuilder sb = new StringBuilder(contents);
        
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        
        // modules are processed bottom-up so offsets of the earlier ones stay valid
        List<AstNode> modules = ProjectParseHelper.getConfigureIdentifierNodes(rootNode);
        Collections.reverse(modules);
        for (AstNode module : modules) {
            // The configure identifier's parent is the configure expression whose body holds the
            // module's tasks.
            AstNode moduleExprNode = module.getParent();
            // A missing task comes back as null, and both lookups use the tree of the original
            // text.
            AstNode enhanceNode = ProjectParseHelper.getTaskNode(moduleExprNode, "enhance");
            AstNode enhanceTestNode = ProjectParseHelper.getTaskNode(moduleExprNode, "enhanceTest");
            
            if (enhanceNode == null && enhanceTestNode == null) {
                continue;
            }
            
            // With both tasks present, the block reads "entitiesEnhancing {", then "main { enabled
            // = true }" and "test { enabled = true }", then "}". With only enhanceTest present,
            // the main line is left out.
            StringBuilder newEnhanceTask = new StringBuilder("entitiesEnhancing {\n");
            if (enhanceNode != null) {
                newEnhanceTask.append("        main { enabled = true }\n");
            }
            if (enhanceTestNode != null) {
                newEnhanceTask.append("        test { enabled = true }\n");
            }
            newEnhanceTask.append("    }");
            // The insertion point is taken from the original text before any removal: it is the
            // start of enhance, or of enhanceTest when enhance is absent.
            Location enhanceTaskLoc = SourceParser.getLocationEx(enhanceNode != null ? enhanceNode : enhanceTestNode , contents);
            
           
            // When enhanceTest lies after enhance, it is deleted first so that deleting it does
            // not move the text of enhance. Otherwise enhance is deleted first, because
            // enhanceTest sits before it and keeps its position.
            boolean removeTestFirst = enhanceNode != null && enhanceTestNode != null
                    && SourceParser.getLocationEx(enhanceTestNode, contents).getStart() > enhanceTaskLoc.getStart();
            if (removeTestFirst) {
                removeTask(enhanceTestNode, sb);
            }
            if (enhanceNode != null) {
                removeTask(enhanceNode, sb);
            }
            if (enhanceTestNode != null && !removeTestFirst) {
                removeTask(enhanceTestNode, sb);
            }
            // The new block goes where the removed task began.
            sb.insert(enhanceTaskLoc.getStart(), newEnhanceTask.toString());
        }

        
        return sb.toString();
    }
    
    private void removeTask(AstNode task, StringBuilder sb) {
        // The location is resolved against the current buffer, which already reflects earlier
        // deletions.
        Location location = SourceParser.getLocationEx(task, sb);
        sb.delete(location.getStart(), location.getEnd());
    }
}
