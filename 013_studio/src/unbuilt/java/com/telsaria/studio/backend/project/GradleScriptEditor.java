/*
 * Edits Gradle script text held in a StringBuilder in place. Each operation parses the current
 * buffer again, directly or through GradleUtils, locates a task, property or statement, turns it
 * into character offsets with getLocationIn and then inserts, replaces or deletes text. Because an
 * edit shifts offsets, nodes are looked up again before each change rather than reused.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Language;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class GradleScriptEditor {
    private AstParser context;

    public GradleScriptEditor(AstParser context) {
        this.context = context;
    }

    /**
     * Does nothing when a task with this name already exists; otherwise it adds template through
     * addTaskBlock, with mayBeRole as the task to insert before.
     */
    public void setPropertyIfPresent(StringBuilder gradle, String name, String template, @Nullable String mayBeRole) {
        AstNode mayBeTask = GradleUtils.findTask(context, gradle.toString(), name);
        if (mayBeTask == null) {
            addTaskBlock(gradle, template, mayBeRole);
        }
    }

    /**
     * With a non-empty afterTaskName, the template goes at the task statement's start minus one,
     * clamped at 0; for example, a start of 40 inserts at 39. A missing task throws, and an empty
     * or null name appends at the end.
     */
    protected void addTaskBlock(StringBuilder gradle, String template, @Nullable String afterTaskName) {
        if (StringUtils.isNotEmpty(afterTaskName)) {
            AstNode root = context.parseNode(gradle.toString(), "build.gradle", Language.GROOVY);
            AstNode task = GradleUtils.findTaskStatement(root, afterTaskName);
            if (task == null) {
                throw new RuntimeException("Unable to find '" + afterTaskName + "' task");
            }
            Location range = task.getLocationIn(gradle);
            gradle.insert(Math.max(0, range.getStart() - 1), template);
        } else {
            gradle.append(template);
        }
    }

    /**
     * An existing property with a literal that is neither blank nor '' is replaced in place. One
     * whose value formats to null, blank or '' is removed. A missing property is inserted only
     * when the literal is neither blank nor ''.
     */
    protected void setProperty(StringBuilder gradle, String taskName, String name, Object value) {
        AstNode propertyValue = GradleUtils.findTaskProperty(context, gradle.toString(), taskName, name);

        String content = toGroovyLiteral(value);
        if (propertyValue != null) {
            if (StringUtils.isNotBlank(content) && !"''".equals(content)) {
                Location range = propertyValue.getLocationIn(gradle);
                gradle.replace(range.getStart(), range.getEnd(), content);
            } else {
                removeProperty(gradle, taskName, name);
            }
        } else if (StringUtils.isNotBlank(content) && !"''".equals(content)) {
            insertProperty(gradle, taskName, name, content);
        }
    }

    /**
     * Inserts one character past the start of the task's range; for example, singleWar with
     * "false" adds "\n    singleWar = false". A missing task is skipped.
     */
    protected void insertProperty(StringBuilder gradle, String taskName, String name, String content) {
        AstNode task = GradleUtils.findTask(context, gradle.toString(), taskName);
        if (task == null) {
            return;
        }
        Location range = task.getLocationIn(gradle);
        gradle.insert(range.getStart() + 1, "\n    " + name + " = " + content);
    }

    /**
     * Strings are wrapped in single quotes as they are, maps go through toGroovyMap and other
     * values use toString; null stays null so that setProperty removes the property.
     */
    @Nullable
    protected String toGroovyLiteral(Object prop) {
        if (prop == null) {
            return null;
        }

        if (prop instanceof String) {
            return "'" + prop + "'";
        }

        if (prop instanceof Boolean) {
            return prop.toString();
        }

        if (prop instanceof Map) {
            return toGroovyMap((Map<String, Object>) prop);
        }

        return prop.toString();
    }

    /**
     * An empty map returns null, which removes the property; otherwise entries become pairs in
     * iteration order, with every value quoted, e.g. {a=1, b=x} gives ['a':'1', 'b':'x'].
     */
    @Nullable
    protected String toGroovyMap(Map<String, Object> prop) {
        if (prop.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder("[");
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : prop.entrySet()) {
            if (!isFirst) {
                sb.append(", ");
            } else {
                isFirst = false;
            }
            sb.append("'").append(entry.getKey()).append("'").append(":").append("'").append(entry.getValue()).append("'");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Deletes only when the label's grandparent is type 28, taking that whole node together with
     * the whitespace before it.
     */
    protected void removeProperty(StringBuilder gradle, String taskName, String propName) {
        AstNode label = GradleUtils.findTaskProperty(context, gradle.toString(), taskName, propName);

        if (label != null) {
            AstNode node = label.getParent().getParent();
            if (node.getType() == 28) {
                Location range = node.getLocationIn(gradle);
                int start = range.getStart();
                // also drop the whitespace preceding the statement
                while (start > 0 && Character.isWhitespace(gradle.charAt(start - 1))) {
                    start--;
                }
                gradle.delete(start, range.getEnd());
            }
        }
    }

    /**
     * Deletes the span SourceEditor.combinedRange computes for the task statement; with no such
     * task the buffer stays unchanged.
     */
    protected void removeTask(StringBuilder gradle, String taskName) {
        AstNode root = context.parseNode(gradle.toString(), "build.gradle", Language.GROOVY);
        AstNode task = GradleUtils.findTaskStatement(root, taskName);

        if (task == null) {
            return;
        }
        Location range = SourceEditor.combinedRange(task, gradle);
        gradle.delete(range.getStart(), range.getEnd());
    }
}
