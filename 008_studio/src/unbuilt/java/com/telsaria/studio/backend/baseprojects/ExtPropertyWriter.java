/*
 * Writes the BuildPropertyWriter settings as top-level ext.<name> assignments in a build script
 * buffer. Each setter maps its setting to an ext property name, a quote string and an optional
 * default. updateExtProperty parses the buffer once and then adds, replaces or deletes text based
 * on that tree. A blank value, or one equal to its default, is not added and causes an existing
 * entry to be removed. Property lookups here are checked against null rather than a sentinel.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.SourceLanguage;

import org.apache.commons.lang.StringUtils;

public class ExtPropertyWriter implements BuildPropertyWriter {

    private ScriptParser parser;

    public ExtPropertyWriter(ScriptParser parser) {
        this.parser = parser;
    }

    @Override
    public void setTomcatDir(StringBuilder buffer, String value) {
        // The directory goes in double quotes and has no default.
        updateExtProperty(buffer, "tomcatDir", value, "\"", null);
    }

    @Override
    public void setTomcatPort(StringBuilder buffer, String value) {
        // Ports go in unquoted; the default 8080 is kept out of the script.
        updateExtProperty(buffer, "tomcatPort", value, "", "8080");
    }

    @Override
    public void setTomcatDebugPort(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "tomcatDebugPort", value, "", "8787");
    }

    @Override
    public void setTomcatShutdownPort(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "tomcatShutdownPort", value, "", "8005");
    }

    @Override
    public void setTomcatAjpPort(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "tomcatAjpPort", value, "", "8009");
    }

    @Override
    public void setVcs(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "vcs", value, "'", null);
    }

    @Override
    public void setCopyright(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "copyright", value, "'''", null);
    }

    @Override
    public void setClassComment(StringBuilder buffer, String value) {
        updateExtProperty(buffer, "classComment", value, "'''", null);
    }

    /**
     * Works from a single parse of the buffer, so each branch makes exactly one edit whose offsets
     * still match the tree.
     */
    private void updateExtProperty(StringBuilder buffer, String name, String value, String quoteSymbols, String defaultValue) {
        Node2 ast = parser.parse(buffer.toString(), "build.gradle", SourceLanguage.GROOVY);

        Node2 extPropertyNode = GradleParser.findExtProperty(ast, name);

        if (extPropertyNode == null) {
            if (StringUtils.isNotBlank(value) && (defaultValue == null || !defaultValue.equals(value))) {
                // add
                Node2 extBlock = GradleParser.findExtBlock(ast);
                // New assignments go after the end of the ext block's last child on a new line
                // with one indent; e.g. tomcatPort 9090 adds a newline, four spaces and
                // ext.tomcatPort = 9090.
                TextRange range = extBlock.getLastChild().getRange(buffer);
                String text = newlines(1) + indent(1) + "ext." +
                        name + " = " + quoteSymbols + value + quoteSymbols;
                int offset = range.getEnd();
                buffer.insert(offset, text);
            }
        } else {
            if (!StringUtils.isBlank(value) && (defaultValue == null || !defaultValue.equals(value))) {
                // update
                TextRange propertyValueRange = extPropertyNode.getNextSibling().getNextSibling().getRange(buffer);
                buffer.replace(
                        propertyValueRange.getStart(), propertyValueRange.getEnd(),
                        quoteSymbols + value + quoteSymbols);
            } else {
                // remove
                TextRange propertyValueRange = extPropertyNode.getNextSibling().getNextSibling().getRange(buffer);
                TextRange propertyRange = extPropertyNode.getRange(buffer);
                // Removal deletes from the property node through the node two siblings after it.
                buffer.delete(propertyRange.getStart(), propertyValueRange.getEnd());
            }
        }
    }

    private String indent(int level) {
        String result = "";
        for (int i = 0; i < level; i++)
            result += "    ";
        return result;
    }

    private String newlines(int count) {
        String result = "";
        for (int i = 0; i < count; i++)
            result += "\n";
        return result;
    }
}
