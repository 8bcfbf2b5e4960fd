/*
 * Keeps properties inside the top-level artifact, tomcat and ide blocks of a Groovy build script,
 * held in a StringBuilder, in step with given values. Each setter pairs one block and property
 * with a quotation string and an optional default, then hands off to writeBlockProperty. That
 * method parses the current text again and then inserts, deletes or replaces the property in place
 * by character offsets. A block that does not exist yet is first added by ensureCubaBlock after
 * the node that GradleUtils.findTail returns. Because each call takes its offsets from its own
 * fresh parse, setters may be called in any order on the same builder.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.model.GroovyLanguage;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CubaGradleWriter implements GradlePropertyWriter {
    /**
     * Used to parse the whole build text again on every edit, since each earlier insert or delete
     * shifts all later offsets.
     */
    private GroovyParser parser;

    public CubaGradleWriter(GroovyParser parser) {
        this.parser = parser;
    }

    @Override
    public void setAppHome(StringBuilder gradleFile, String value) {
        // Writes artifact.group in double quotes, for example group = "com.acme". There is no
        // default, so only an empty value leaves it out.
        writeBlockProperty(gradleFile, "artifact", "group", value, "\"", null);
    }

    @Override
    public void setWebXmlPath(StringBuilder gradleFile, String value) {
        // Writes artifact.version in double quotes.
        writeBlockProperty(gradleFile, "artifact", "version", value, "\"", null);
    }

    @Override
    public void setSingleWar(StringBuilder gradleFile, Boolean value) {
        // Writes artifact.isSnapshot unquoted, as in isSnapshot = true. The value must not be
        // null, because toString is called on it.
        writeBlockProperty(gradleFile, "artifact", "isSnapshot", value.toString(), "", null);
    }

    @Override
    public void setCoreContextXmlPath(StringBuilder gradleFile, String value) {
        // Writes tomcat.dir in double quotes.
        writeBlockProperty(gradleFile, "tomcat", "dir", value, "\"", null);
    }

    @Override
    public void setLogbackConfigurationFile(StringBuilder gradleFile, String value) {
        // Writes tomcat.port unquoted. A value equal to "8080" counts as empty: an existing entry
        // is removed and a missing one is not added.
        writeBlockProperty(gradleFile, "tomcat", "port", value, "", "8080");
    }

    @Override
    public void setDbms(StringBuilder gradleFile, String value) {
        // Writes tomcat.debugPort unquoted. "8787" counts as empty.
        writeBlockProperty(gradleFile, "tomcat", "debugPort", value, "", "8787");
    }

    @Override
    public void setDbHost(StringBuilder gradleFile, String value) {
        // Writes tomcat.shutdownPort unquoted. "8005" counts as empty.
        writeBlockProperty(gradleFile, "tomcat", "shutdownPort", value, "", "8005");
    }

    @Override
    public void setCustomJettyEnvPath(StringBuilder gradleFile, String value) {
        // Writes tomcat.ajpPort unquoted. "8009" counts as empty.
        writeBlockProperty(gradleFile, "tomcat", "ajpPort", value, "", "8009");
    }

    @Override
    public void setDbName(StringBuilder gradleFile, String value) {
        // Writes ide.vcs in single quotes.
        writeBlockProperty(gradleFile, "ide", "vcs", value, "'", null);
    }

    @Override
    public void setDbUser(StringBuilder gradleFile, String value) {
        writeBlockProperty(gradleFile, "ide", "copyright", value, "'''", null);
    }

    @Override
    public void setDbPassword(StringBuilder gradleFile, String value) {
        // Writes ide.classComment in triple single quotes.
        writeBlockProperty(gradleFile, "ide", "classComment", value, "'''", null);
    }

    /**
     * Has three outcomes. If the property is missing, it is inserted, unless the value is null,
     * empty or equal to the default. If it is present and the value is blank or equal to the
     * default, it is deleted. Otherwise only its value text is replaced.
     */
    private void writeBlockProperty(StringBuilder gradle, String blockName, String propertyName, String value, String quotation, @Nullable String defaultValue) {
        ScriptNode parsed = parser.parse(gradle.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode propertyValueNode = GradleUtils.findProperty(parsed, blockName, propertyName);

        // findProperty reports absence with the shared ScriptNode.EMPTY instance, so the test
        // compares by identity.
        if (propertyValueNode == ScriptNode.EMPTY) {
            if (Strings.isNullOrEmpty(value)
                    || (defaultValue != null && defaultValue.equals(value))) {
                //not needed, can be skipped
                return;
            }

            ScriptNode blockNode = GradleUtils.findAllNamed(parsed, blockName);

            if (blockNode == ScriptNode.EMPTY) {
                // Adds an empty block and then parses again. The nodes from the first parse hold
                // offsets from before the insertion and would point at the wrong characters.
                ensureCubaBlock(gradle, blockName);
                //update file reference
                blockNode = GradleUtils.findAllNamed(parser.parse(gradle.toString(), "build.gradle", GroovyLanguage.GROOVY), blockName);
            }
            // For example, propertyName "port", an empty quotation and value "9090" give port =
            // 9090. For "group" with a double quote and "com.acme" the result is group =
            // "com.acme".
            String writer = propertyName + " = " + quotation + value + quotation;

            String newlines;

            GroovyBlockRange gstringBlockRange;

            // With more than one child, the new line goes after the last child: a newline, eight
            // spaces of indent and the assignment. Otherwise the assignment is placed at the end
            // of the first child's range, four spaces in, followed by a newline and four spaces.
            if (blockNode.getChildren().size() > 1) {
                newlines = newlines(1) + indent(2) + writer;
                gstringBlockRange = blockNode.getLastChild().getRange(gradle);
            } else {
                //empty block
                newlines = indent(1) + writer + newlines(1) + indent(1);
                gstringBlockRange = blockNode.getFirstChild().getRange(gradle);
            }

            gradle.insert(gstringBlockRange.getEnd(), newlines);
        } else if (StringUtils.isBlank(value) || (defaultValue != null && defaultValue.equals(value))) {
            //not needed, can be removed
            ScriptNode assignmentValue = propertyValueNode.getAncestor(3);

            // The range removed depends on tree shape. When the node three levels above the value
            // has exactly two children, that node's parent range is deleted. Otherwise only the
            // range of the node two levels above the value is deleted.
            if (assignmentValue.getChildren().size() == 2) {
                GroovyBlockRange gstringBlockRange = assignmentValue.getParent().getRange(gradle);
                gradle.delete(gstringBlockRange.getStart(), gstringBlockRange.getEnd());
            } else {
                GroovyBlockRange gstringBlockRange = propertyValueNode.getAncestor(2).getRange(gradle);
                gradle.delete(gstringBlockRange.getStart(), gstringBlockRange.getEnd());
            }
        } else {
            // Only the old value's range is replaced, so the property name and the text around it
            // stay as they were. For example, an existing 8080 with value 9090 and no quotation
            // becomes 9090.
            GroovyBlockRange gstringNode = propertyValueNode.getRange(gradle);
            gradle.replace(gstringNode.getStart(), gstringNode.getEnd(), quotation + value + quotation);
        }
    }

    /**
     * Appends a newline, four spaces, the block name, " {", a newline, four spaces and "}" after
     * the last child of the tail node. When findTail finds nothing it throws RuntimeException, so
     * no property can be written there.
     */
    private void ensureCubaBlock(StringBuilder gradle, String blockName) {
        ScriptNode parsed = parser.parse(gradle.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode tail = GradleUtils.findTail(parsed);
        if (tail != ScriptNode.EMPTY) {
            String newlines = newlines(1);
            GroovyBlockRange gstringBlockRange = tail.getLastChild().getRange(gradle);

            String writer = newlines + indent(1) + blockName + " {" +
                    newlines(1) + indent(1) + "}";
            gradle.insert(gstringBlockRange.getEnd(), writer);
        } else {
            throw new RuntimeException("cuba configuration node not found");
        }
    }

    /**
     * Four spaces per level: indent(1) gives four spaces, indent(2) gives eight, and indent(0)
     * gives "".
     */
    private String indent(int count) {
        String s = "";
        for (int i = 0; i < count; i++) {
            s += "    ";
        }
        return s;
    }

    /**
     * One "\n" per count, so newlines(0) gives "".
     */
    private String newlines(int count) {
        String s = "";
        for (int i = 0; i < count; i++) {
            s += "\n";
        }
        return s;
    }
}
