/*
 * Static helpers that find nodes in a Node2 tree by numeric type, read their text, and edit a
 * StringBuilder holding the source through node text ranges. Absence is tested by comparing with
 * Node2.NULL_NODE rather than null. An edit shifts the text after it, so ranges taken before the
 * edit describe the old buffer.
 */
package com.telsaria.studio.backend.javaparse;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.common.TextRange;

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

public class NodeUtils {

    /**
     * Backs up from the first child's start, or the node's own start if it has no children, over
     * at most four spaces, then one '\n' and one '\r'. In "a\r\n    b" with b at 7, the result is
     * 1, the end of "a". With five spaces the newline is not reached.
     */
    public static int getLineStart(StringBuilder textBuffer, Node2 node) {
        if (node.getFirstChild() != Node2.NULL_NODE)
            node = node.getFirstChild();
        int start = node.getTextRange(textBuffer).getStart();
        //end of previous line
        int lexem = 1;
        // The start - 1 >= 0 check stops the backward scan at the buffer's first character.
        while (lexem <= 4 && start - 1 >= 0 && textBuffer.charAt(start -1) == ' ') {
            start--;
            lexem++;
        }
        if (start > 0 && textBuffer.charAt(start -1) == '\n')
            start--;
        if (start > 0 && textBuffer.charAt(start -1) == '\r')
            start--;
        return start;
    }

    public static String getIdentifier(Node2 node) {
        // Looks only at direct children; getChildIdentifier below searches the whole subtree for
        // the first type-58 node.
        return node.findChild(NodeFilters.ofType(58)).getText();
    }

    public static String getChildIdentifier(Node2 node) {
        return node.findDescendant(NodeFilters.ofType(58)).getText();
    }

    /**
     * @param node first node in formatting subtree
     * @return end offset of the subtree
     */
    public static int getEndOffset(StringBuilder textBuffer, Node2 node) {
        // Follows next siblings to the last one and uses its end. A single trailing '\n' is
        // included; a subtree that ends the buffer ends there.
        Node2 lastNode = node;
        // The subtree is the given node plus every sibling after it.
        while (lastNode.getNextSibling() != Node2.NULL_NODE)
            lastNode = lastNode.getNextSibling();
        int end = lastNode.getTextRange(textBuffer).getEnd();
        int index = end;
        // The length check keeps a subtree that ends the buffer from reading past it.
        if (index < textBuffer.length() && textBuffer.charAt(index) == '\n')
            index++;
        return index;
    }

    public static Node2 getPackageNode(Node2 rootNode) {
        return rootNode.findDescendant(NodeFilters.ofType(14)).findDescendant(NodeFilters.ofType(6));
    }

    /**
     * An empty list returns the immutable empty set; otherwise equal identifiers collapse into one
     * entry.
     */
    public static Set<String> toNameSet(List<Node2> nodes) {
        if (nodes.isEmpty())
            return Collections.emptySet();
        Set<String> names = new HashSet<>();
        for (Node2 node : nodes) {
            names.add(getIdentifier(node));
        }
        return names;
    }

    /**
     * Collects the unquoted values of the named annotation parameter,
     * given either as a single value or as an array of values.
     */
    public static Collection<String> getAnnotationClassNames(Node2 annotationNode, String name) {
        // A LinkedHashSet keeps first-seen order and drops repeated values.
        Set<String> classNames = new LinkedHashSet<>();

        Node2 namedParam = annotationNode.findChild(NodeFilters.named(name));
        if (namedParam == Node2.NULL_NODE)
            return Collections.emptySet();

        // The value is taken as the node two siblings after the name node.
        Node2 paramValue = namedParam.getNextSibling().getNextSibling();
        if (paramValue == Node2.NULL_NODE) {
            return Collections.emptySet();
        }

        // Type 162 yields every type-139 child, and type 28 whose first child is type 139 yields
        // one value. Any other shape returns an empty set.
        if (paramValue.getType() == 162) {
            for (Node2 tab : paramValue.findChildren(NodeFilters.ofType(139))) {
                classNames.add(unquote(tab.getText()));
            }

        } else if (paramValue.getType() == 28 &&
                paramValue.getFirstChild().getType() == 139) {
            classNames.add(unquote(paramValue.getFirstChild().getText()));
        }

        return classNames;
    }

    public static Node2 findParamsNode(Node2 subrootNode) {
        Node2 formalParams = subrootNode.findChild(NodeFilters.ofType(139));
        if (formalParams != Node2.NULL_NODE) {
            return formalParams;
        } else {
            // If there is no type-139 child, the node just before the first type-59 child is
            // returned.
            return subrootNode.findChild(NodeFilters.ofType(59)).getPreviousSibling();
        }
    }

