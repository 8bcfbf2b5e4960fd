/*
 * Resolves Groovy class names and edits Groovy source text for the shared SourceEditor operations.
 * Each operation parses text through the AstParser with Language.GROOVY and finds nodes by numeric
 * type. Name subtrees are flattened to strings with NodeTextAppender. When editing, text is
 * inserted into a StringBuilder at offsets taken from node locations in that same text.
 * getImportedNames builds the candidate list that resolveName matches against, and it expands
 * wildcard imports and the file's own package through findClassesInPackage, using the loader and
 * project held by the instance.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class GroovyTypeResolver extends SourceEditor {

    /**
     * Holds the same parser that was given to the superclass. resolveName parses through this
     * field, while parseClass goes through the inherited parseNode.
     */
    private AstParser context;
    /**
     * The loader and the project are only passed on to findClassesInPackage when wildcard and
     * own-package imports are expanded.
     */
    private ArtifactSourcesLoader resolver;
    private Project settings;

    public GroovyTypeResolver(AstParser parser, OutputSink reporter, ArtifactSourcesLoader resolver, Project settings) {
        super(parser, reporter, new DefaultTokenTypes());
        this.context = parser;
        this.resolver = resolver;
        this.settings = settings;
    }

    /**
     * Takes the first child of the first ClassDeclarationFilter match as the name: a type-87 node
     * gives its text directly, and any other node is flattened. A name containing a dot is
     * returned as it is. A simple name is qualified by the first import ending in '.' plus the
     * name, so "Foo" with imports ["java.util.*", "a.b.Foo"] gives "a.b.Foo". With no matching
     * import the simple name comes back unchanged.
     */
    @Nullable
    @Override
    public String resolveName(String value, String name) {
        AstNode clazzNode = context.parseNode(value, name, Language.GROOVY);
        AstNode typeNameNode = clazzNode.findFirst(new ClassDeclarationFilter(this)).getFirstChild();

        String clazz;
        if (typeNameNode.getType() == 87) {
            clazz = typeNameNode.getText();
        } else {
            StringBuilder buf = new StringBuilder();
            forEachNode(typeNameNode, new NodeTextAppender(buf));
            clazz = buf.toString();
        }

        if (clazz == null) {
            return null;
        }

        if (clazz.contains(".")) {
            return clazz;
        }
        for (String anImport : getImportedNames(clazzNode)) {
            if (anImport.endsWith("." + clazz)) {
                return anImport;
            }
        }
        return clazz;
    }

    @Override
    public AstNode parseClass(String newContent, String clazz) {
        return parseNode(newContent, clazz, Language.GROOVY);
    }

    @Override
    public AstNode findTypeNode(AstNode clazz) {
        // Looks only at the direct children of the first type-13 node. hasType relies on the
        // NOT_FOUND result to fall back to findTypeDeclaration.
        AstNode typeBody = clazz.find(NodePredicates.ofType(13));
        for (AstNode ast : typeBody.getChildren()) {
            if (ast.getType() == 87) {
                return ast;
            }
        }

        return AstNode.NOT_FOUND;
    }

    @Override
    protected String qualifyName(AstNode node) {
        StringBuilder name = new StringBuilder();
        forEachNode(node, new NodeTextAppender(name));
        return name.toString();
    }

    @Override
    public Location getRange(AstNode node, String source) {
        // Returns null rather than NOT_FOUND when the node has no type-128 descendant, so callers
        // must check for null.
        List<AstNode> idents = node.findAll(NodePredicates.ofType(128));
        if (!idents.isEmpty()) {
            return idents.get(0).getLocationIn(source);
        }

        return null;
    }

    /**
     * Each type-29 child contributes the dotted text of its type-90 child. A path ending in '*',
     * such as "java.util.*", is kept and is followed by every name findClassesInPackage returns
     * for it.
     */
    @Override
    public List<String> getImportedNames(AstNode clazzNode) {
        List<String> result = new ArrayList<>();
        for (AstNode anImport : clazzNode.findChildren(NodePredicates.ofType(29))) {
            AstNode nameNode = anImport.findChild(NodePredicates.ofType(90));
            StringBuilder name = new StringBuilder();
            forEachNode(nameNode, new NodeTextAppender(name));
            String wholePath = name.toString();
            result.add(wholePath);
            if (wholePath.endsWith("*")) {
                result.addAll(findClassesInPackage(wholePath, resolver, settings));
            }
        }

        // add wildcard import of own package
        AstNode packageDef = clazzNode.findChild(NodePredicates.ofType(16)).getFirstChild().getNextSibling();

        StringBuilder buf = new StringBuilder();
        forEachNode(packageDef, new NodeTextAppender(buf));
        String packageName = buf.append(".*").toString();
        // An empty package name leaves just ".*". That value is skipped, so a file with an empty
        // package name adds no own-package entry.
        if (!packageName.equals(".*")) {
            result.add(packageName);
            result.addAll(findClassesInPackage(packageName, resolver, settings));
        }

        return result;
    }

    /**
     * A direct identifier under the class definition is enough; otherwise the inherited
     * findTypeDeclaration decides.
     */
    @Override
    public boolean hasType(String source, String type) {
        AstNode typeAst = parseClass(source, type);
        AstNode typeNode = findTypeNode(typeAst);
        if (typeNode != AstNode.NOT_FOUND) {
            return true;
        }

        return findTypeDeclaration(typeAst) != AstNode.NOT_FOUND;
    }

    @Nullable
    @Override
    public AstNode findMember(String clazz, String source, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected AstNode findTypeInClass(String type, AstNode clazzNode) {
        // Matches a type-87 node anywhere in the tree whose text equals type exactly.
        return clazzNode.find(NodePredicates.ofTypeAndText(87, type));
    }

    /**
     * Returns 0 when there is no type-6 node or no insertion point. Otherwise it returns the
     * offset where the stub went, shifted by what addImports returns. The stub is "\n    " +
     * beanType + " " + name + "(" + the text from appendParameters + ") {\n    }\n", so beanType
     * "void" and name "run" begin "\n    void run(".
     */
    @Override
    public int addMethod(StringBuilder newContent, String clazz, String beanType, String name, String[] args, String[] imports) {
        AstNode clazzAst = parseClass(newContent.toString(), clazz);

        // find class body
        AstNode clazzBody = clazzAst.find(NodePredicates.ofType(6));
        if (clazzBody == AstNode.NOT_FOUND) {
            return 0;
        }

        // find position after the last member
        int lastExpressionEndIndex = findInsertionPoint(newContent, clazzBody);
        if (lastExpressionEndIndex == 0) {
            return 0;
        }

        StringBuilder methodC = new StringBuilder();
        methodC.append("\n    ").append(beanType).append(" ").append(name).append("(");
        appendParameters(args, imports, methodC);
        methodC.append(") {\n").append("    }\n");
        newContent.insert(lastExpressionEndIndex, methodC.toString());

        // The method text goes in first, while the offsets from clazzAst still match the text.
        // Adding interval then keeps the returned offset on the method after addImports has
        // inserted text ahead of it.
        int interval = addImports(newContent, clazzAst, Arrays.asList(args));
        // also add imports
        lastExpressionEndIndex += interval;

        return lastExpressionEndIndex;
    }

    /**
     * With no type-8 children, this walks back from the end of the body until the character before
     * the offset is whitespace or '{'. For a body "{\n}" it steps back past '}' and stops just
     * after '\n'. Otherwise it walks forward from the end of the last type-8 child until the
     * character before is whitespace or the text ends.
     */
    private int findInsertionPoint(StringBuilder newContent, AstNode clazzBody) {
        List<AstNode> fieldExpressions = clazzBody.findChildren(NodePredicates.ofType(8));
        if (fieldExpressions.isEmpty()) {
            // if this is a simple class, and no members exist
            int offset = clazzBody.getLocationIn(newContent).getEnd();
            char currentChar = newContent.charAt(offset - 1);
            while (offset > 0 && !Character.isWhitespace(currentChar) && currentChar != '{') {
                offset--;
                currentChar = newContent.charAt(offset - 1);
            }
            return offset;
        } else {
            int endOfLastField = fieldExpressions.get(fieldExpressions.size() - 1).getLocationIn(newContent).getEnd();
            while (endOfLastField < newContent.length() && !Character.isWhitespace(newContent.charAt(endOfLastField - 1))) {
                endOfLastField++;
            }
            return endOfLastField;
        }
    }

    @Override
    protected int getImportInsertPosition(AstNode clazzNode, String newContent) {
        int position = super.getImportInsertPosition(clazzNode, newContent);

        // A position of 0 is returned unchanged.
        if (position == 0) {
            return 0;
        }

        // Any other position advances to the next whitespace character, so the import lands after
        // the token the superclass position pointed into.
        char currentChar = newContent.charAt(position);
        // move forward to the next whitespace character
        while (!Character.isWhitespace(currentChar)) {
            position++;
            currentChar = newContent.charAt(position);
        }

        return position;
    }

    @Override
    public Language getLanguage() {
        return Language.GROOVY;
    }

    @Override
    protected String importStatement(String importTo) {
        // The import carries no semicolon: "a.b.C" becomes "import a.b.C\n".
        return "import " + importTo + "\n";
    }

    /**
     * Searches the type-5 child of the class for a type-87 node whose text is "Service". It
     * returns the first type-90 node under that node's parent, or NOT_FOUND when the parent is
     * NOT_FOUND.
     */
    @Override
    public AstNode findService(StringBuilder file, String clazz) {
        AstNode tree = parseClass(file.toString(), "");

        AstNode typeBody = tree.findChild(NodePredicates.ofType(13)).findChild(NodePredicates.ofType(5));

        AstNode serviceService = typeBody.find(NodePredicates.ofTypeAndText(87, "Service")).getParent();
        if (serviceService != AstNode.NOT_FOUND) {
            return serviceService.find(NodePredicates.ofType(90));
        }

        return AstNode.NOT_FOUND;
    }

    @Override
    public String packageStatement(String packageName) {
        // Adds no semicolon and no line break.
        return "package " + packageName;
    }
}
