/*
 * Rewrites build.gradle text so that flat top-level artifact, tomcat, ide and upload properties
 * are gathered into a generated cuba { } block. buildCubaBlock reads the property values first,
 * then deletes the old declarations and possibly the allprojects statement. It then places the new
 * block right after any existing cuba block, or at the end of the script. renameProperties
 * afterwards rewrites references to the moved names. Each edit parses the current text anew with
 * the shared parser, because every deletion shifts the offsets of later nodes.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.gradle.GradleBlockFinder;
import com.telsaria.studio.backend.parser.AppPropertiesStore;
import com.telsaria.studio.backend.parser.GradleKey;
import com.telsaria.studio.backend.parser.GradleNode;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.ControllerLanguage;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class GradleCubaBlockBuilder {

    /**
     * Parser used by every method here. Each call parses the whole current text, so no parse
     * result outlives an edit.
     */
    private AppPropertiesStore bundleLogger;

    private final static String NEWLINE = "\n";

    public GradleCubaBlockBuilder(AppPropertiesStore bundleLogger) {
        this.bundleLogger = bundleLogger;
    }

    public String buildCubaBlock(StringBuilder sb) {
        // Values must be read before removeLegacyProperties deletes their declarations. Swapped,
        // every readProperty would return null and only an empty cuba { } would be written.
        StringBuilder cubaBlock = extractCubaProperties(sb);
        removeLegacyProperties(sb);

        // Parsed again because the deletions moved every offset from the earlier parse.
        GradleNode root = bundleLogger.parse(sb.toString(), "build.gradle", ControllerLanguage.GROOVY);
        GradleNode blockNode = GradleBlockFinder.findBlock(root, "cuba");
        if (blockNode != null) {
            TextRange range = blockNode.getRange(sb.toString());
            // The new text begins with two newlines, so inserting at the end of the existing block
            // leaves a blank line between the two blocks.
            sb.insert(range.getEnd(), cubaBlock);
        } else {
            sb.append(cubaBlock);
        }

        return sb.toString();
    }

    /**
     * Only whole words match, so tomcatDirs or myartifactGroup stay as they are, and the keys
     * written inside the generated block (dir, group, version) do not match. isSnapshot goes
     * through renameSnapshotProperty instead of a plain replace.
     */
    public String renameProperties(String sb) {
        sb = sb.replaceAll("\\btomcatDir\\b", "cuba.tomcat.dir");
        sb = renameSnapshotProperty(sb);
        sb = sb.replaceAll("\\bartifactGroup\\b", "cuba.artifact.group");
        sb = sb.replaceAll("\\bartifactVersion\\b", "cuba.artifact.version");

        return sb;
    }

    // keeps the first occurrence of isSnapshot and qualifies all later ones
    private String renameSnapshotProperty(String sb) {
        // Example: three matches give isSnapshot, cuba.artifact.isSnapshot,
        // cuba.artifact.isSnapshot. appendTail copies the text after the last match, and with no
        // match the string comes back unchanged.
        Matcher matcher = Pattern.compile("\\bisSnapshot\\b").matcher(sb);

        int occurrence = 0;
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            if (occurrence == 0) {
                matcher.appendReplacement(result, "isSnapshot");
            } else {
                matcher.appendReplacement(result, "cuba.artifact.isSnapshot");
            }
            occurrence++;
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A sub-block is emitted when at least one of its properties is found. appendProperty still
     * skips empty values, so a sub-block can end up with braces only. With nothing found at all,
     * the result is two newlines followed by an empty cuba { }.
     */
    private StringBuilder extractCubaProperties(StringBuilder sb) {
        GradleNode root = bundleLogger.parse(sb.toString(), "build.gradle", ControllerLanguage.GROOVY);

        StringBuilder buf = new StringBuilder();
        buf.append("\n")
                .append("\n")
                .append("cuba {")
                .append("\n");

        // artifact block
        GradleProperty artifactNameProp = readProperty(root, "artifactGroup");
        GradleProperty artifactVersionProp = readProperty(root, "artifactVersion");
        GradleProperty artifactIsSnapshotProp = readProperty(root, "isSnapshot");
        if (artifactNameProp != null || artifactVersionProp != null || artifactIsSnapshotProp != null) {
            buf.append(indent(1))
                    .append("artifact {")
                    .append(NEWLINE);

            appendProperty(buf, "group", artifactNameProp);
            appendProperty(buf, "version", artifactVersionProp);
            appendProperty(buf, "isSnapshot", artifactIsSnapshotProp);

            buf.append(indent(1))
                    .append("}")
                    .append(NEWLINE);
        }

        // tomcat block
        GradleProperty tomcatDirProp = readProperty(root, "tomcatDir");
        GradleProperty tomcatPort = readProperty(root, "tomcatPort");
        GradleProperty tomcatShutdownPort = readProperty(root, "tomcatShutdownPort");
        GradleProperty tomcatDebugPort = readProperty(root, "tomcatDebugPort");
        if (tomcatDirProp != null || tomcatPort != null || tomcatShutdownPort != null || tomcatDebugPort != null) {
            buf.append(indent(1))
                    .append("tomcat {")
                    .append(NEWLINE);
            appendProperty(buf, "dir", tomcatDirProp);
            appendProperty(buf, "port", tomcatPort);
            appendProperty(buf, "shutdownPort", tomcatShutdownPort);
            appendProperty(buf, "debugPort", tomcatDebugPort);

            buf.append(indent(1))
                    .append("}")
                    .append(NEWLINE);
        }

        // ide block
        GradleProperty vcsProp = readProperty(root, "vcs");
        GradleProperty copyrightProp = readProperty(root, "copyright");
        GradleProperty classCommentProp = readProperty(root, "classComment");
        if (vcsProp != null || copyrightProp != null || classCommentProp != null) {
            buf.append(indent(1))
                    .append("ide {")
                    .append(NEWLINE);
            appendProperty(buf, "vcs", vcsProp);
            appendProperty(buf, "copyright", copyrightProp);
            appendProperty(buf, "classComment", classCommentProp);

            buf.append(indent(1))
                    .append("}")
                    .append(NEWLINE);
        }

        GradleProperty uploadUrlProp = readProperty(root, "uploadUrl");
        GradleProperty uploadUserProp = readProperty(root, "uploadUser");
        GradleProperty uploadPasswordProp = readProperty(root, "uploadPassword");
        if (uploadUrlProp != null || uploadUserProp != null || uploadPasswordProp != null) {
            buf.append(indent(1))
                    .append("uploadRepository {")
                    .append(NEWLINE);
            appendProperty(buf, "url", uploadUrlProp);
            appendProperty(buf, "user", uploadUserProp);
            appendProperty(buf, "password", uploadPasswordProp);

            buf.append(indent(1))
                    .append("}")
                    .append(NEWLINE);
        }

        buf.append("}");

        return buf;
    }

    /**
     * Thirteen names are handled, each by its own removeProperty call, which parses the text
     * afresh and deletes at most one declaration.
     */
    private void removeLegacyProperties(StringBuilder sb) {
        List<String> legacyProps = Arrays.asList("artifactGroup", "artifactVersion", "isSnapshot",
                "tomcatDir", "tomcatPort", "tomcatDebugPort", "tomcatShutdownPort",
                "vcs", "classComment", "copyright",
                "uploadUrl", "uploadUser", "uploadPassword");

        for (String legacyProp : legacyProps) {
            removeProperty(sb, legacyProp);
        }

        GradleNode root = bundleLogger.parse(sb.toString(), "build.gradle", ControllerLanguage.GROOVY);
        // Absence is signalled by GradleNode.EMPTY, which the check below compares by identity.
        GradleNode allProjectsNode = root.find(GradleKey.ofText("allprojects"));
        // The allprojects statement is removed only when its parent has no type-28 node. The
        // deletion runs up to the start of the next sibling of its second ancestor, or to the
        // end of that ancestor when it is the last statement.
        if (allProjectsNode != GradleNode.EMPTY &&
                !allProjectsNode.getParent().contains(GradleKey.ofType(28))) {
            TextRange allProjectsRange = allProjectsNode.getRange(sb.toString());
            GradleNode statementNode = allProjectsNode.getAncestor(2);
            GradleNode nextNode = statementNode.getNextSibling();
            int to = nextNode != GradleNode.EMPTY ? nextNode.getRange(sb.toString()).getStart()
                    : statementNode.getRange(sb.toString()).getEnd();

            sb.delete(allProjectsRange.getStart(), to);
        }
    }

    /**
     * Returns null when the property is missing. A type-48 value is rebuilt from its children by
     * valueToString and marked double-quoted. Type-88 text is marked triple-single-quoted when it
     * spans lines and single-quoted otherwise. Any other type keeps its raw text as a NUMBER.
     */
    @Nullable
    private GradleProperty readProperty(GradleNode root, String name) {
        GradleNode propNode = GradleBlockFinder.findProperty(root, name);
        GradleNode valNode;
        if (propNode == null) {
            return null;
        }

        switch (propNode.getType()) {
            case 48:
                String value = valueToString(propNode);
                return new GradleProperty(this, value, PropertyType.DOUBLE_QUOTED_SRING);
            case 88:
                valNode = propNode;
                String value2 = valNode.getText();
                PropertyType dataType = value2.contains("\n") ?
                        PropertyType.TRIPLE_SINGLE_QUOTED_STRING : PropertyType.SINGLE_QUOTED_STRING;
                return new GradleProperty(this, value2, dataType);
            default:
                valNode = propNode;
                String numValue = valNode.getText();
                return new GradleProperty(this, numValue, PropertyType.NUMBER);
        }
    }

    /**
     * Deletes the statement two levels above the name node. The deletion runs from its start to
     * the start of the next sibling, so the whitespace after it goes too, or to its own end when
     * it is the last statement. Returns sb unchanged when the property is absent.
     */
    private StringBuilder removeProperty(StringBuilder sb, String name) {
        GradleNode root = bundleLogger.parse(sb.toString(), "build.gradle", ControllerLanguage.GROOVY);
        GradleNode propertyName = GradleBlockFinder.findProperty(root, name);
        if (propertyName == null) {
            return sb;
        }

        GradleNode propNode = propertyName.getAncestor(2);

        TextRange propRange = propNode.getRange(sb);
        GradleNode nextNode = propNode.getNextSibling();
        int endIndex = nextNode != GradleNode.EMPTY ? nextNode.getRange(sb).getStart() : propRange.getEnd();

        sb.delete(propRange.getStart(), endIndex);

        return sb;
    }

    private StringBuilder appendProperty(StringBuilder sb, String name, @Nullable GradleProperty property) {
        // Null or empty values write nothing, so such a property is dropped from the script, since
        // removeLegacyProperties has already deleted its declaration.
        if (property == null || Strings.isNullOrEmpty(property.getValue())) {
            return sb;
        }

        // Each line sits at indent level 2 (eight spaces) inside its sub-block, with the
        // PropertyType's quote on both sides of the value.
        sb.append(indent(2))
                .append(name)
                .append(" = ")
                .append(property.getType().getQuote())
                .append(property.getValue())
                .append(property.getType().getQuote())
                .append(NEWLINE);

        switch (property.getType()) {
            default:
                break;
        }
        return sb;
    }

    /**
     * Four spaces per level: level 2 gives eight spaces, and zero or a negative level gives an
     * empty string.
     */
    private String indent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= level; i++) {
            sb.append("    ");
        }
        return sb.toString();
    }

    /**
     * Concatenates the child texts, prefixing each type-87 child with $project. For example,
     * children a- and name, where name is type 87, give a-$project.name.
     */
    private String valueToString(GradleNode propNode) {
        StringBuilder sb = new StringBuilder();

        for (GradleNode childNode : propNode.getChildren()) {
            if (childNode.getType() == 87) {
                sb.append("$project.");
            }
            sb.append(childNode.getText());
        }

        return sb.toString();
    }
}
