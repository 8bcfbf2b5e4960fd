/*
 * Edits the text of a Gradle build script held in a StringBuilder. Each method parses the current
 * text with the AstGenerator, finds a task or property node, and splices text at that node's
 * offsets. Because every method reparses contents before touching it, calls can follow one another
 * on the same builder and offsets stay in step with earlier edits. Values are turned into Groovy
 * literals by valueToStr before they are written.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.SourceType;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Class incapsulate methods to modify build.gradle file's tasks
 */
public abstract class AbstractTaskWriter {

    private AstGenerator astGenerator;

    public AbstractTaskWriter(AstGenerator astGenerator) {
        this.astGenerator = astGenerator;
    }

    /**
     * Adds taskBody only when the current text has no task closure named taskName, so calling it
     * again after a successful add does nothing; beforeTask chooses the position as in addTask.
     */
    public void addTaskIfNeeded(StringBuilder contents, String taskName, String taskBody, @Nullable String beforeTask) {
        AstNode taskNode = ProjectParseHelper.getTaskClosableNode(astGenerator, contents.toString(), taskName);
        if (taskNode == null) {
            addTask(contents, taskBody, beforeTask);
        }
    }

    /**
     * A non-empty beforeTask that names no task in the parsed script makes this throw a
     * RuntimeException before contents changes.
     */
    protected void addTask(StringBuilder contents, String task, @Nullable String beforeTask) {
        if (StringUtils.isNotEmpty(beforeTask)) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

            AstNode node = ProjectParseHelper.getTaskNode(rootNode, beforeTask);
            if (node == null) {
                throw new RuntimeException("Unable to find '" + beforeTask + "' task");
            }
            Location location = node.getLocationIn(contents);
            // The task text goes in one character before the start of the beforeTask node, or at
            // zero when that node starts the file. Without beforeTask it is appended at the end.
            contents.insert(Math.max(0, location.getStart() - 1), task);
        } else {
            contents.append(task);
        }
    }

    /**
     * There are four cases. An existing property gets its value span replaced, or the whole
     * assignment is removed when the new literal is blank or ''. A missing property is created
     * only for a non-blank literal. For example, an empty String becomes '' through singleQuoted,
     * and null or an empty Map gives null, so each of these removes the property.
     */
    protected void updateTaskProperty(StringBuilder contents, String taskName, String propName, Object value) {
        AstNode valueNode = ProjectParseHelper.getTaskPropertyNode(astGenerator, contents.toString(), taskName, propName);
        String strValue = valueToStr(value);

        if (valueNode != null) {
            if (StringUtils.isNotBlank(strValue) && !"''".equals(strValue)) {
                Location location = valueNode.getLocationIn(contents);
                contents.replace(location.getStart(), location.getEnd(), strValue);
            } else {
                removeTaskProperty(contents, taskName, propName);
            }
        } else {
            if (StringUtils.isNotBlank(strValue) && !"''".equals(strValue)) {
                createTaskProperty(contents, taskName, propName, strValue);
            }
        }
    }

    /**
     * Does nothing when the task is absent. The assignment goes one character past the start of
     * the task's closure node, on a new line indented by four spaces, for example "version =
     * '1.0'".
     */
    protected void createTaskProperty(StringBuilder contents, String taskName, String propName, String value) {
        AstNode taskNode = ProjectParseHelper.getTaskClosableNode(astGenerator, contents.toString(), taskName);
        if (taskNode == null) {
            return;
        }

        Location location = taskNode.getLocationIn(contents);
        contents.insert(location.getStart() + 1, "\n    " + propName + " = " + value);
    }

    /**
     * The value as a Groovy string literal: wrapped in single quotes, with backslashes and quotes
     * escaped. For example, abc becomes 'abc' and it's becomes 'it\'s'.
     */
    static String singleQuoted(String value) {
        return "'" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'") + "'";
    }

    @Nullable
    protected String valueToStr(Object value) {
        // Only Strings are quoted and escaped; a null result is what updateTaskProperty treats as
        // a request to remove the property.
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return singleQuoted((String) value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            return mapToStr((Map) value);
        }

        // any other value type is written as is
        return value.toString();

    }

    /**
     * Builds a Groovy map literal in the map's iteration order, e.g. {a=x, b=true} becomes
     * ['a':'x', 'b':'true'].
     */
    @Nullable
    protected String mapToStr(Map<String, Object> map) {
        if (map.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            sb.append("'").append(entry.getKey()).append("'").append(":");
            Object value = entry.getValue();
            // A String whose trimmed text begins with a double quote is copied as is, so an
            // already written Groovy string such as "${ver}" stays unquoted; every other value is
            // wrapped in single quotes around its toString.
            if (value instanceof String && StringUtils.startsWith(((String) value).trim(), "\"")) {
                sb.append(value);
            } else {
                sb.append("'").append(value).append("'");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    protected void removeTaskProperty(StringBuilder contents, String taskName, String propName) {
        AstNode valueNode = ProjectParseHelper.getTaskPropertyNode(astGenerator, contents.toString(), taskName, propName);
        if (valueNode != null) {
            // The value node's grandparent is taken as the whole assignment; when it has any other
            // type nothing is deleted.
            AstNode exprNode = valueNode.getParent().getParent();
            // 28 is the node type of an expression statement
            if (exprNode.getType() == 28) {
                Location location = exprNode.getLocationIn(contents);

                int start = location.getStart();
                // Walking back over the whitespace before the statement also removes its line
                // break and indent, so no blank line is left behind.
                while (start > 0 && Character.isWhitespace(contents.charAt(start - 1))) {
                    start--;
                }

                contents.delete(start, location.getEnd());
            }
        }
    }

    protected void removeTask(StringBuilder contents, String taskName) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

        AstNode taskNode = ProjectParseHelper.getTaskNode(rootNode, taskName);
        if (taskNode == null)
            return;

        // The span comes from SourceParser.getLocationEx rather than getLocationIn; a task that
        // isn't found leaves contents unchanged.
        Location location = SourceParser.getLocationEx(taskNode, contents);
        contents.delete(location.getStart(), location.getEnd());
    }
}
