/*
 * Static helpers that read and edit Java source through its parsed AstNode tree. They find nodes
 * by numeric node type with find, findChild and findAll, and compare results against the shared
 * NOT_FOUND node rather than null. From those nodes they read identifiers, modifiers and
 * annotation parameters. They also map nodes back to character ranges in a StringBuilder holding
 * the source. The editing methods change that builder in place and take their offsets from
 * getLocationIn(source) just before each edit.
 */
package com.telsaria.studio.backend.ast.java;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.common.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.telsaria.studio.backend.ast.AstNode.NOT_FOUND;
import static com.telsaria.studio.backend.ast.AstNodePredicates.javaIdentifierName;
import static com.telsaria.studio.backend.ast.AstNodePredicates.type;
import static com.telsaria.studio.backend.ast.AstNodePredicates.types;

// Node types are the numeric token types of the Java grammar (see JavaSourceTokens).
public class JavaParserHelper {

    /**
     * Finds where a node's text begins, including its leading indentation and line break. It
     * starts from the first child if there is one (only one level down), steps back over up to
     * four spaces, then over one '\n' and then one '\r'. Example: in "a;\r\n    int x;" with the
     * node at 8, it steps back over four spaces to 4, over '\n' to 3 and over '\r' to 2.
     */
    public static int getDeepBeginIndex(StringBuilder source, AstNode node) {
        if (node.getFirstChild() != NOT_FOUND) {
            node = node.getFirstChild();
        }

        int beginIndex = node.getLocationIn(source).getStart();
        int i = 1;
        // The counter caps the removed indentation at four spaces. With deeper indentation the
        // character before is still a space, so the newline checks below do not match either.
        while (i <= 4 && beginIndex - 1 >= 0 && source.charAt(beginIndex - 1) == ' ') {
            beginIndex--;
            i++;
        }
        if (beginIndex - 1 >= 0 && source.charAt(beginIndex - 1) == '\n') {
            beginIndex--;
        }
        if (beginIndex - 1 >= 0 && source.charAt(beginIndex - 1) == '\r') {
            beginIndex--;
        }
        return beginIndex;
    }

    /**
     * Returns the text of the first type-58 node that find reaches from the given node.
     * getIdentifierFindChild differs only by using findChild.
     */
    public static String getIdentifier(AstNode field) {
        return field.find(type(58)).getText();
    }

    public static String getIdentifierFindChild(AstNode t) {
        return t.findChild(type(58)).getText();
    }

    /**
     * Descends through every level to the last leaf, unlike getDeepBeginIndex, which goes only one
     * level, and takes that leaf's end offset. Only a '\n' directly after that end is added to the
     * range.
     */
    public static int getDeepEndIndex(StringBuilder source, AstNode node) {
        while (node.getLastChild() != NOT_FOUND) {
            node = node.getLastChild();
        }

        int endIdx = node.getLocationIn(source).getEnd();
        // The length check keeps charAt in range when the node ends exactly at the end of the
        // source.
        if (endIdx < source.length() && source.charAt(endIdx) == '\n') {
            endIdx++;
        }
        return endIdx;
    }

    /**
     * Goes down two levels: the root's first type-14 child, then that node's first type-6 child.
     */
    public static AstNode getMainObjectDefNode(AstNode rootNode) {
        AstNode classNode = rootNode.findChild(type(14));
        return classNode.findChild(type(6));
    }

