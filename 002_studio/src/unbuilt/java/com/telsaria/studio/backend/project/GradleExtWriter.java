/*
 * Keeps top-level ext.* properties of a Groovy build script, held in a StringBuilder, in step with
 * given values. The setters for app home, web.xml path and single WAR do nothing. Every other
 * setter pairs an ext property name with a quotation and an optional default, then calls
 * writeProperty. writeProperty parses the current text again and inserts, deletes or replaces in
 * place. New properties go after the last assignment that GradleUtils.findAllAssignments reports.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.model.GroovyLanguage;

import org.apache.commons.lang.StringUtils;

public class GradleExtWriter implements GradlePropertyWriter {
    /**
     * Parses the build text again on every call, so offsets always match the current builder
     * contents.
     */
    private GroovyParser parser;

    public GradleExtWriter(GroovyParser parser) {
        this.parser = parser;
    }

    /**
     * Does nothing: the value is ignored and the builder is left unchanged.
     */
    @Override
    public void setAppHome(StringBuilder gradleFile, String value) {
    }

    @Override
    public void setWebXmlPath(StringBuilder gradleFile, String value) {
    }

    @Override
    public void setSingleWar(StringBuilder gradleFile, Boolean value) {
    }

    @Override
    public void setCoreContextXmlPath(StringBuilder gradleFile, String value) {
        // Writes ext.tomcatDir in double quotes.
        writeProperty(gradleFile, "tomcatDir", value, "\"", null);
    }

    @Override
    public void setLogbackConfigurationFile(StringBuilder gradleFile, String value) {
        // Writes ext.tomcatPort unquoted. "8080" counts as empty.
        writeProperty(gradleFile, "tomcatPort", value, "", "8080");
    }

    @Override
    public void setDbms(StringBuilder gradleFile, String value) {
        // Writes ext.tomcatDebugPort unquoted. "8787" counts as empty.
        writeProperty(gradleFile, "tomcatDebugPort", value, "", "8787");
    }

    @Override
    public void setDbHost(StringBuilder gradleFile, String value) {
        // Writes ext.tomcatShutdownPort unquoted. "8005" counts as empty.
        writeProperty(gradleFile, "tomcatShutdownPort", value, "", "8005");
    }

    @Override
    public void setCustomJettyEnvPath(StringBuilder gradleFile, String value) {
        // Writes ext.tomcatAjpPort unquoted. "8009" counts as empty.
        writeProperty(gradleFile, "tomcatAjpPort", value, "", "8009");
    }

    @Override
    public void setDbName(StringBuilder gradleFile, String value) {
        // Writes ext.vcs in single quotes.
        writeProperty(gradleFile, "vcs", value, "'", null);
    }

    @Override
    public void setDbUser(StringBuilder gradleFile, String value) {
        writeProperty(gradleFile, "copyright", value, "'''", null);
    }

    @Override
    public void setDbPassword(StringBuilder gradleFile, String value) {
        writeProperty(gradleFile, "classComment", value, "'''", null);
    }

    /**
     * A blank value, or one equal to the default, means the property should not exist: a missing
     * one is skipped and an existing one is deleted. Any other value is inserted or has its value
     * text replaced.
     */
    private void writeProperty(StringBuilder gradle, String propertyName, String value, String quotation, String defaultValue) {
        ScriptNode parsed = parser.parse(gradle.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode propertyValueNode = GradleUtils.findPropertyValue(parsed, propertyName);

        // Here findPropertyValue signals a missing property with null, unlike the EMPTY sentinel
        // used by the block writer.
        if (propertyValueNode == null) {
            if (StringUtils.isBlank(value) || (defaultValue != null && defaultValue.equals(value))) {
                //not needed, can be skipped
                return;
            }
            ScriptNode lastAssignment = GradleUtils.findAllAssignments(parsed).getLastChild();
            String newlines = newlines(1);
            GroovyBlockRange gstringBlockRange = lastAssignment.getRange(gradle);
            // For example, propertyName "tomcatPort" and value "9090" insert a newline, four
            // spaces and ext.tomcatPort = 9090.
            String writer = newlines + indent(1) + "ext." + propertyName + " = " + quotation + value + quotation;
            gradle.insert(gstringBlockRange.getEnd(), writer);
        } else if (StringUtils.isBlank(value) || (defaultValue != null && defaultValue.equals(value))) {
            //not needed, can be removed
            GroovyBlockRange gstringBlockRange = propertyValueNode.getParent().getParent().getRange(gradle);
            // Deletes the range of the node two levels above the value node, not just the value
            // itself.
            gradle.delete(gstringBlockRange.getStart(), gstringBlockRange.getEnd());
        } else {
            GroovyBlockRange gstringNode = propertyValueNode.getRange(gradle);
            // Replaces only the value text, so the ext. prefix and the name stay untouched.
            gradle.replace(gstringNode.getStart(), gstringNode.getEnd(), quotation + value + quotation);
        }
    }

    private String indent(int count) {
        String s = "";
        for (int i = 0; i < count; i++) {
            s += "    ";
        }
        return s;
    }

    private String newlines(int count) {
        String s = "";
        for (int i = 0; i < count; i++) {
            s += "\n";
        }
        return s;
    }
}