    public static Node2 findChildOfType(Node2 node, int nodeType) {
        Node2 child = node.findChild(NodeFilters.ofType(nodeType));
        // The first type-nodeType child is returned only when getChild(2) on it has type 159;
        // otherwise the result is NULL_NODE.
        if (child != Node2.NULL_NODE && child.getChild(2).getType() == 159) {
            return child;
        }
        return Node2.NULL_NODE;
    }

    public static Node2 findValueNode(Node2 subrootNode) {
        return findNamedValue(subrootNode, "value");
    }

    /**
     * Removes exactly the node's text range, leaving surrounding whitespace and line breaks in
     * place.
     */
    public static void deleteNode(Node2 valueNode, StringBuilder textBuffer) {
        TextRange range = valueNode.getTextRange(textBuffer);
        textBuffer.delete(range.getStart(), range.getEnd());
    }

    public static void replaceName(StringBuilder textBuffer, String newName, Node2 subRoot) {
        // Targets the first type-58 descendant inside the first type-14 descendant and replaces
        // only that name's range.
        Node2 name = subRoot.findDescendant(NodeFilters.ofType(14)).findDescendant(NodeFilters.ofType(58));
        TextRange range = name.getTextRange(textBuffer);
        textBuffer.replace(range.getStart(), range.getEnd(), newName);
    }

    /**
     * Four cases: no package node and an empty name does nothing, no node prepends a package line
     * and blank line, an empty name removes the definition, and otherwise the definition is
     * replaced up to the statement end, falling back to the definition's end when
     * getStatementRange gives null.
     */
    public static void setPackage(StringBuilder textBuffer, String packageName, Node2 rootNode) {
        Node2 packageNode = rootNode.findChild(NodeFilters.ofType(16));
        if (packageNode == Node2.NULL_NODE) {
            if (!Strings.isNullOrEmpty(packageName)) {
                textBuffer.insert(0, "package " + packageName + ";\n\n");
            }
        } else {
            TextRange packageDefRange = packageNode.getTextRange(textBuffer);
            if (Strings.isNullOrEmpty(packageName)) {
                textBuffer.replace(packageDefRange.getStart(), packageDefRange.getEnd(), "");
            } else {
                TextRange packageRange = JavaSourceEditor.getStatementRange(packageNode, textBuffer);
                int end = packageRange != null ? packageRange.getEnd() : packageDefRange.getEnd();
                textBuffer.replace(packageDefRange.getStart(), end, "package " + packageName + ";");
            }
        }
    }

    public static String unquote(String tabStr) {
        // Strips at most one double quote at each end, so "\"a\"b\"" becomes "a\"b" and inner
        // quotes stay.
        return tabStr.replaceAll("^\"|\"$", "");
    }

    public static List<String> getImportNames(Node2 tree) {
        // Only direct type-28 children are read, and those without a type-139 descendant are
        // skipped.
        List<Node2> importNodes = tree.findChildren(NodeFilters.ofType(28));
        List<String> imports = new ArrayList<>();
        for (Node2 importNode : importNodes) {
            Node2 child = importNode.findDescendant(NodeFilters.ofType(139));
            if (child != Node2.NULL_NODE)
                imports.add(unquote(child.getText()));
        }
        return imports;
    }

    public static boolean hasMemberOfKind(Node2 typeClassBody, int kind) {
        return typeClassBody.findDescendant(NodeFilters.ofType(5)).findDescendant(NodeFilters.ofType(kind)) != Node2.NULL_NODE;
    }


    public static Node2 findMatching(Node2 n) {
        return n.findDescendant(new NodeMatcher(n));
    }

    public static boolean isTopLevelAnnotation(Node2 node) {
        // A null node gives false before any lookup is made on it.
        return node!=null && hasAnnotationModifier(node) && node.getType() == 14 &&
                node.getParent().getType() == 0;
    }

    public static boolean hasAnnotationModifier(Node2 annotationDef) {
        return hasMemberOfKind(annotationDef, 62);
    }


    public static String getDottedName(Node2 node) {
        return node.findDescendant(NodeFilters.ofType(59))
                .findDescendant(NodeFilters.ofType(58))
                .getText();
    }

    public static List<Node2> getAnnotationArgs(Node2 node) {
        return node.findDescendant(NodeFilters.ofType(5)).findDescendants(NodeFilters.ofType(159));
    }