    /**
     * Collects each node's getIdentifier into a HashSet, so duplicate names collapse and order is
     * lost. An empty list returns the immutable Collections.emptySet(), so callers cannot add to
     * the result in that case.
     */
    public static Set<String> getIdentifiers(List<AstNode> nodes) {
        if (nodes.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> idents = new HashSet<>();
        for (AstNode node : nodes) {
            idents.add(JavaParserHelper.getIdentifier(node));
        }
        return idents;
    }

    /**
     * Finds the parameter by identifier name and takes the sibling after next as its assigned
     * value. A type-162 value contributes every type-139 node under it. A type-28 value
     * contributes its first child, but only if that child is type 139. Quotes are stripped, and
     * the LinkedHashSet keeps first-seen order while dropping repeats, so values a, b, a yield [a,
     * b].
     */
    public static Collection<String> getAnnotationArrayValues(AstNode annotation, String paramName) {
        Set<String> values = new LinkedHashSet<>();

        AstNode paramNode = annotation.find(javaIdentifierName(paramName));
        // A missing parameter or a missing value returns the immutable empty set instead of the
        // LinkedHashSet built here.
        if (paramNode == NOT_FOUND) {
            return Collections.emptySet();
        }
        AstNode assignRightNode = paramNode.getNextSibling().getNextSibling();
        if (assignRightNode == NOT_FOUND) {
            return Collections.emptySet();
        }
        if (assignRightNode.getType() == 162) {
            List<AstNode> annotationItems = assignRightNode.findAll(type(139));
            for (AstNode annotationItem : annotationItems) {
                values.add(trimQuotes(annotationItem.getText()));
            }
        } else if (assignRightNode.getType() == 28
                && assignRightNode.getFirstChild().getType() == 139) {
            values.add(trimQuotes(assignRightNode.getFirstChild().getText()));
        }
        return values;
    }

    /**
     * Prefers the first type-139 node anywhere under the annotation. Otherwise it returns the last
     * child of the first type-59 node.
     */
    public static AstNode getAnnotationParamValue(AstNode annotation) {
        AstNode value = annotation.find(type(139));
        if (value != NOT_FOUND) {
            return value;
        }
        value = annotation.find(type(59));
        return value.getLastChild();
    }

    /**
     * Returns the first node of the requested type whose grandparent, reached with
     * getNthParent(2), is type 159, or NOT_FOUND if none is. The int parameter named type does not
     * hide the imported type predicate, because Java looks up method names separately from
     * variables.
     */
    public static AstNode getAnnotationDefaultParamValue(AstNode annotation, int type) {
        List<AstNode> values = annotation.findAll(type(type));
        for (AstNode value : values) {
            if (value.getNthParent(2).getType() == 159) {
                return value;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Handles two shapes. A direct type-28 child is used whatever paramName is. Otherwise the
     * first type-160 child counts only when its type-58 child's text equals paramName. Either way
     * the result is the first type-59 or type-58 node inside the value.
     */
    public static AstNode getIdentOrDotForAnnotationParamValue(AstNode annotation, String paramName) {
        AstNode value = annotation.findChild(type(28));
        if (value != NOT_FOUND) {
            return value.find(types(59, 58));
        }
        AstNode valuePair = annotation.findChild(type(160));
        if (valuePair == NOT_FOUND || !valuePair.findChild(type(58)).getText().equals(paramName)) {
            return NOT_FOUND;
        }
        return valuePair.findChild(types(28)).find(types(59, 58));
    }

    public static AstNode getIdentOrDotForAnnotationParamValue(AstNode annotation) {
        return getIdentOrDotForAnnotationParamValue(annotation, "value");
    }

    /**
     * Deletes only the node's own span; surrounding indentation and line breaks stay, unlike a
     * range built from getDeepBeginIndex and getDeepEndIndex.
     */
    public static void removeAnnotation(AstNode annotationNode, StringBuilder source) {
        Location loc = annotationNode.getLocationIn(source);

        source.delete(loc.getStart(), loc.getEnd());
    }

    /**
     * Replaces the type-58 child of the root's first type-14 child with className. Every later
     * offset in source shifts by the length difference, so locations taken before the call no
     * longer apply.
     */
    public static void classNameToSource(StringBuilder source, String className, AstNode rootNode) {
        AstNode classNode = rootNode.findChild(type(14));
        AstNode classNameNode = classNode.findChild(type(58));
        Location location = classNameNode.getLocationIn(source);
        source.replace(location.getStart(), location.getEnd(), className);
    }

    /**
     * Covers three cases. With no type-16 node and a non-empty name, "package a.b;\n\n" is
     * inserted at offset 0 for a.b. With a node and a null or empty name, the node's span is
     * deleted. Otherwise the span is replaced by the new declaration. With no node and an empty
     * name, nothing changes.
     */
    public static void packageToSource(StringBuilder source, String packageName, AstNode rootNode) {
        AstNode packageNode = rootNode.find(type(16));
        if (packageNode == NOT_FOUND) {
            if (!Strings.isNullOrEmpty(packageName)) {
                source.insert(0, "package " + packageName + ";\n\n");
            }
        } else {
            Location loc = packageNode.getLocationIn(source);
            if (Strings.isNullOrEmpty(packageName)) {
                source.replace(loc.getStart(), loc.getEnd(), "");
            } else {
                // The replaced range runs to the end of the first semicolon location when one is
                // found, because the new text supplies its own ';'. If none is found, it ends at
                // the node's end.
                Location semiLoc = JavaParser.getFirstSemicolonLocation(packageNode, source);
                source.replace(loc.getStart(), semiLoc != null ? semiLoc.getEnd() : loc.getEnd(), "package " + packageName + ";");
            }
        }
    }

    /**
     * Removes at most one leading and one trailing double quote, each on its own. "\"abc\"" and
     * "\"abc" both become abc, and inner quotes stay.
     */
    public static String trimQuotes(String s) {
        return s.replaceAll("^\"|\"$", "");
    }

    /**
     * Collects the quote-trimmed text of each type-28 node's direct type-139 child, in findAll
     * order. Expressions without such a child are skipped, and duplicates are kept, unlike
     * getAnnotationArrayValues.
     */
    public static List<String> getAnnotationParamValueAll(AstNode annotation) {
        List<AstNode> exprs = annotation.findAll(type(28));
        List<String> result = new ArrayList<>();
        for (AstNode expr : exprs) {
            AstNode literal = expr.findChild(type(139));
            if (literal != NOT_FOUND) {
                result.add(JavaParserHelper.trimQuotes(literal.getText()));
            }
        }
        return result;
    }

    /**
     * Looks for the requested type only among the direct children of the node's type-5 child.
     */
    public static boolean hasModifier(AstNode node, int modifier) {
        AstNode modifiers = node.findChild(type(5));
        AstNode mdf = modifiers.findChild(type(modifier));
        return mdf != NOT_FOUND;
    }

    public static AstNode getMainClassDef(AstNode node) {
        return node.findChild(new AstNodePredicate() {
            @Override
            public boolean apply(AstNode input) {
                return isMainClassDef(input);
            }
        });
    }

    /**
     * The short-circuit order rejects null before isPublic reads the node's children. The rest
     * requires the type-62 modifier, node type 14 and a parent of type 0.
     */
    public static boolean isMainClassDef(AstNode node) {
        return node != null && isPublic(node) && node.getType() == 14 && node.getParent().getType() == 0;
    }

    public static boolean isPublic(AstNode t) {
        return hasModifier(t, 62);
    }

    public static String getAnnotationIdentifierFromFQN(AstNode t) {
        AstNode dot = t.findChild(type(59));
        return dot.findChild(type(58)).getText();
    }

    /**
     * Returns only the direct type-159 children of the node's type-5 child.
     */
    public static List<AstNode> getAnnotations(AstNode t) {
        AstNode modifiers = t.findChild(type(5));
        return modifiers.findChildren(type(159));
    }

    @Nonnull
    public static AstNode getChild(AstNode node, int index) {
        // Each loop step moves one sibling to the right, so index 0 is the first child and index 2
        // the third.
        AstNode child = node.getFirstChild();
        for (int i = 0; i < index; i++) {
            child = child.getNextSibling();
        }
        return child;
    }

    /**
     * Visits the first child's subtree, then the node itself, then each later sibling's subtree.
     * For A with children B and C, the order is B, A, C. The NOT_FOUND check stops the recursion
     * at leaves and after the last sibling.
     */
    public static void inOrderTraverse(AstNode t, Function<AstNode, ?> function) {
        if (NOT_FOUND.equals(t)) {
            return;
        }
        AstNode child = t.getFirstChild();
        inOrderTraverse(child, function);
        function.apply(t);
        while (child != NOT_FOUND) {
            child = child.getNextSibling();
            inOrderTraverse(child, function);
        }
    }

    @Nullable
    public static String getLastPartValue(AstNode fetchType) {
        // Type 58 yields its own text. A type-59 node with children yields its last child's text.
        // Anything else, including a childless type-59 node, yields null.
        int nodeType = fetchType.getType();
        if (nodeType == 58) {
            return fetchType.getText();
        } else if (nodeType == 59 && !fetchType.getChildren().isEmpty()) {
            return fetchType.getLastChild().getText();
        } else {
            return null;
        }
    }

    /**
     * Scans back to just after the nearest '\r' or '\n', returning where the line containing
     * currIdx starts. For "ab\ncd" and 4 it returns 3, and offsets at or below zero return 0.
     */
    public static int getLineStartIndex(CharSequence contents, int currIdx) {
        if (currIdx <= 0) {
            return 0;
        }
        char curChar = contents.charAt(currIdx - 1);
        while (currIdx > 0 && curChar != '\r' && curChar != '\n') {
            currIdx--;
            curChar = currIdx > 0 ? contents.charAt(currIdx - 1) : '\0';
        }
        // An index sitting on the '\n' of a CRLF pair stops at once on the '\r'. It is moved past
        // the '\n', so "ab\r\ncd" with 3 gives 4.
        if (curChar == '\r' && currIdx < contents.length() && contents.charAt(currIdx) == '\n') {
            currIdx++;
        }
        return currIdx < 0 ? 0 : currIdx;
    }

    /**
     * Builds an insertion-ordered map from names to raw source text. An unnamed type-28 child is
     * stored under the literal key "defaultParamKey". Then each type-160 child adds its first
     * type-58 name with its first type-28, 159 or 162 child. Pairs missing either part are
     * skipped, and a repeated name keeps its first position but takes the later value.
     */
    public static LinkedHashMap<String, String> getExistingParams(AstNode annotation, StringBuilder source) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        AstNode expr = annotation.findChild(type(28));
        if (expr != NOT_FOUND) {
            params.put("defaultParamKey", getText(expr, source));
        }

        List<AstNode> valuePair = annotation.findChildren(type(160));
        for (AstNode child : valuePair) {
            AstNode ident = child.find(type(58));
            if (ident == NOT_FOUND) continue;

            AstNode childValue = child.findChild(types(28, 159, 162));
            if (childValue == NOT_FOUND) continue;

            params.put(ident.getText(), getText(childValue, source));
        }
        return params;
    }

    public static String getText(AstNode node, StringBuilder source) {
        // The text is cut from the builder at the range SourceParser.getLocationEx reports, so
        // edits already made to the builder show in the result.
        Location location = SourceParser.getLocationEx(node, source);
        return source.substring(location.getStart(), location.getEnd());
    }

    public static String getVarValue(AstNode varNode) {

        // Reads the first grandchild of the type-80 child. Type 139 gives its text without
        // surrounding quotes, and types 137, 140, 141 and 142 give their text unchanged. Any other
        // type, or no type-80 child, gives null.
        AstNode assign = varNode.findChild(type(80));
        if (assign == NOT_FOUND) {
            return null;
        }
        AstNode value = assign.getFirstChild().getFirstChild();
        switch (value.getType()) {
            case 139:
                return trimDoubleQuotes(value.getText());
            case 137:
            case 140:
            case 141:
            case 142:
                return value.getText();
            default:
                return null;
        }
    }

    /**
     * Splits a parameter list on the commas outside angle brackets, so "Map<String, List<Long>> m,
     * int n" gives "Map<String, List<Long>> m" and " int n".
     */
    public static String[] splitParameters(String parameters) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < parameters.length(); i++) {
            char ch = parameters.charAt(i);
            // Only angle brackets change depth; a comma splits only when every '<' seen so far has
            // been matched by a '>'.
            if (ch == '<') {
                depth++;
            } else if (ch == '>') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parts.add(parameters.substring(start, i));
                start = i + 1;
            }
        }
        // The remainder is always added, so an empty string gives one empty element and a trailing
        // comma gives a final empty element. Pieces keep their surrounding whitespace.
        parts.add(parameters.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Uses the same pattern as trimQuotes: strips one leading and one trailing double quote.
     */
    private static String trimDoubleQuotes(String string) {
        return string.replaceAll("^\"|\"$", "");
    }
}
