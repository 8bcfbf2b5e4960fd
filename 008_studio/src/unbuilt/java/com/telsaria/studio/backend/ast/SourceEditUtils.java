/*
 * Static helpers shared by the editors: choose a language from a file extension, find an offset
 * just past a node's deepest last descendant, rewrite a node's name text, and read names from
 * member nodes using the type codes in EditorSettings. Each helper that reads ranges does so
 * against the given buffer, so the nodes must come from parsing that buffer's current text.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.SourceLanguage;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class SourceEditUtils {

    /**
     * Any path that does not end with the Groovy extension, extensionless paths included, is
     * treated as Java.
     */
    public static SourceLanguage detectLanguage(@Nonnull Path path) {
        if(path.toString().endsWith(SourceLanguage.GROOVY.getExt())) {
            return SourceLanguage.GROOVY;
        }
        return SourceLanguage.JAVA;
    }

    /**
     * Plain suffix test on the whole path string; with no extensions given it returns false.
     */
    public static boolean endsWithAny(@Nonnull Path path, String... extensions) {
        String ext = path.toString();
        for (String extension : extensions) {
            if(ext.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the chain of last children down from managerNode, keeping the largest end offset
     * seen, then steps past one '\n' if one follows; e.g. ends of 40, 52 and 55 give 55, or 56
     * when the character at 55 is '\n'.
     */
    public static int findInsertionPoint(StringBuilder source, Node2 managerNode) {

        int insertAt = managerNode.getTextRange(source).getEnd();;

        while (managerNode.getLastChild() != Node2.NULL_NODE) {
            managerNode = managerNode.getLastChild();
            insertAt = Math.max(insertAt, managerNode.getTextRange(source).getEnd());
        }

        if(insertAt < source.length() && source.charAt(insertAt) == '\n') {
            insertAt++;
        }

        return insertAt;
    }

    /**
     * Finds the first class node under entityInDsNode, then the first name node under that, and
     * overwrites the name's range with name.
     */
    public static void replaceNodeText(StringBuilder source, String name, Node2 entityInDsNode, EditorSettings options) {
        Node2 nameNode = entityInDsNode.findDescendant(NodeFilters.ofType(options.classType()));
        Node2 textNode = nameNode.findDescendant(NodeFilters.ofType(options.nameType()));
        TextRange range = textNode.getTextRange(source);
        source.replace(range.getStart(), range.getEnd(), name );
    }

    /**
     * Prefers a direct attribute-value child; otherwise returns the last child of the first
     * qualified-name child.
     */
    public static Node2 findTargetNode(Node2 parameterList, EditorSettings options) {

            Node2 targetNode = parameterList.findChild(NodeFilters.ofType(options.attributeValueType()));
            if(targetNode != Node2.NULL_NODE) {
                return targetNode;
            }
            return parameterList.findChild(NodeFilters.ofType(options.qualifiedNameType())).getLastChild();
    }

    /**
     * Collects each member's name-child text, merging duplicates; empty input returns the
     * immutable shared empty set, so callers must not add to the result.
     */
    public static Set<String> collectNames(List<Node2> classMembers, EditorSettings options) {

        if(classMembers.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> names = new HashSet<>();

        for (Node2 member : classMembers) {
            String name = getNodeName(member, options);
            names.add(name);
        }
        return names;
    }

    public static String getNodeName(Node2 member, EditorSettings options) {
        return member.findChild(NodeFilters.ofType(options.nameType())).getText();
    }

    /**
     * Returns all method-type nodes under the first member container found beneath member.
     */
    public static List<Node2> getChildNodes(Node2 member, EditorSettings options) {

        Node2 enclosingBody = member.findDescendant(NodeFilters.ofType(options.memberContainerType()));

        return enclosingBody.findAll(NodeFilters.ofType(options.methodsType()));
    }

    /**
     * Text of the first name node found under the first qualified-name node beneath member.
     */
    public static String getQualifiedName(Node2 member, EditorSettings options) {
        Node2 qualifiedNode = member.findDescendant(NodeFilters.ofType(options.qualifiedNameType()));
        return qualifiedNode.findDescendant(NodeFilters.ofType(options.nameType())).getText();
    }
}
