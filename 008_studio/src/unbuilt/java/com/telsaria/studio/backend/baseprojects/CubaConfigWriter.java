/*
 * Writes the BuildPropertyWriter settings as properties inside named blocks (tomcat or ide) of the
 * build script's cuba configuration block. Each setter passes a block name, property name, quote
 * string and optional default to updateCubaProperty, which parses the buffer and then adds,
 * replaces or deletes text. A value that is empty or equal to its default is not written, and an
 * existing entry for such a value is removed. When the target block is missing, ensureCubaBlock
 * creates it inside the cuba block and the buffer is parsed again.
 */
package com.telsaria.studio.backend.baseprojects;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.SourceLanguage;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CubaConfigWriter implements BuildPropertyWriter {

    private ScriptParser parser;

    public CubaConfigWriter(ScriptParser parser) {
        this.parser = parser;
    }

    @Override
    public void setTomcatDir(StringBuilder buffer, String value) {
        // The directory is wrapped in double quotes and has no default, so any non-empty path is
        // written.
        updateCubaProperty(buffer, "tomcat", "dir", value, "\"", null);
    }

    @Override
    public void setTomcatPort(StringBuilder buffer, String value) {
        // Ports are written unquoted; a value equal to the default (8080 here) is not written, and
        // an existing entry is removed.
        updateCubaProperty(buffer, "tomcat", "port", value, "", "8080");
    }

    @Override
    public void setTomcatDebugPort(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "tomcat", "debugPort", value, "", "8787");
    }

    @Override
    public void setTomcatShutdownPort(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "tomcat", "shutdownPort", value, "", "8005");
    }

    @Override
    public void setTomcatAjpPort(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "tomcat", "ajpPort", value, "", "8009");
    }

    @Override
    public void setVcs(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "ide", "vcs", value, "'", null);
    }

    @Override
    public void setCopyright(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "ide", "copyright", value, "'''", null);
    }

    @Override
    public void setClassComment(StringBuilder buffer, String value) {
        updateCubaProperty(buffer, "ide", "classComment", value, "'''", null);
    }

    /**
     * Lookups are compared against the Node2.NOT_FOUND sentinel rather than null.
     */
    private void updateCubaProperty(StringBuilder buffer, String blockName, String propertyName, String value, String propertyQuote, @Nullable String defaultValue) {
        Node2 ast = parser.parse(buffer.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 cubaPropertyNode = GradleParser.findCubaProperty(ast, blockName, propertyName);

        if (cubaPropertyNode == Node2.NOT_FOUND) {
            if (Strings.isNullOrEmpty(value) || (defaultValue != null && defaultValue.equals(value))) {
                return;
            }

            Node2 blockNode = GradleParser.findNamedBlock(ast, blockName);

            // Inserting the block shifts all later offsets, so the tree is reparsed before the
            // block is located.
            if (blockNode == Node2.NOT_FOUND) {
                ensureCubaBlock(buffer, blockName);

                // re-parse after the block was inserted
                ast = parser.parse(buffer.toString(), "build.gradle", SourceLanguage.GROOVY);
                blockNode = GradleParser.findNamedBlock(ast, blockName);
            }

            String text = propertyName + " = " + propertyQuote + value + propertyQuote;
            int offset;
            // If the block already holds more than one child, the property goes after its last
            // child on a new line with two indents. Otherwise it goes after the first child as one
            // indent, the text, a newline and one indent; e.g. port 9090 into an empty tomcat
            // block inserts four spaces, port = 9090, a newline and four spaces.
            if (blockNode.getChildren().size() > 1) {
                TextRange range = blockNode.getLastChild().getRange(buffer);
                offset = range.getEnd();
                text = newlines(1) + indent(2) + text;
            } else {
                TextRange range = blockNode.getFirstChild().getRange(buffer);
                offset = range.getEnd();
                text = indent(1) + text + newlines(1) + indent(1);
            }
            buffer.insert(offset, text);

        } else {
            // Replaces only the value range with the newly quoted value and keeps the property
            // name as it stands.
            if (!StringUtils.isBlank(value) && (defaultValue == null || !defaultValue.equals(value))) {
                // update
                TextRange propertyValueRange = cubaPropertyNode.getRange(buffer);
                buffer.replace(
                        propertyValueRange.getStart(), propertyValueRange.getEnd(),
                        propertyQuote + value + propertyQuote
                );
            } else {
                // Removal depends on the shape of child 3: with two children, only the node after
                // it is deleted; otherwise the range of child 2 is deleted.
                Node2 valueElistNode = cubaPropertyNode.getChild(3);
                if (valueElistNode.getChildren().size() == 2) {
                    TextRange commaRange = valueElistNode.getNextSibling().getRange(buffer);
                    buffer.delete(commaRange.getStart(), commaRange.getEnd());
                } else {
                    TextRange elistRange = cubaPropertyNode.getChild(2).getRange(buffer);
                    buffer.delete(elistRange.getStart(), elistRange.getEnd());
                }
            }
        }
    }

    /**
     * Appends an empty block named blockName after the last child of the cuba block, e.g. a
     * newline, four spaces, tomcat {, a newline, four spaces and }. Throws RuntimeException when
     * no cuba block exists.
     */
    private void ensureCubaBlock(StringBuilder buffer, String blockName) {
        Node2 ast = parser.parse(buffer.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 cubaNode = GradleParser.findCubaBlock(ast);

        if (cubaNode != Node2.NOT_FOUND) {
            TextRange cuba3dot0Range = cubaNode.getLastChild().getRange(buffer);
            int offset = cuba3dot0Range.getEnd();
            String text = newlines(1) + indent(1) + blockName + " {" + newlines(1) + indent(1) + "}";
            buffer.insert(offset, text);
        } else
            throw new RuntimeException("cuba configuration node not found");
    }

    /**
     * Four spaces per level; a level of zero or less gives an empty string.
     */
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
