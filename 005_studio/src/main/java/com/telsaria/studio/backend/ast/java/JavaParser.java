package com.telsaria.studio.backend.ast.java;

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
import java.util.List;

import javax.annotation.Nullable;
import javax.lang.model.SourceVersion;

/**
 * Java flavour of SourceParser. The literal token ids used here are the ones of JavaTokenTypes,
 * named in JavaSourceTokens, e.g. 14 classDef, 18 extendsClause, 58 ident and 59 dot.
 */
public class JavaParser extends SourceParser {

    private AstGenerator astGenerator;
    private BaseSources baseSources;
    private Project project;

    public JavaParser(AstGenerator astGenerator, Console console, BaseSources baseSources,
                      Project project) {
        super(astGenerator, console, new JavaSourceTokens());
        this.astGenerator = astGenerator;
        this.baseSources = baseSources;
        this.project = project;
    }

    /**
     * Java keywords and the literals true, false and null, which cannot be used as names.
     */
    public static boolean isReservedKeyword(String word) {
        return word != null && SourceVersion.isKeyword(word);
    }

    /**
     * The first semicolon inside the node (for a package definition, the one ending it), or null
     * when the node has none.
     */
    @Nullable
    public static Location getFirstSemicolonLocation(AstNode node, CharSequence source) {
        List<AstNode> semiList = node.findAll(AstNodePredicates.type(JavaTokenTypes.SEMI));
        if (!semiList.isEmpty()) {
            return semiList.get(0).getLocationIn(source);
        }
        return null;
    }

