/*
 * Base class for editing Gradle task blocks in a build script held in a StringBuilder. Each helper
 * re-reads the current buffer text through GradleParser or the ScriptParser before it acts, so
 * offsets come from a fresh tree and helpers can be called one after another on the same buffer.
 * setTaskProperty turns a Java value into Groovy source with formatValue and then updates, adds or
 * removes the property. Subclasses supply the file reading and writing.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class BuildScriptEditor {
    private ScriptParser parser;

    public BuildScriptEditor(ScriptParser parser) {
        this.parser = parser;
    }

    /**
     * Inserts the line only when GradleParser finds no task with the given name, so calling this
     * twice for the same task adds it once. The check is by task name, not by comparing the line
     * text.
     */
    public void addTaskLineIfMissing(StringBuilder buffer, String taskName, String line, @Nullable String moveToEndOfTask) {
        Node2 findTaskNode = GradleParser.findTask(parser, buffer.toString(), taskName);

        if (findTaskNode == null) {
            insertLineInTask(buffer, line, moveToEndOfTask);
        }
    }

    /**
     * With a non-empty moveToEndOfTask, the line goes one character before the start of that task,
     * and a RuntimeException is thrown if the task is absent; otherwise the line is appended at
     * the end of the buffer.
     */
    protected void insertLineInTask(StringBuilder buffer, String line, @Nullable String moveToEndOfTask) {
        if (StringUtils.isNotEmpty(moveToEndOfTask)) {
            String code = buffer.toString();
            Node2 ast = parser.parse(code, "build.gradle", SourceLanguage.GROOVY);
            Node2 buildUberJarTaskNode = GradleParser.findTaskByName(ast, moveToEndOfTask);
            if (buildUberJarTaskNode == null) {
                throw new RuntimeException("Unable to find '" + moveToEndOfTask + "' task");
            }

            TextRange buildUberJarTaskRange = buildUberJarTaskNode.getRange(buffer);
            // Clamped so that a task beginning at offset 0 inserts at 0 instead of -1.
            int offset = Math.max(0, buildUberJarTaskRange.getStart() - 1);

            buffer.insert(offset, line);

        } else {
            buffer.append(line);
        }
    }

    /**
     * Blank results and the literal '' (an empty string after formatting) count as no value: an
     * existing property is removed and a missing one is not added. Null values and empty maps
     * format to null and behave the same way.
     */
    protected void setTaskProperty(StringBuilder buffer, String taskName, String propertyName, Object propertyValue) {
        Node2 propertyNode = GradleParser.findTaskProperty(parser, buffer.toString(), taskName, propertyName);
        String propertyValueAsString = formatValue(propertyValue);

        if (propertyNode != null) {
            if (StringUtils.isNotBlank(propertyValueAsString) && !"''".equals(propertyValueAsString)) {
                TextRange range = propertyNode.getRange(buffer);
                buffer.replace(range.getStart(), range.getEnd(), propertyValueAsString);
            } else {
                removeTaskProperty(buffer, taskName, propertyName);
            }
        } else {
            if (StringUtils.isNotBlank(propertyValueAsString) && !"''".equals(propertyValueAsString)) {
                addTaskProperty(buffer, taskName, propertyName, propertyValueAsString);
            }
        }
    }

    /**
     * Places the assignment on a new four-space-indented line right after the first character of
     * the task node's range, so repeated additions appear at the top of the task in reverse order.
     * A missing task is ignored.
     */
    protected void addTaskProperty(StringBuilder buffer, String taskName, String propertyName, String propertyValue) {
        Node2 taskNode = GradleParser.findTask(
                parser,
                buffer.toString(),
                taskName
        );
        if (taskNode == null) {
            return;
        }
        TextRange taskRange = taskNode.getRange(buffer);
        buffer.insert(taskRange.getStart() + 1, "\n    " + propertyName + " = " + propertyValue);
    }

    @Nullable
    protected String formatValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            // Backslashes are doubled before quotes are escaped, so the escaping backslash is not
            // doubled itself; e.g. it's becomes 'it\'s' and C:\x becomes 'C:\\x'.
            return "'" + StringUtils.replace(StringUtils.replace((String) value, "\\", "\\\\"), "'", "\\'") + "'";
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            return formatMap((Map) value);
        }
        // Other types, including numbers and StringBuilder, are emitted with toString and no
        // quotes.
        return value.toString();
    }

    /**
     * Builds a Groovy map literal; e.g. {level=INFO} gives ['level':'INFO']. Values that start
     * with a double quote after trimming are copied as they are, so "x" stays "x". Keys are always
     * wrapped in single quotes without escaping, and an empty map yields null.
     */
    @Nullable
    protected String formatMap(Map<String, Object> value) {
        if (value.isEmpty()) {
            return null;
        }
        StringBuilder mapAsString = new StringBuilder();
        mapAsString.append("[");
        boolean isFirstParam = true;
        for (Map.Entry<String, Object> logParam : value.entrySet()) {
            if (!isFirstParam) {
                mapAsString.append(", ");
            } else {
                isFirstParam = false;
            }
            mapAsString.append("'")
                    .append(logParam.getKey())
                    .append("'")
                    .append(":");

            Object paramValue = logParam.getValue();
            if (paramValue instanceof String && StringUtils.startsWith(((String) paramValue).trim(), "\"")) {
                mapAsString.append(paramValue);
            } else {
                mapAsString.append("'")
                        .append(paramValue)
                        .append("'");
            }
        }
        mapAsString.append("]");
        return mapAsString.toString();
    }

    /**
     * Deletes only when the node two siblings after the found property node has type 28. It
     * removes that node and all whitespace directly before it; e.g. a value at offset 50 preceded
     * by spaces at 48 and 49 is cut from 48.
     */
    protected void removeTaskProperty(StringBuilder buffer, String taskName, String propertyName) {
        Node2 propertyNode = GradleParser.findTaskProperty(parser, buffer.toString(), taskName, propertyName);
        if (propertyNode != null) {
            Node2 propertyValueExpressionNode = propertyNode.getNextSibling().getNextSibling();
            if (propertyValueExpressionNode.getType() == 28) {
                TextRange range = propertyValueExpressionNode.getRange(buffer);
                int start = range.getStart();
                while (start > 0 && Character.isWhitespace(buffer.charAt(start - 1)))
                    start--;
                buffer.delete(start, range.getEnd());
            }
        }
    }

    /**
     * Deletes the task's span as measured by AbstractSourceEditor.getTextSpan; an absent task
     * leaves the buffer unchanged.
     */
    protected void removeTask(StringBuilder buffer, String taskName) {
        Node2 ast = parser.parse(buffer.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 findTaskNode = GradleParser.findTaskByName(ast, taskName);

        if (findTaskNode == null) {
            return;
        }

        TextRange range = AbstractSourceEditor.getTextSpan(findTaskNode, buffer);
        buffer.delete(range.getStart(), range.getEnd());
    }

}
