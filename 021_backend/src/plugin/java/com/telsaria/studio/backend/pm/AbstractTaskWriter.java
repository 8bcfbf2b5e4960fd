package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.ProjectFiles;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * A write command that edits a task of the project's build.gradle through its PSI (the plug-in's
 * counterpart of the web studio's text-based task writer): subclasses find or add their task block
 * and set its properties with updateTaskProperty.
 */
public abstract class AbstractTaskWriter extends WriteCommandAction<Object> {

    protected final GroovyFileImpl buildGradle;
    protected final GroovyPsiElementFactory groovyPsiElementFactory;

    protected AbstractTaskWriter(Project project) {
        super(project, "Update build.gradle");
        this.buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        this.groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
    }

    /**
     * Sets "propName = value" in the task block. A value that gives no text (null, an empty map)
     * removes an existing assignment and does not create a missing one. properties are the block's
     * current assignments by name, as ProjectParseHelper.getAssignments reads them.
     */
    protected void updateTaskProperty(GrClosableBlock taskBlock, Map<String, GrExpression> properties,
                                      String propName, @Nullable Object value) {
        GrExpression currentValue = properties.get(propName);
        String strValue = valueToStr(value);

        if (strValue == null) {
            if (currentValue != null) {
                // The parent of the right side is the whole assignment.
                currentValue.getParent().delete();
            }
            return;
        }

        if (currentValue != null) {
            currentValue.replace(groovyPsiElementFactory.createExpressionFromText(strValue, taskBlock));
        } else {
            // The new assignment goes last in the block, on a line of its own.
            PsiElement rBrace = taskBlock.getRBrace();
            taskBlock.addBefore(groovyPsiElementFactory.createStatementFromText(propName + " = " + strValue, taskBlock), rBrace);
            taskBlock.addBefore(groovyPsiElementFactory.createLineTerminator(1), rBrace);
        }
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

    @Nullable
    protected String mapToStr(Map<String, Object> map) {
        // An empty map gives null, so updateTaskProperty removes the property instead of writing
        // [].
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
            // A value whose trimmed text starts with a double quote is written verbatim.
            // Everything else is single-quoted, numbers and null included. For example, {a=1,
            // b="x"} becomes ['a':'1', 'b':"x"].
            if (value instanceof String && StringUtils.startsWith(((String) value).trim(), "\"")) {
                sb.append(value);
            } else {
                sb.append("'").append(value).append("'");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
