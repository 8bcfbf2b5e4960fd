/*
 * Edits Gradle build script text in place in a StringBuilder. It locates tasks and properties
 * through GradleUtils and the GroovyParser given to the constructor, then splices text at the
 * ranges those nodes report. Each lookup is handed the builder's current contents, so offsets
 * refer to the text after any earlier edits in the same builder. The subclasses shown read
 * build.gradle, call addPropertyIfAbsent or removeTask, call setProperty once per value, and write
 * the result themselves.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptEdits;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.model.GroovyLanguage;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class BuildScriptEditor {

    private GroovyParser context;

    public BuildScriptEditor(GroovyParser nodeParser) {
        this.context = nodeParser;
    }

    /**
     * Inserts propTemplate only when findBuildNode finds no taskName node in the current text, so
     * calling it twice adds the template once.
     */
    public void addPropertyIfAbsent(StringBuilder sb, String taskName, String propTemplate, @Nullable String afterProperty) {
        ScriptNode taskNode = GradleUtils.findBuildNode(context, sb.toString(), taskName);
        if (taskNode == null) {
            insertIntoTask(sb, propTemplate, afterProperty);
        }
    }

    /**
     * With no afterProperty the text is appended at the end. Otherwise it goes one character
     * before the named block's range start, and a missing block raises RuntimeException.
     */
    protected void insertIntoTask(StringBuilder sb, String property, @Nullable String afterProperty) {
        if (StringUtils.isNotEmpty(afterProperty)) {
            ScriptNode astRoot = context.parse(sb.toString(), "build.gradle", GroovyLanguage.GROOVY);
            ScriptNode taskNode = GradleUtils.findNamedBlock(astRoot, afterProperty);
            if (taskNode == null)
                throw new RuntimeException("Unable to find '" + afterProperty + "' task");
            // Clamped at 0 so that a block starting at offset 0 does not give an insert position
            // of -1.
            int begin = Math.max(0, taskNode.getRange(sb).getStart() - 1);
            sb.insert(begin, property);
        } else {
            sb.append(property);
        }
    }

    /**
     * A null, blank or '' literal counts as no value. An existing property has its value range
     * replaced, or is removed when there is no value; a missing property is inserted only when
     * there is a value. For example, value "" becomes '' and removes the property.
     */
    protected void setProperty(StringBuilder sb, String taskName, String propertyName, Object value) {
        ScriptNode propNode = GradleUtils.findBuildProperty(context, sb.toString(), taskName, propertyName);
        String newValue = toGroovyLiteral(value);
        if (propNode != null) {
            if (StringUtils.isNotBlank(newValue) && !"''".equals(newValue)) {
                GroovyBlockRange range = propNode.getRange(sb);
                sb.replace(range.getStart(), range.getEnd(), newValue);
            } else {
                removeProperty(sb, taskName, propertyName);
            }
        } else {
            if (StringUtils.isNotBlank(newValue) && !"''".equals(newValue)) {
                insertProperty(sb, taskName, propertyName, newValue);
            }
        }
    }

    /**
     * Inserts the assignment one character past the start of the task node's range, on a new line
     * indented four spaces; an absent task leaves the text unchanged.
     */
    protected void insertProperty(StringBuilder sb, String taskName, String propertyName, String value) {
        ScriptNode taskNode = GradleUtils.findBuildNode(context, sb.toString(), taskName);
        if (taskNode == null) {
            return;
        }

        int begin = taskNode.getRange(sb).getStart();
        sb.insert(begin + 1, "\n    " + propertyName + " = " + value);
    }

    /**
     * Strings have backslashes escaped first, then single quotes, and are wrapped in single
     * quotes, so a\b'c becomes 'a\\b\'c'. Escaping quotes first would double the backslash just
     * added. Anything that is not a String or Map, including a StringBuilder, uses toString
     * unquoted, which lets callers pass raw Groovy text.
     */
    @Nullable
    protected String toGroovyLiteral(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return "'" + StringUtils.replace(StringUtils.replace((String) value, "\\", "\\\\"), "'", "\\'") + "'";
        } else if (value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof Map) {
            return toGroovyMap(((Map<String, Object>) (value)));
        } else {
            return value.toString();
        }
    }

    /**
     * An empty map returns null so setProperty treats it as no value. Keys are single-quoted, and
     * a String value whose trimmed form starts with a double quote is copied as is. Example: a=1
     * and b="x" give ['a':'1', 'b':"x"] in entrySet order.
     */
    @Nullable
    protected String toGroovyMap(Map<String, Object> map) {
        if (map.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder("[");
        boolean firstParam = true;
        for (Map.Entry<String, Object> param : map.entrySet()) {
            if (!firstParam) {
                sb.append(", ");
            } else {
                firstParam = false;
            }

            sb.append("'").append(param.getKey()).append("'").append(":");
            Object value = param.getValue();
            if (value instanceof String && StringUtils.startsWith(((String)value).trim(), "\"")) {
                sb.append(value);
            } else {
                sb.append("'").append(value).append("'");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Climbs two parents from the property node and deletes that node only when it has parser type
     * 28. The start moves back over all preceding whitespace, including the newline, so "{\n    a
     * = 1\n}" with that node spanning a = 1 leaves "{\n}".
     */
    protected void removeProperty(StringBuilder sb, String taskName, String propertyName) {
        ScriptNode propNode = GradleUtils.findBuildProperty(context, sb.toString(), taskName, propertyName);
        if (propNode != null) {
            ScriptNode rvalueNode = propNode.getParent().getParent();
            // only nodes of parser type 28 are removed
            if (rvalueNode.getType() == 28) {
                GroovyBlockRange range = rvalueNode.getRange(sb);
                int lineBegin = range.getStart();
                while (lineBegin > 0 && Character.isWhitespace(sb.charAt(lineBegin - 1))) {
                    lineBegin--;
                }
                sb.delete(lineBegin, range.getEnd());
            }
        }
    }

    /**
     * Reparses the text, does nothing when the named block is absent, and otherwise deletes the
     * range ScriptEdits.getRemovalRange reports for it.
     */
    protected void removeTask(StringBuilder sb, String taskName) {
        ScriptNode astRoot = context.parse(sb.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode taskNode = GradleUtils.findNamedBlock(astRoot, taskName);
        if (taskNode == null)
            return;
        GroovyBlockRange range = ScriptEdits.getRemovalRange(taskNode, sb);
        sb.delete(range.getStart(), range.getEnd());
    }
}