    @Nonnull
    public static Node2 getNthSibling(Node2 node, int i) {
        // Index 0 returns the first child, and i = 2 follows two next-sibling links to the third
        // child.
        Node2 ret = node.getFirstChild();
        for (int j = 0; j < i; j++)
            ret = ret.getNextSibling();
        return ret;
    }

    /**
     * Visits in order: the first child's subtree, then the root, then each later sibling's
     * subtree. Children A and B of R give A, R, B. The loop ends after walking NULL_NODE, which
     * returns at once.
     */
    public static void walk(Node2 root, Function<Node2, ?> walker) {
        if (Node2.NULL_NODE.equals(root)) return;
        Node2 n = root.getFirstChild();
        walk(n, walker);
        walker.apply(root);
        while (n != Node2.NULL_NODE) {
            n = n.getNextSibling();
            walk(n, walker);
        }
    }

    @Nullable
    public static String getSimpleNameText(Node2 node) {
        // A type-58 node gives its own text; a type-59 node with children gives its previous
        // sibling's text; anything else gives null.
        if (node.getType() == 58) {
            return node.getText();
        }
        if (node.getType() == 59 &&
                !node.getChildren().isEmpty()) {
            return node.getPreviousSibling().getText();
        }
        return null;
    }

    /**
     * Finds the start index of the line containing the given position
     * @param s the source
     * @param startPos the character index to start searching
     * @return the line start index, 0 if there is no preceding line break
     */
    public static int findLineStartIndex(CharSequence s, int startPos) {
        if (startPos <= 0)
            return 0;

        int pos = startPos;
        char prevChar = s.charAt(pos - 1);
        // Steps back until the character before pos is '\r' or '\n'; '\0' ends the scan at 0. In
        // "ab\ncd" startPos 4 gives 3.
        while (pos > 0 && prevChar != '\r' && prevChar != '\n') {
            pos--;
            prevChar = pos > 0 ? s.charAt(pos - 1) : '\0';

        }
        // When the scan stops right after '\r' and a '\n' follows, pos moves past it. In
        // "ab\r\ncd" startPos 3 gives 4.
        if (prevChar == '\r' && pos < s.length() && s.charAt(pos) == '\n') {
            // Windows style
            pos++;
        }
        return pos < 0 ? 0 : pos;
    }

    public static LinkedHashMap<String, String> getAnnotationParams(Node2 ann, StringBuilder buf) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first type-28 descendant's text, if any, is stored under the key "defaultParamKey".
        Node2 defaultValueNode = ann.findDescendant(NodeFilters.ofType(28));
        if (defaultValueNode != Node2.NULL_NODE) {
            params.put("defaultParamKey", getNodeText(defaultValueNode, buf));
        }

        // Pairs lacking a type-58 key child or a type-28, 159 or 162 value are skipped. A repeated
        // key overwrites the value but keeps its first position.
        for (Node2 pair : ann.findDescendants(NodeFilters.ofType(160))) {
            Node2 keyNode = pair.findChild(NodeFilters.ofType(58));
            if (keyNode == Node2.NULL_NODE) {
                continue;
            }
            Node2 valueNode =  pair.findDescendant(NodeFilters.ofTypes(28, 159, 162));
            if (valueNode == Node2.NULL_NODE) {
                continue;
            }
            params.put(keyNode.getText(), getNodeText(valueNode, buf));
        }
        return params;
    }

    public static String getNodeText(Node2 node, StringBuilder buf) {
        // The substring is cut from the buffer using the span from
        // AbstractSourceEditor.getTextSpan.
        TextRange r = AbstractSourceEditor.getTextSpan(node, buf);
        return buf.substring(r.getStart(), r.getEnd());
    }


    public static Node2 findNamedValue(Node2 n, String name) {
        // A type-28 descendant wins without any name check; otherwise only the first type-160
        // descendant is compared with name.
        Node2 values = n.findDescendant(NodeFilters.ofType(28));
        if (values != Node2.NULL_NODE) {
            return values.findChild(NodeFilters.ofTypes(59, 58));
        }
        Node2 valuePair = n.findDescendant(NodeFilters.ofType(160));
        if (valuePair != Node2.NULL_NODE && valuePair.findDescendant(NodeFilters.ofType(58)).getText().equals(name)) {
            return valuePair.findDescendant(NodeFilters.ofTypes(28)).findChild(NodeFilters.ofTypes(59, 58));
        }
        return Node2.NULL_NODE;
    }


}
