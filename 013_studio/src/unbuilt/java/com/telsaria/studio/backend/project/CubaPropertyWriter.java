/*
 * Writes Tomcat and IDE settings into build.gradle text as properties inside a named group,
 * "tomcat" or "ide", of the cuba configuration block. Each setter names the group and the
 * property, says how the value is quoted, and for ports gives the value that counts as the
 * default. writeGroupProperty parses the current text, then adds the property, replaces its value
 * or deletes it, editing the builder in place. A group block that is missing is created first.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Language;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CubaPropertyWriter implements PropertyWriter {
    private AstParser parser;

    public CubaPropertyWriter(AstParser parser) {
        this.parser = parser;
    }

    @Override
    public void setTomcatDir(StringBuilder sb, String value) {
        writeGroupProperty(sb, "tomcat", "dir", value, "\"", null);
    }

    @Override
    public void setTomcatPort(StringBuilder sb, String value) {
        // Ports are written unquoted. A value equal to the default, here 8080, is removed rather
        // than written.
        writeGroupProperty(sb, "tomcat", "port", value, "", "8080");
    }

    @Override
    public void setTomcatDebugPort(StringBuilder sb, String value) {
        writeGroupProperty(sb, "tomcat", "debugPort", value, "", "8787");
    }

    @Override
    public void setTomcatShutdownPort(StringBuilder sb, String value) {
        writeGroupProperty(sb, "tomcat", "shutdownPort", value, "", "8005");
    }

    @Override
    public void setTomcatAjpPort(StringBuilder sb, String value) {
        writeGroupProperty(sb, "tomcat", "ajpPort", value, "", "8009");
    }

    @Override
    public void setVcs(StringBuilder sb, String value) {
        writeGroupProperty(sb, "ide", "vcs", value, "\'", null);
    }

    @Override
    public void setCopyright(StringBuilder sb, String value) {
        writeGroupProperty(sb, "ide", "copyright", value, "\'", null);
    }

    @Override
    public void setClassComment(StringBuilder sb, String value) {
        // Triple single quotes allow a multi-line Groovy string. Because the quote starts with an
        // apostrophe, escape still doubles backslashes and escapes apostrophes.
        writeGroupProperty(sb, "ide", "classComment", value, "\'\'\'", null);
    }

    /**
     * The builder is parsed again on every call, so offsets always match its current text. A null
     * defaultValue means every non-empty value is kept.
     */
    private void writeGroupProperty(StringBuilder sb, String group, String bodyProperty,
                                  String value, String quote,
                                  @Nullable String defaultValue) {
        AstNode root = parser.parse(sb.toString(), "build.gradle", Language.GROOVY);
        AstNode prop = GradleUtils.findGroupProperty(root, group, bodyProperty);
        if (prop == AstNode.NOT_FOUND) {
            // A missing property is added only for a non-empty value that differs from the
            // default. For example, setTomcatPort with 8080 leaves the script unchanged.
            if (!Strings.isNullOrEmpty(value) && (defaultValue == null || !defaultValue.equals(value))) {
                AstNode groupNode = GradleUtils.findGroupBlock(root, group);
                if (groupNode == AstNode.NOT_FOUND) {
                    // After the group block is inserted the text is parsed again, because offsets
                    // from the old tree no longer match the builder.
                    ensureGroupBlock(sb, group);
                    AstNode root1 = parser.parse(sb.toString(), "build.gradle", Language.GROOVY);
                    groupNode = GradleUtils.findGroupBlock(root1, group);
                }

                // For the ide group and value Git this builds vcs = 'Git'.
                String content = bodyProperty + " = " + quote + escape(value, quote) + quote;
                Location range;
                if (groupNode.getChildren().size() > 1) {
                    // block has more than one statements
                    content = newlines(1) + indent(2) + content;

                    // The new line, indented by eight spaces, is inserted at the end of the last
                    // child's location.
                    AstNode lastCmd = groupNode.getLastChild();
                    range = lastCmd.getLocationIn(sb);
                } else {
                    // block has zero or one statement
                    content = indent(1) + content + newlines(1) + indent(1);

                    // The text is inserted at the end of the first child's location, with four
                    // spaces before it and a newline plus four spaces after it.
                    AstNode firstCmd = groupNode.getFirstChild();
                    range = firstCmd.getLocationIn(sb);
                }

                sb.insert(range.getEnd(), content);
            }
        } else {
            // A blank value, or one equal to the default, removes an existing property instead of
            // writing it.
            if (StringUtils.isBlank(value) || (defaultValue != null && defaultValue.equals(value))) {
                // The node three levels up decides how much is deleted. With exactly two children,
                // its parent's whole location goes. Otherwise only the span of the node two levels
                // above the value goes.
                AstNode cmd = prop.getNthParent(3);

                if (cmd.getChildren().size() == 2) {
                    // delete whole statement
                    Location range = cmd.getParent().getLocationIn(sb);
                    sb.delete(range.getStart(), range.getEnd());
                } else {
                    Location range = prop.getNthParent(2).getSpan(sb);
                    sb.delete(range.getStart(), range.getEnd());
                }
            } else {
                Location range = prop.getLocationIn(sb);
                // Replacing only the value keeps the property name and the layout around it as
                // written.
                sb.replace(range.getStart(), range.getEnd(), quote + escape(value, quote) + quote);
            }
        }
    }

    /**
     * Only quotes starting with an apostrophe trigger escaping. Backslashes are doubled first, so
     * the backslash added before each apostrophe is not doubled again: it's becomes it\'s.
     * Double-quoted and unquoted values pass through unchanged.
     */
    private String escape(String value, String quote) {
        if (!quote.startsWith("'")) {
            return value;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Appends an empty group block after the last child of the cuba block. With no cuba block it
     * throws a RuntimeException, so the caller's edit does not happen.
     */
    private void ensureGroupBlock(StringBuilder sb, String group) {
        AstNode root = GradleUtils.findCubaBlock(parser.parse(sb.toString(), "build.gradle", Language.GROOVY));
        if (root != AstNode.NOT_FOUND) {
            AstNode body = root.getLastChild();
            Location range = body.getLocationIn(sb);

            String s = newlines(1) + indent(1) + group + " {" + newlines(1) + indent(1) + "}";
            sb.insert(range.getEnd(), s);
        } else {
            throw new RuntimeException("cuba configuration node not found");
        }
    }

    /**
     * Each level is four spaces, so indent(2) gives eight.
     */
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
