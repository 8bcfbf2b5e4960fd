/*
 * Writes the same Tomcat and IDE settings as flat ext.<name> properties in build.gradle text, such
 * as ext.tomcatPort or ext.vcs. writeExtProperty parses the builder's current text and adds,
 * replaces or deletes the property statement. New statements go after the last child of the ext
 * block. The quoting and default rules match the group-based writer.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Language;

import org.apache.commons.lang.StringUtils;

public class ExtPropertyWriter implements PropertyWriter {
    private AstParser parser;

    public ExtPropertyWriter(AstParser parser) {
        this.parser = parser;
    }

    @Override
    public void setTomcatDir(StringBuilder sb, String value) {
        writeExtProperty(sb, "tomcatDir", value, "\"", null);
    }

    @Override
    public void setTomcatPort(StringBuilder sb, String value) {
        writeExtProperty(sb, "tomcatPort", value, "", "8080");
    }

    @Override
    public void setTomcatDebugPort(StringBuilder sb, String value) {
        writeExtProperty(sb, "tomcatDebugPort", value, "", "8787");
    }

    @Override
    public void setTomcatShutdownPort(StringBuilder sb, String value) {
        writeExtProperty(sb, "tomcatShutdownPort", value, "", "8005");
    }

    @Override
    public void setTomcatAjpPort(StringBuilder sb, String value) {
        writeExtProperty(sb, "tomcatAjpPort", value, "", "8009");
    }

    @Override
    public void setVcs(StringBuilder sb, String value) {
        writeExtProperty(sb, "vcs", value, "\'", null);
    }

    @Override
    public void setCopyright(StringBuilder sb, String value) {
        writeExtProperty(sb, "copyright", value, "\'", null);
    }

    @Override
    public void setClassComment(StringBuilder sb, String value) {
        writeExtProperty(sb, "classComment", value, "\'\'\'", null);
    }

    /**
     * A null defaultValue means any non-blank value is kept. Otherwise a value equal to the
     * default, such as 8080 for tomcatPort, is never written and removes an existing entry.
     */
    private void writeExtProperty(StringBuilder sb, String bodyProperty,
                                  String value, String quote,
                                  String defaultValue) {
        AstNode root = parser.parse(sb.toString(), "build.gradle", Language.GROOVY);
        AstNode node = GradleUtils.findExtProperty(root, bodyProperty);
        // This lookup reports an absent property as null, not as a NOT_FOUND node.
        if (node == null) {
            // A blank value or the default leaves a missing property missing.
            if (!StringUtils.isBlank(value) && (defaultValue == null || !defaultValue.equals(value))) {
                AstNode block = GradleUtils.findExtBlock(root);

                // The ext block's last child marks the insertion point, so the new line follows
                // the existing content.
                AstNode body = block.getLastChild();
                Location range = body.getLocationIn(sb);

                // Example: tomcatDebugPort with 5005 appends a newline, four spaces and
                // ext.tomcatDebugPort = 5005.
                String s = newlines(1) + indent(1) + "ext." + bodyProperty + " = " + quote + escape(value, quote) + quote;
                sb.insert(range.getEnd(), s);
            }
        } else {
            if (StringUtils.isBlank(value) || (defaultValue != null && defaultValue.equals(value))) {
                // The property's grandparent is taken as the whole statement, and its full
                // location is deleted.
                Location range = node.getParent().getParent().getLocationIn(sb);

                sb.delete(range.getStart(), range.getEnd());
            } else {
                Location range = node.getLocationIn(sb);
                // Only the value's span is replaced. The value goes in between the quote strings,
                // with backslashes and apostrophes escaped inside single quotes.
                sb.replace(range.getStart(), range.getEnd(), quote + escape(value, quote) + quote);
            }
        }
    }

    /**
     * Only quotes starting with an apostrophe escape. Backslashes are doubled before apostrophes
     * get their backslash, so the added escapes are not doubled again.
     */
    private String escape(String value, String quote) {
        if (!quote.startsWith("'")) {
            return value;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String indent(int amount) {
        String indent = "";
        for (int i = 0; i < amount; i++) {
            indent += "    ";
        }
        return indent;
    }

    private String newlines(int amount) {
        String newlines = "";
        for (int i = 0; i < amount; i++) {
            newlines += "\n";
        }
        return newlines;
    }
}
