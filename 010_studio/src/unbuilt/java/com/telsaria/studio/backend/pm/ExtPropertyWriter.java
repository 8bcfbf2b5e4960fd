/*
 * Writes build script settings as ext properties and ignores app name, version and the flag. Each
 * setter passes a property name, the quote string that wraps the value, and an optional default
 * value. Every call reparses the whole buffer, so the offsets it uses always match earlier edits.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;

import org.apache.commons.lang.StringUtils;

public class ExtPropertyWriter implements GradlePropertyWriter {
    private AstParser astParser;

    public ExtPropertyWriter(AstParser astParser) {
        this.astParser = astParser;
    }

    @Override
    public void writeAppName(StringBuilder sb, String value) {
        // no-op
    }

    @Override
    public void writeVersion(StringBuilder sb, String value) {
        // no-op
    }

    @Override
    public void writeFlag(StringBuilder sb, Boolean deploy) {
        // no-op
    }

    @Override
    public void writeTomcatDir(StringBuilder sb, String value) {
        // No default, so only a blank value removes the line.
        setExtProperty(sb, "tomcatDir", value, "\"", null);
    }

    @Override
    public void writeTomcatPort(StringBuilder sb, String value) {
        // A value of 8080 counts as the default: an existing line is deleted and a missing one is
        // not added.
        setExtProperty(sb, "tomcatPort", value, "", "8080");
    }

    @Override
    public void writeTomcatDebugPort(StringBuilder sb, String value) {
        setExtProperty(sb, "tomcatDebugPort", value, "", "8787");
    }

    @Override
    public void writeTomcatShutdownPort(StringBuilder sb, String value) {
        setExtProperty(sb, "tomcatShutdownPort", value, "", "8005");
    }

    @Override
    public void writeTomcatAjpPort(StringBuilder sb, String value) {
        setExtProperty(sb, "tomcatAjpPort", value, "", "8009");
    }

    @Override
    public void writeVcs(StringBuilder sb, String value) {
        setExtProperty(sb, "vcs", value, "'", null);
    }

    @Override
    public void writeCopyright(StringBuilder sb, String value) {
        // Wrapped in triple single quotes so the value may span several lines.
        setExtProperty(sb, "copyright", value, "'''", null);
    }

    @Override
    public void writeClassComment(StringBuilder sb, String value) {
        setExtProperty(sb, "classComment", value, "'''", null);
    }

    /**
     * Chooses one of three edits: add a missing property with a non-blank, non-default value after
     * the last statement of the ext block; delete an existing one whose new value is blank or the
     * default; or replace only its value. For example, setting tomcatPort to 8081 with no existing
     * entry inserts a line break, four spaces and ext.tomcatPort = 8081.
     */
    private void setExtProperty(StringBuilder sb, String name, String value, String delimiter, String defaultsToValue) {
        AstNode root = astParser.parse(sb.toString(), "build.gradle", Language.GROOVY);
        AstNode extNode = AstQueries.findExtProperty(root, name);
        if (extNode == null) {
            if (StringUtils.isBlank(value) || defaultsToValue != null && defaultsToValue.equals(value)) {
                return;
            }
            // create node after the last statement of the `ext` block
            AstNode extBlock = AstQueries.findExtBlock(root);
            AstNode lastStmt = extBlock.getLastChild();
            TextRange blockRange = lastStmt.getRange(sb);
            sb.insert(blockRange.getEnd(), newlines(1) + indentSpaces(1) +
                    "ext." + name + " = " + delimiter + value + delimiter);
        } else if (StringUtils.isBlank(value) || (defaultsToValue != null && defaultsToValue.equals(value))) {
            // The value node's grandparent covers the whole assignment, so the entire statement
            // goes while the surrounding line breaks stay.
            TextRange toDelete = extNode.getParent().getParent().getRange(sb);
            sb.delete(toDelete.getStart(), toDelete.getEnd());
        } else {
            TextRange range = extNode.getRange(sb);
            sb.replace(range.getStart(), range.getEnd(), delimiter + value + delimiter);
        }
    }

    /**
     * Four spaces per level.
     */
    private String indentSpaces(int level) {
        String result = "";
        for (int i = 0; i < level; i++) {
            result += "    ";
        }
        return result;
    }

    private String newlines(int count) {
        String result = "";
        for (int i = 0; i < count; i++) {
            result += "\n";
        }
        return result;
    }
}
