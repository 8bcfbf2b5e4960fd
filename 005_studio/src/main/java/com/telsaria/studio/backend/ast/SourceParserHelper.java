/*
 * Static helpers over source paths, ASTs and source text. Paths are classified by suffix, and
 * nodes are found by token type through a SourceTokens table, so the same lookups work across
 * grammars. Nodes are mapped to character offsets in a StringBuilder holding the source, which
 * classNameToSource edits in place.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import static com.telsaria.studio.backend.ast.AstNodePredicates.type;

public class SourceParserHelper {

    /**
     * Any other path, including one with no extension, counts as Java.
     */
    public static SourceType getSourceType(@Nonnull Path path) {
        String strPath = path.toString();
        if (strPath.endsWith(SourceType.GROOVY.getExt())) {
            return SourceType.GROOVY;
        }
        return SourceType.JAVA;
    }

    /**
     * With no suffixes given, the loop never runs and the result is false.
     */
    public static boolean pathEndsWith(@Nonnull Path path, String... ends) {
        String strPath = path.toString();
        for (String e : ends) {
            if (strPath.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start at the node's own start offset and take the largest end offset along the last-child
     * chain. For example, start 10, last child ending at 25 and its last child ending at 22 gives
     * 25, or 26 if the character at 25 is a newline. With no children the result is the start
     * offset. The result may equal source.length().
     */
    public static int getDeepEndIndex(StringBuilder source, AstNode node) {
        int endIdx = node.getLocationIn(source).getStart();
        while (node.getLastChild() != AstNode.NOT_FOUND) {
            node = node.getLastChild();
            endIdx = Math.max(endIdx, node.getLocationIn(source).getEnd());
        }
        // The length check keeps charAt in range, and at most one newline is absorbed.
        if (endIdx < source.length() && source.charAt(endIdx) == '\n') {
            endIdx++;
        }
        return endIdx;
    }

    /**
     * Renames the class definition found under rootNode by replacing its identifier's range in
     * source. Offsets into source computed earlier for text after the name shift by the change in
     * length, for example by three when a three-letter name becomes a six-letter one.
     */
    public static void classNameToSource(StringBuilder source, String className, AstNode rootNode, SourceTokens sourceTokens) {
        AstNode classNode = rootNode.findChild(type(sourceTokens.classDef()));
        AstNode classNameNode = classNode.findChild(type(sourceTokens.ident()));
        Location location = classNameNode.getLocationIn(source);
        source.replace(location.getStart(), location.getEnd(), className);
    }

    /**
     * A string literal wins; failing that, the last child of the dot node found is returned.
     */
    public static AstNode getAnnotationParamValue(AstNode annotation, SourceTokens sourceTokens) {
        AstNode value = annotation.find(type(sourceTokens.stringLiteral()));
        if (value != AstNode.NOT_FOUND) {
            return value;
        }
        value = annotation.find(type(sourceTokens.dot()));
        return value.getLastChild();
    }

    /**
     * An empty list yields the immutable shared empty set; otherwise a new HashSet is built, in
     * which duplicate names collapse to one.
     */
    public static Set<String> getIdentifiers(List<AstNode> nodes, SourceTokens sourceTokens) {
        if (nodes.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> idents = new HashSet<>();
        for (AstNode node : nodes) {
            idents.add(getIdentifier(node, sourceTokens));
        }
        return idents;
    }

    public static String getIdentifier(AstNode field, SourceTokens sourceTokens) {
        return field.find(type(sourceTokens.ident())).getText();
    }

    public static List<AstNode> getAnnotations(AstNode t, SourceTokens sourceTokens) {
        AstNode modifiers = t.findChild(type(sourceTokens.modifiers()));
        return modifiers.findChildren(type(sourceTokens.annotation()));
    }

    public static String getAnnotationIdentifierFromFQN(AstNode t, SourceTokens sourceTokens) {
        AstNode dot = t.findChild(type(sourceTokens.dot()));
        return dot.findChild(type(sourceTokens.ident())).getText();
    }
}
