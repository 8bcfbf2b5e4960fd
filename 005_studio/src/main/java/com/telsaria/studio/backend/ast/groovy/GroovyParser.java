/*
 * Groovy form of the shared SourceParser. It turns source text into an AstNode tree through
 * AstGenerator and reads or edits that text by finding nodes of numeric types and using their
 * locations. Edits such as removeInterface and addMethod first reparse the current StringBuilder
 * contents, then change it in place by character offset. Those offsets only hold for the text they
 * were computed from. Names are rebuilt from nodes with NameBuilder. getAncestor resolves a simple
 * superclass name through getAllImports, which also adds wildcard package contents and the file's
 * own package.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.google.common.base.Function;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class GroovyParser extends SourceParser {

    private AstGenerator astGenerator;
    /**
     * baseSources and project are used only to hand to getPackageContents when expanding wildcard
     * and same-package imports.
     */
    private BaseSources baseSources;
    private Project project;

    public GroovyParser(AstGenerator astGenerator, Console console, BaseSources baseSources,
                        Project project) {
        // GroovySourceTokens gives the superclass the node type ids for this grammar, while
        // astGenerator is also kept in a field so getAncestor can ask it for a GROOVY root
        // directly.
        super(astGenerator, console, new GroovySourceTokens());
        this.astGenerator = astGenerator;
        this.baseSources = baseSources;
        this.project = project;
    }

    @Override
    @Nullable
    public String getAncestor(String source, String sourceName) {
        AstNode rootNode = astGenerator.getRootNode(source, sourceName, SourceType.GROOVY);
        AstNode extendsClauseNode = rootNode.find(new ClassDeclarationFilter(this));
        AstNode firstChild = extendsClauseNode.getFirstChild();
        String ancestorName;
        // Type 87 (what ident() returns in GroovySourceTokens) is a plain name whose text is the
        // ancestor; any other first child is a compound name rebuilt by walking it with
        // NameBuilder.
        if (firstChild.getType() == 87) {
            ancestorName = firstChild.getText();
        } else {
            StringBuilder sb = new StringBuilder();
            traverse(firstChild, new NameBuilder(sb));
            ancestorName = sb.toString();
        }

        if (ancestorName == null || ancestorName.isEmpty()) {
            return null;
        }

        // A dotted name is taken as already qualified. Otherwise the first import ending in '.'
        // plus the name wins, so "Base" with import "x.y.Base" gives "x.y.Base"; with no match the
        // simple name is returned.
        if (ancestorName.contains(".")) {
            return ancestorName;
        }
        for (String anImport : getAllImports(rootNode)) {
            if (anImport.endsWith("." + ancestorName)) {
                return anImport;
            }
        }
        return ancestorName;
    }

    @Override
    public AstNode getRootNode(String source, String sourceName) {
        return getRootNode(source, sourceName, SourceType.GROOVY);
    }

    @Override
    public AstNode getClassNameNode(AstNode rootNode) {
        // Takes the first type-13 node anywhere in the tree and returns its first direct child of
        // type 87; if there is none the result is NOT_FOUND.
        for (AstNode node : rootNode.find(AstNodePredicates.type(13)).getChildren()) {
            if (node.getType() == 87) {
                return node;
            }

        }
        return AstNode.NOT_FOUND;
    }

    @Override
    protected String buildName(AstNode begin) {
        StringBuilder sb = new StringBuilder();
        traverse(begin, new NameBuilder(sb));
        return sb.toString();
    }

    @Override
    public Location getFirstSemicolonLocationImpl(AstNode packageNode, String source) {
        // Every type-128 node under the package node is collected and only the first is used; with
        // none the method returns null rather than NOT_FOUND.
        List<AstNode> semiList = packageNode.findAll(AstNodePredicates.type(128));
        if (!semiList.isEmpty()) {
            return semiList.get(0).getLocationIn(source);
        }
        return null;
    }

    @Override
    public List<String> getAllImports(AstNode rootNode) {
        List<String> result = new ArrayList<>();
        // Only direct children of the root are read as imports, and each one's name is rebuilt
        // from its type-90 child.
        List<AstNode> importNodes = rootNode.findChildren(AstNodePredicates.type(29));
        for (AstNode importNode : importNodes) {
            AstNode importName = importNode.findChild(AstNodePredicates.type(90));
            StringBuilder sb = new StringBuilder();
            traverse(importName, new NameBuilder(sb));
            String declaredImport = sb.toString();
            result.add(declaredImport);
            // A wildcard entry is kept as written and followed by whatever getPackageContents
            // returns for it.
            if (declaredImport.endsWith("*")) {
                result.addAll(getPackageContents(declaredImport, baseSources, project));
            }
        }
        AstNode packageNode = rootNode.findChild(AstNodePredicates.type(16));
        // The package name is the second child of the root's type-16 node. The name plus ".*" is
        // added like a wildcard import, so "package a.b" adds "a.b.*" and that package's contents.
        AstNode packageNameNode = packageNode.getFirstChild().getNextSibling();
        StringBuilder sb = new StringBuilder();
        traverse(packageNameNode, new NameBuilder(sb));
        String declaredImport = sb.append(".*").toString();
        // An empty package name leaves just ".*", which is skipped.
        if (!declaredImport.equals(".*")) {
            result.add(declaredImport);
            result.addAll(getPackageContents(declaredImport, baseSources, project));
        }
        return result;
    }

    @Override
    public boolean isValid(String source, String sourceName) {
        AstNode root = getRootNode(source, sourceName);
        // The text counts as valid when either a class name node or an interface name node is
        // found.
        return getClassNameNode(root) != AstNode.NOT_FOUND ||
                getInterfaceNameNode(root) != AstNode.NOT_FOUND;
    }

    @Nullable
    @Override
    public AstNode findClassAnnotation(String source, String sourceName, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected AstNode findInterfaceNode(String name, AstNode implementsNode) {
        return implementsNode.find(AstNodePredicates.sourceIdentifierName(87, name));
    }

    @Override
    public boolean removeInterface(StringBuilder source, String sourceName, String interfaceFqn) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(13));
        // Matching is by simple name: "a.b.Runnable" becomes "Runnable", and a name with no dot is
        // used whole, since lastIndexOf gives -1.
        String name = interfaceFqn.substring(interfaceFqn.lastIndexOf('.') + 1);

        AstNode implementsNode = classNode.findChild(AstNodePredicates.type(19));
        AstNode interfaceNode = findInterfaceNode(name, implementsNode);
        if (interfaceNode == AstNode.NOT_FOUND) {
            return false;
        }
        Location implLoc = implementsNode.getLocationIn(source);
        List<AstNode> children = implementsNode.getChildren();
        // The interface's parent is looked up among the implements clause's children to learn
        // whether it is the first entry.
        int index = children.indexOf(interfaceNode.getParent());
        boolean isFirst = index == 0;
        // With a single entry the whole implements clause span is deleted.
        if (children.size() == 1) {
            source.replace(implLoc.getStart(), implLoc.getEnd(), "");
            return true;
        }
        Location loc = interfaceNode.getLocationIn(source);
        int beginIdx = loc.getStart();
        int endIdx = loc.getEnd();
        // Generic arguments after the name are removed with it by moving the end to where they
        // end.
        AstNode typeArguments = interfaceNode.findChild(AstNodePredicates.type(70));
        if (typeArguments != AstNode.NOT_FOUND) {
            endIdx = typeArguments.getLocationIn(source).getEnd();
        }
        // Whitespace before the name is dropped. The first entry also loses the spaces and the one
        // character after it. Any later entry loses the one character before it. Both cases turn
        // "implements A, B" into "implements B" or "implements A".
        for (; Character.isWhitespace(source.charAt(beginIdx - 1)); beginIdx--) {}
        if (isFirst) {
            for (; source.charAt(endIdx) == ' '; endIdx++) {}
            endIdx++;
        } else {
            beginIdx--;
        }
        // For "implements A, B" with A at 11 to 12, beginIdx backs up to 10 and endIdx moves past
        // the comma to 13, so " A," is cut.
        source.replace(beginIdx, endIdx, "");
        return true;
    }

    @Override
    public int addMethod(StringBuilder source, String sourceName, String modifiersAndType, String name, String[] signature, String[] paramNames) {
        int insertPos = 0;
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        // The method goes into the first type-6 node found; with none, or an insert position of 0,
        // the text is unchanged and 0 is returned.
        AstNode objNode = rootNode.find(AstNodePredicates.type(6));
        if (objNode != AstNode.NOT_FOUND) {
            insertPos = getInsertPosForMethodNode(source, objNode);
            if (insertPos != 0) {
                StringBuilder sb = new StringBuilder();
                // The stub is an indented header with an empty body: "public void" and "run" give
                // "\n    public void run(", then the parameters from fillMethodSignature, then ")
                // {\n    }\n".
                sb.append("\n    ").append(modifiersAndType)
                        .append(" ").append(name).append("(");
                fillMethodSignature(signature, paramNames, sb);
                sb.append(") {\n");
                sb.append("    }\n");

                source.insert(insertPos, sb.toString());

                // Only signature types containing a dot get imports, and addImports works from
                // rootNode as parsed before the insertion. The count it returns is added to
                // insertPos, which keeps the result on the method text when that many characters
                // were inserted before it.
                int charactersAdded = addImports(source, rootNode, Arrays.stream(signature)
                        .filter(type -> type.indexOf('.') >= 0)
                        .collect(Collectors.toList()));
                insertPos += charactersAdded;
            }
        }
        return insertPos;
    }

    public int getInsertPosForMethodNode(StringBuilder source, AstNode objNode) {
        // Only direct method children of the body count, and positions are taken in the current
        // source text.
        List<AstNode> methodNodes = objNode.findChildren(AstNodePredicates.type(8));
        if (methodNodes.isEmpty()) {
            Location loc = objNode.getLocationIn(source);
            // Without methods it scans back from the body's last character to the nearest
            // whitespace or '{'. In "{\n}" that is the newline, so the stub lands before it.
            int end = loc.getEnd() - 1;
            char currChar = source.charAt(end);
            while (end > 0 && !Character.isWhitespace(currChar) && currChar != '{') {
                end--;
                currChar = source.charAt(end);
            }
            return end;
        }
        AstNode lastMethodNode = methodNodes.get(methodNodes.size() - 1);
        Location loc = lastMethodNode.getLocationIn(source);
        int end = loc.getEnd();
        // With methods it moves forward from the last method's end until the character just before
        // the position is whitespace; a method ending in "}\n" gives the index just after that
        // newline.
        while (end < source.length() && !Character.isWhitespace(source.charAt(end - 1))) {
            end++;
        }
        return end;
    }

    @Override
    protected int getInsertPosForImport(AstNode rootNode, String source) {
        int insertPos = super.getInsertPosForImport(rootNode, source);
        // A base position of 0 is passed through; any other is moved forward to the next
        // whitespace character, so the import goes after the token found there.
        if (insertPos == 0) {
            return 0;
        }

        char currChar = source.charAt(insertPos);
        while (!Character.isWhitespace(currChar)) {
            insertPos++;
            currChar = source.charAt(insertPos);
        }
        return insertPos;

    }

    @Override
    public SourceType getSourceType() {
        return SourceType.GROOVY;
    }

    @Override
    protected String generateImport(String importFQN) {
        // Groovy imports are generated without a semicolon, each ending in a newline.
        return "import " + importFQN + "\n";
    }

    @Override
    public AstNode getExprClassAnnotation(StringBuilder sb, String annotationName) {
        AstNode rootNode = getRootNode(sb.toString(), "");
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(13));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        // The annotation is found through an identifier "Service" in the class modifiers. Its
        // parent is the annotation node, and the first type-90 node below that is returned.
        AstNode serviceAnnotation = modifiers.find(AstNodePredicates.sourceIdentifierName(87, "Service"))
                .getParent();
        if (serviceAnnotation != AstNode.NOT_FOUND) {
            return serviceAnnotation.find(AstNodePredicates.type(90));
        }
        return AstNode.NOT_FOUND;
    }

    @Override
    public String generatePackage(String packageString) {
        // No semicolon or newline is added to the declaration.
        return "package " + packageString;
    }

    /**
     * Rebuilds a type or package name from the Groovy token types of the visited nodes.
     */
    public static class NameBuilder implements Function<AstNode, Void> {

        private StringBuilder sb;

        public NameBuilder(StringBuilder sb) {
            this.sb = sb;
        }

        @Override
        public Void apply(AstNode input) {
            // Node types not listed append nothing. The builder only accumulates into the
            // StringBuilder it was given, so callers make a fresh one for each name.
            switch (input.getType()) {
                case 87:
                    sb.append(input.getText());
                    break;
                case 90:
                    sb.append('.');
                    break;
                case 17:
                case 85:
                    sb.append('[');
                    break;
                case 86:
                    sb.append(']');
                    break;
                case 113:
                    sb.append('*');
                    break;
                case 109:
                    sb.append("int");
                    break;
                case 108:
                    sb.append("short");
                    break;
                case 111:
                    sb.append("long");
                    break;
                case 107:
                    sb.append("char");
                    break;
                case 106:
                    sb.append("byte");
                    break;
                case 110:
                    sb.append("float");
                    break;
                case 112:
                    sb.append("double");
                    break;
                case 105:
                    sb.append("boolean");
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