    @Override
    @Nullable
    public String getAncestor(String source, String sourceName) {
        AstNode rootNode = getRootNode(source, sourceName);
        // Only the extends clause of a top-level class matches, so clauses of nested classes are
        // ignored.
        AstNode extendsClauseNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode input) {
                return input != null && input.getType() == 18 &&
                        input.getParent().getType() == 14 &&
                        input.getNthParent(2).getType() == 0;
            }
        });
        if (extendsClauseNode == AstNode.NOT_FOUND) {
            return null;
        }
        AstNode firstChild = extendsClauseNode.getFirstChild();
        String ancestorName;
        if (firstChild.getType() == 58) {
            ancestorName = firstChild.getText();
        } else {
            StringBuilder sb = new StringBuilder();
            traverse(firstChild, new NameBuilder(sb));
            ancestorName = sb.toString();
        }

        // A qualified name is returned unchanged. A simple name is resolved against the imports,
        // which include wildcard expansions and the file's own package.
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
        return getRootNode(source, sourceName, SourceType.JAVA);
    }

    @Override
    public AstNode getClassNameNode(AstNode rootNode) {
        for (AstNode node : rootNode.find(AstNodePredicates.type(14)).getChildren()) {
            if (node.getType() == 58) {
                return node;
            }
        }
        return AstNode.NOT_FOUND;
    }

    public Project getProject() {
        return project;
    }

    @Override
    public String buildName(AstNode begin) {
        StringBuilder sb = new StringBuilder();
        traverse(begin, new NameBuilder(sb));
        return sb.toString();
    }

    @Override
    public Location getFirstSemicolonLocationImpl(AstNode packageNode, String source) {
        return getFirstSemicolonLocation(packageNode, source);
    }

    @Override
    public List<String> getAllImports(AstNode rootNode) {
        // Each import is stored as written. Wildcard imports also add the package contents they
        // expand to.
        List<String> result = new ArrayList<>();
        List<AstNode> importNodes = rootNode.findChildren(AstNodePredicates.type(30));
        for (AstNode importNode : importNodes) {
            AstNode importName = importNode.findChild(AstNodePredicates.type(59));
            StringBuilder sb = new StringBuilder();
            traverse(importName, new NameBuilder(sb));
            String declaredImport = sb.toString();
            result.add(declaredImport);
            if (declaredImport.endsWith("*")) {
                result.addAll(getPackageContents(declaredImport, baseSources, project));
            }
        }
        // The file's own package counts as an implicit wildcard import. Its name follows the
        // annotations, the first child of the package definition.
        AstNode packageNode = rootNode.findChild(AstNodePredicates.type(16));
        AstNode packageNameNode = packageNode.getFirstChild().getNextSibling();
        StringBuilder sb = new StringBuilder();
        traverse(packageNameNode, new NameBuilder(sb));
        String declaredImport = sb.append(".*").toString();
        if (!declaredImport.equals(".*")) {
            result.add(declaredImport);
            result.addAll(getPackageContents(declaredImport, baseSources, project));
        }
        return result;
    }

    @Override
    public boolean isValid(String source, String sourceName) {
        AstNode root = getRootNode(source, sourceName);
        return getClassNameNode(root) != AstNode.NOT_FOUND ||
                getInterfaceNameNode(root) != AstNode.NOT_FOUND;
    }

    /**
     * True when the source's top level declares an enum.
     */
    public boolean isEnum(AstNode rootNode) {
        return rootNode.findChild(AstNodePredicates.type(154)) != AstNode.NOT_FOUND;
    }

    /**
     * The annotation node of the top-level class (or interface) whose name, simple or the last part
     * of a qualified one, is annotationName; null when there is none.
     */
    @Nullable
    @Override
    public AstNode findClassAnnotation(String source, String sourceName, String annotationName) {
        AstNode rootNode = getRootNode(source, sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        if (classNode == AstNode.NOT_FOUND) {
            classNode = rootNode.findChild(AstNodePredicates.type(15));
        }
        for (AstNode annotation : JavaParserHelper.getAnnotations(classNode)) {
            AstNode nameNode = annotation.findChild(AstNodePredicates.types(58, 59));
            if (annotationName.equals(JavaParserHelper.getLastPartValue(nameNode))) {
                return annotation;
            }
        }
        return null;
    }

    @Override
    public boolean removeInterface(StringBuilder source, String sourceName, String interfaceFqn) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        // Interfaces are matched by simple name only: "com.x.Foo" becomes "Foo".
        String name = interfaceFqn.substring(interfaceFqn.lastIndexOf('.') + 1);

        AstNode implementsNode = classNode.findChild(AstNodePredicates.type(19));
        AstNode interfaceNode = findInterfaceNode(name, implementsNode);
        if (interfaceNode == AstNode.NOT_FOUND) {
            return false;
        }
        // The entries are idents or dots, each maybe followed by its type arguments, separated by
        // commas.
        List<AstNode> entries = implementsNode.findChildren(AstNodePredicates.types(58, 59));
        // If it is the only interface, the whole implements clause is removed.
        if (entries.size() == 1) {
            Location implLoc = implementsNode.getLocationIn(source);
            int endIdx = implLoc.getEnd();
            for (; endIdx < source.length() && source.charAt(endIdx) == ' '; endIdx++) {}
            source.replace(implLoc.getStart(), endIdx, "");
            return true;
        }
        List<AstNode> children = implementsNode.getChildren();
        int index = children.indexOf(interfaceNode);
        int beginIdx = interfaceNode.getLocationIn(source).getStart();
        int endIdx = interfaceNode.getLocationIn(source).getEnd();
        // Widen the range over generic arguments, so all of "Foo<Bar>" is removed.
        if (index + 1 < children.size() && children.get(index + 1).getType() == 163) {
            endIdx = children.get(index + 1).getLocationIn(source).getEnd();
        }
        if (entries.get(0) == interfaceNode) {
            // The first entry loses the comma and the spaces after it: "A, B" becomes "B".
            AstNode next = entries.get(1);
            endIdx = next.getLocationIn(source).getStart();
        } else {
            // A later entry loses the comma before it: "A, B" becomes "A".
            for (; Character.isWhitespace(source.charAt(beginIdx - 1)); beginIdx--) {}
            if (source.charAt(beginIdx - 1) == ',') {
                beginIdx--;
            }
        }
        source.replace(beginIdx, endIdx, "");
        return true;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.JAVA;
    }

    /**
     * Rebuilds a type or package name from the Java token types of the visited nodes.
     */
    public static class NameBuilder implements Function<AstNode, Void> {

        private StringBuilder sb;

        public NameBuilder(StringBuilder sb) {
            this.sb = sb;
        }

        @Override
        public Void apply(AstNode input) {
            // Only the listed token types add text. Primitive keywords are emitted so names like
            // "int[]" rebuild. The array declarator node is the '[' itself, and type arguments
            // keep their brackets, so "List<Order>" rebuilds.
            switch (input.getType()) {
                case 58:
                    sb.append(input.getText());
                    break;
                case 59:
                    sb.append('.');
                    break;
                case 17:
                case 47:
                    sb.append('[');
                    break;
                case 48:
                    sb.append(']');
                    break;
                case 60:
                    sb.append('*');
                    break;
                case 172:
                    sb.append('<');
                    break;
                case 173:
                    sb.append('>');
                    break;
                case 50:
                    sb.append("boolean");
                    break;
                case 51:
                    sb.append("byte");
                    break;
                case 52:
                    sb.append("char");
                    break;
                case 53:
                    sb.append("short");
                    break;
                case 54:
                    sb.append("int");
                    break;
                case 55:
                    sb.append("float");
                    break;
                case 56:
                    sb.append("long");
                    break;
                case 57:
                    sb.append("double");
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
