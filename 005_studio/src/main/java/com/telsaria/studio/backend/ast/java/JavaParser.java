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
 * Java flavour of SourceParser. The token ids used here are the ones of JavaTokenTypes, also
 * named in JavaSourceTokens.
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
                return input != null && input.getType() == JavaTokenTypes.EXTENDS_CLAUSE &&
                        input.getParent().getType() == JavaTokenTypes.CLASS_DEF &&
                        input.getNthParent(2).getType() == 0;
            }
        });
        if (extendsClauseNode == AstNode.NOT_FOUND) {
            return null;
        }
        AstNode firstChild = extendsClauseNode.getFirstChild();
        String ancestorName;
        if (firstChild.getType() == JavaTokenTypes.IDENT) {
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
        for (AstNode node : rootNode.find(AstNodePredicates.type(JavaTokenTypes.CLASS_DEF)).getChildren()) {
            if (node.getType() == JavaTokenTypes.IDENT) {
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
        List<AstNode> importNodes = rootNode.findChildren(AstNodePredicates.type(JavaTokenTypes.IMPORT));
        for (AstNode importNode : importNodes) {
            AstNode importName = importNode.findChild(AstNodePredicates.type(JavaTokenTypes.DOT));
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
        AstNode packageNode = rootNode.findChild(AstNodePredicates.type(JavaTokenTypes.PACKAGE_DEF));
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
        return rootNode.findChild(AstNodePredicates.type(JavaTokenTypes.ENUM_DEF)) != AstNode.NOT_FOUND;
    }

    /**
     * The annotation node of the top-level class (or interface) whose name, simple or the last part
     * of a qualified one, is annotationName; null when there is none.
     */
    @Nullable
    @Override
    public AstNode findClassAnnotation(String source, String sourceName, String annotationName) {
        AstNode rootNode = getRootNode(source, sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(JavaTokenTypes.CLASS_DEF));
        if (classNode == AstNode.NOT_FOUND) {
            classNode = rootNode.findChild(AstNodePredicates.type(JavaTokenTypes.INTERFACE_DEF));
        }
        for (AstNode annotation : JavaParserHelper.getAnnotations(classNode)) {
            AstNode nameNode = annotation.findChild(AstNodePredicates.types(JavaTokenTypes.IDENT, JavaTokenTypes.DOT));
            if (annotationName.equals(JavaParserHelper.getLastPartValue(nameNode))) {
                return annotation;
            }
        }
        return null;
    }

    @Override
    public boolean removeInterface(StringBuilder source, String sourceName, String interfaceFqn) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(JavaTokenTypes.CLASS_DEF));
        // Interfaces are matched by simple name only: "com.x.Foo" becomes "Foo".
        String name = interfaceFqn.substring(interfaceFqn.lastIndexOf('.') + 1);

        AstNode implementsNode = classNode.findChild(AstNodePredicates.type(JavaTokenTypes.IMPLEMENTS_CLAUSE));
        AstNode interfaceNode = findInterfaceNode(name, implementsNode);
        if (interfaceNode == AstNode.NOT_FOUND) {
            return false;
        }
        // The entries are idents or dots, each maybe followed by its type arguments, separated by
        // commas.
        List<AstNode> entries = implementsNode.findChildren(AstNodePredicates.types(JavaTokenTypes.IDENT, JavaTokenTypes.DOT));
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
        if (index + 1 < children.size() && children.get(index + 1).getType() == JavaTokenTypes.TYPE_ARGUMENTS) {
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
                case JavaTokenTypes.IDENT:
                    sb.append(input.getText());
                    break;
                case JavaTokenTypes.DOT:
                    sb.append('.');
                    break;
                case JavaTokenTypes.ARRAY_DECLARATOR:
                case JavaTokenTypes.LBRACK:
                    sb.append('[');
                    break;
                case JavaTokenTypes.RBRACK:
                    sb.append(']');
                    break;
                case JavaTokenTypes.STAR:
                    sb.append('*');
                    break;
                case JavaTokenTypes.GENERIC_START:
                    sb.append('<');
                    break;
                case JavaTokenTypes.GENERIC_END:
                    sb.append('>');
                    break;
                case JavaTokenTypes.LITERAL_boolean:
                    sb.append("boolean");
                    break;
                case JavaTokenTypes.LITERAL_byte:
                    sb.append("byte");
                    break;
                case JavaTokenTypes.LITERAL_char:
                    sb.append("char");
                    break;
                case JavaTokenTypes.LITERAL_short:
                    sb.append("short");
                    break;
                case JavaTokenTypes.LITERAL_int:
                    sb.append("int");
                    break;
                case JavaTokenTypes.LITERAL_float:
                    sb.append("float");
                    break;
                case JavaTokenTypes.LITERAL_long:
                    sb.append("long");
                    break;
                case JavaTokenTypes.LITERAL_double:
                    sb.append("double");
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
