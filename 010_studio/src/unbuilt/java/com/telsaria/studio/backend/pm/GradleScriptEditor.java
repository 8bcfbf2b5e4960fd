/*
 * Base for editors that change task blocks of a build.gradle held in a StringBuilder. Every method
 * reparses the current buffer text, through AstQueries or the parser, before it edits, so several
 * calls can be chained on one buffer. setProperty is the main entry point: it formats a value as
 * Groovy text and then replaces, inserts or removes the task's property.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class GradleScriptEditor {

    private AstParser scriptParser;

    public GradleScriptEditor(AstParser scriptParser) {
        this.scriptParser = scriptParser;
    }

    /**
     * Inserts memberLine only when no task named taskName exists; senselessStatement names the
     * task it is placed before, or is null or empty to append it at the end.
     */
    public void addPropertyIfMissing(StringBuilder sb,
                                     String taskName, String memberLine, @Nullable String senselessStatement) {
        AstNode task = AstQueries.findTask(scriptParser, sb.toString(), taskName);
        if (task == null) {
            insertIntoTask(sb, memberLine, senselessStatement);
        }
    }

    protected void insertIntoTask(StringBuilder sb, String memberLine, @Nullable String senselessStatement) {
        if (StringUtils.isNotEmpty(senselessStatement)) {
            AstNode root = scriptParser.parse(sb.toString(), "build.gradle", Language.GROOVY);
            AstNode taskNode = AstQueries.findTaskNode(root, senselessStatement);
            if (taskNode == null) {
                // A named anchor task that cannot be found is an error, not a fallback to
                // appending.
                throw new RuntimeException("Unable to find '" + senselessStatement + "' task");
            }
            // The insert point is one character before the node start, or zero when the node
            // starts the buffer. For example, a node at offset 120 receives the text at offset 119.
            int insertAt = Math.max(0, taskNode.getRange(sb).getStart() - 1);
            sb.insert(insertAt, memberLine);
        } else {
            sb.append(memberLine);
        }
    }

    protected void setProperty(StringBuilder sb, String taskName, String name, Object value) {
        AstNode member = AstQueries.findTaskProperty(scriptParser, sb.toString(), taskName, name);
        String printValue = formatValue(value);
        if (member != null) {
            // An empty String formats as '' and null as null, and both remove the property instead
            // of writing it.
            if (StringUtils.isNotBlank(printValue) && !"''".equals(printValue)) {
                TextRange memberRange = member.getRange(sb);
                sb.replace(memberRange.getStart(), memberRange.getEnd(), printValue);
            } else {
                removeProperty(sb, taskName, name);
            }
        } else {
            // A blank value for a missing property writes nothing.
            if (StringUtils.isNotBlank(printValue) && !"''".equals(printValue)) {
                insertProperty(sb, taskName, name, printValue);
            }
        }
    }

    protected void insertProperty(StringBuilder sb, String taskName, String name, String value) {
        // find the task
        AstNode task = AstQueries.findTask(scriptParser, sb.toString(), taskName);
        if (task == null) {
            return;
        }
        TextRange taskMemberRange = task.getRange(sb);
        // The line goes one character past the task node's start; a task starting at offset 40
        // receives the text at 41.
        int insertAt = taskMemberRange.getStart() + 1;
        sb.insert(insertAt, "\n    " + name + " = " + value);
    }

    /**
     * Strings get single quotes, Maps go through formatMap, and anything else, Booleans included,
     * uses toString: "x" gives 'x', true gives true, 8080 gives 8080.
     */
    @Nullable
    protected String formatValue(Object value) {
        String printValue;
        if (value == null) {
            printValue = null;
        } else if (value instanceof String) {
            printValue = "'" + value + "'";
        } else if (value instanceof Boolean) {
            printValue = value.toString();
        } else if (value instanceof Map) {
            //noinspection unchecked
            printValue = formatMap((Map) value);
        } else {
            printValue = value.toString();
        }
        return printValue;
    }

    @Nullable
    protected String formatMap(Map<String, Object> map) {
        // An empty map yields null, which setProperty treats as removal.
        if (map.isEmpty()) {
            return null;
        }
        StringBuilder mapSb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) {
                mapSb.append(", ");
            } else {
                first = false;
            }
            mapSb.append("'").append(entry.getKey()).append("'").append(":");

            Object value = entry.getValue();
            // Values starting with a double quote after trimming are kept as they are; all others,
            // null included, are single-quoted, so {a=b, c="x"} becomes ['a':'b', 'c':"x"] in the
            // map's iteration order.
            if (value instanceof String && StringUtils.startsWith(((String) value).trim(), "\"")) {
                mapSb.append(value);
            } else {
                mapSb.append("'").append(value).append("'");
            }
        }
        mapSb.append("]");
        return mapSb.toString();
    }

    protected void removeProperty(StringBuilder sb, String taskName, String name) {
        AstNode member = AstQueries.findTaskProperty(scriptParser, sb.toString(), taskName, name);
        if (member != null) {
            AstNode property = member.getParent().getParent();
            // Only a grandparent of token type 28 is deleted; any other shape leaves the buffer
            // unchanged.
            if (property.getType() == 28) {
                TextRange propertyRange = property.getRange(sb);
                // expand range over the preceding whitespace
                int start = propertyRange.getStart();
                // Stops at offset 0 or at the first non-whitespace character, so the line break
                // and indent before the property go with it.
                while (start > 0 && Character.isWhitespace(sb.charAt(start - 1))) {
                    start--;
                }
                sb.delete(start, propertyRange.getEnd());
            }
        }
    }

    protected void removeStatement(StringBuilder sb, String taskName) {
        AstNode rootNode = scriptParser.parse(sb.toString(), "build.gradle", Language.GROOVY);
        AstNode taskNode = AstQueries.findTaskNode(rootNode, taskName);
        if (taskNode == null) {
            return;
        }
        // A found task is removed over the span AbstractSourceEditor.unionSpan computes for its
        // node.
        TextRange nodeRange = AbstractSourceEditor.unionSpan(taskNode, sb);
        sb.delete(nodeRange.getStart(), nodeRange.getEnd());
    }
}
