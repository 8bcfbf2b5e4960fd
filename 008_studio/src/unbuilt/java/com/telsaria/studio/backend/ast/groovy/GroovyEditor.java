/*
 * Edits and inspects Groovy source by parsing it into Node2 trees with the ScriptParser and
 * locating nodes by fixed numeric node types. Queries such as resolveClassName, getImportsOf,
 * findEnclosing and findServiceNode parse text and read node text joined by walkNodes with a
 * TextCollector. resolveClassName builds on getImportsOf, which widens wildcard and same-package
 * imports through findCandidateImports with the stored ProjectSourcesManager and Project.
 * addImplementation and addMethod change the caller's StringBuilder in place, taking their offsets
 * from a parse of that same buffer before editing it.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

// Node type numbers used below are the ones listed in GroovyTokenTypes.
public class GroovyEditor extends AbstractSourceEditor {

    /**
     * Also handed to the superclass constructor; here it is used directly by resolveClassName.
     */
    private ScriptParser parser;
    /**
     * Passed with model to findCandidateImports whenever getImportsOf expands a wildcard or
     * package import.
     */
    private ProjectSourcesManager resolver;

    private Project model;

    public GroovyEditor(ScriptParser parser, ErrorNotifier errorNotifier, ProjectSourcesManager resolver, Project model) {
        // The GroovyTokenTypes instance gives the superclass the Groovy node type numbers.
        super(parser, errorNotifier, new GroovyTokenTypes());
        this.parser = parser;
        this.resolver = resolver;
        this.model = model;
    }

    @Nullable
    @Override
    public String resolveClassName(String pkg, String typeName) {
        // Both strings go straight to parseSource with the Groovy language, and the resulting tree
        // is searched with a ClassNodeFilter that receives this editor.
        Node2 cu = parser.parseSource(pkg, typeName, SourceLanguage.GROOVY);

        Node2 returnType = cu.select(new ClassNodeFilter(this)).firstChild();
        String resolvedType;
        // Type 87 is identifier in GroovyTokenTypes, so a single identifier's text is used as is;
        // any other node has the text of all its descendants joined by TextCollector.
        if (returnType.getType() == 87) {
            resolvedType = returnType.getText();
        } else {
            StringBuilder retTypeText = new StringBuilder();
            walkNodes(returnType, new TextCollector(retTypeText));
            resolvedType = retTypeText.toString();
        }

        if (resolvedType == null) {
            return null;
        } else if (resolvedType.contains(".")) {
            return resolvedType;
        } else {
            List<String> imports = getImportsOf(cu);
            for (String anImport : imports) {
                // Matching on a dot plus the simple name keeps 'Foo' from matching
                // 'com.acme.BarFoo'; with 'List' and imports ['java.util.List'] the result is
                // 'java.util.List'. Wildcard entries end in '*' and never match, but the
                // candidates added for them can, and the first match in import order wins.
                if (anImport.endsWith("." + resolvedType)) {
                    return anImport;
                }
            }
            // When no import matches, the simple name is returned unchanged rather than null.
            return resolvedType;
        }
    }

    @Override
    public Node2 parseType(String imports, String content) {
        // Callers in this class pass the whole source text first and a package name second.
        return parseSource(imports, content, SourceLanguage.GROOVY);
    }

    @Override
    public Node2 findEnclosing(Node2 node) {
        // Looks among the direct children of class definitions (type 13) for the first identifier
        // (type 87); Node2.NONE is the not-found sentinel and is compared by identity throughout
        // this class.
        for (Node2 supEl : node.select(NodeFilters.ofType(13)).children()) {
            if (supEl.getType() == 87) {
                return supEl;
            }
        }
        return Node2.NONE;
    }

    @Override
    protected String getNodeText(Node2 node) {
        StringBuilder sb = new StringBuilder();
        walkNodes(node, new TextCollector(sb));
        return sb.toString();
    }

    // Range of the first descendant of node type 128, or null if there is none.
    @Override
    public TextRange getNodeRange(Node2 node, String text) {
        List<Node2> modifiers = node.selectAll(NodeFilters.ofType(128));
        if (!modifiers.isEmpty()) {
            Node2 modsEl = modifiers.get(0);
            // Callers must check for the null returned below, which differs from the Node2.NONE
            // sentinel used elsewhere in this class.
            return modsEl.rangeIn(text);
        }
        return null;
    }

    @Override
    public List<String> getImportsOf(Node2 node) {
        List<String> imports = new ArrayList<>();
        // Each import definition (29) contributes the text under its first dotted name (90); an
        // entry such as 'groovy.transform.*' is kept, and its candidates from findCandidateImports
        // are appended right after it.
        for (Node2 importEl : node.collect(NodeFilters.ofType(29))) {
            Node2 importName = importEl.selectFirst(NodeFilters.ofType(90));
            StringBuilder nameBuilder = new StringBuilder();
            walkNodes(importName, new TextCollector(nameBuilder));
            String name = nameBuilder.toString();

            imports.add(name);
            if (name.endsWith("*")) {
                imports.addAll(findCandidateImports(name, this.resolver, model));
            }
        }
        // The package name comes from the last part of the first child of the package definition
        // (16); that text plus '.*' stands for the file's own package.
        Node2 pkg = node.selectFirst(NodeFilters.ofType(16)).firstChild().last();

        StringBuilder pkgNameBuilder = new StringBuilder();
        walkNodes(pkg, new TextCollector(pkgNameBuilder));

        String name = pkgNameBuilder.append(".*").toString();

        // With no package text the name is exactly '.*' and is skipped; 'com.acme' yields
        // 'com.acme.*' plus its candidates, which lets resolveClassName find same-package types.
        if (!name.equals(".*")) {
            imports.add(name);
            imports.addAll(findCandidateImports(name, this.resolver, model));
        }
        return imports;
    }

    @Override
    public boolean hasMember(String imports, String content) {
        Node2 typeRoot = parseType(imports, content);
        // True when the parsed text has a class identifier or when findNameNode finds a name node.
        return findEnclosing(typeRoot) != Node2.NONE || findNameNode(typeRoot) != Node2.NONE;
    }

    @Override
    @Nullable
    public Node2 findClassMember(String packageName, String imports, String typeName) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Node2 findNamedChild(String name, Node2 nodeToFindIn) {
        // Matches an identifier (87) whose text equals the given name; addImplementation treats
        // Node2.NONE from here as not found.
        return nodeToFindIn.select(NodeFilters.ofTypeNamed(87, name));
    }

    @Override
    public boolean addImplementation(StringBuilder sourceBuilder,
                                     String pkg,
                                     String implClass) {

        Node2 cu = parseType(sourceBuilder.toString(), pkg);
        Node2 classEl = cu.selectFirst(NodeFilters.ofType(13));

        // lastIndexOf gives -1 for a name without dots, so the whole string is used;
        // 'com.acme.Api' becomes 'Api'.
        String implName = implClass.substring(implClass.lastIndexOf('.') + 1);

        Node2 implementsClause = classEl.selectFirst(NodeFilters.ofType(19));
        Node2 implNode = findNamedChild(implName, implementsClause);
        if (implNode == Node2.NONE) {
            // With nothing to remove, the buffer stays untouched and false is reported.
            return false;
        }

        // Measured before any replace, since the buffer is edited in place below.
        TextRange implClauseRange = implementsClause.rangeIn(sourceBuilder);

        List<Node2> implementsClauses = implementsClause.children();
        // Whether the interface is listed first decides which side's separator gets removed.
        boolean first = implementsClauses.indexOf(implNode.first()) == 0;

        if (implementsClauses.size() == 1) {
            // A lone interface removes the whole implements clause, keyword included.
            sourceBuilder.replace(implClauseRange.start(), implClauseRange.end(), "");

        } else {
            TextRange rangeToDelete = implNode.rangeIn(sourceBuilder);
            int start = rangeToDelete.start();
            int end = rangeToDelete.end();

            Node2 commaEl = implNode.selectFirst(NodeFilters.ofType(70));
            // When the interface node holds a trailing comma (70), the deletion extends through
            // it.
            if (commaEl != Node2.NONE) {
                end = commaEl.rangeIn(sourceBuilder).end();
            }
            while (sourceBuilder.charAt(start - 1) == ' ') start--;

            // In 'implements A, B', if A's range ends right after A, removing A backs start up to
            // just after 'implements', skips no spaces at the end, then steps over the comma,
            // leaving 'implements B'; removing B backs over the space and start-- takes the comma,
            // leaving 'implements A'.
            if (first) {
                while (sourceBuilder.charAt(end) == ' ') end++;
                end++;

            } else {
                start--;
            }
            sourceBuilder.replace(start, end, "");
        }

        return true;
    }

    @Override
    public int addMethod(StringBuilder sourceBuilder,
                         String packageName,
                         String imports,
                         String methodName,
                         String[] paramClasses,
                         String[] paramNames) {

        int offset = 0;
        Node2 cu = parseType(sourceBuilder.toString(), packageName);
        // Type 6 is classBody in GroovyTokenTypes; without one nothing is inserted and 0 is
        // returned.
        Node2 clsBody = cu.select(NodeFilters.ofType(6));

        if (clsBody != Node2.NONE) {
            offset = findInsertPosition(sourceBuilder, clsBody);
            // A result of 0 from findInsertPosition counts as no position, so the buffer is left
            // as is and 0 is returned.
            if (offset != 0) {
                StringBuilder methodText = new StringBuilder();

                // The imports argument is written in front of the method name; with 'void' and
                // 'run' the stub starts with a newline, four spaces and 'void run(', followed by
                // the parameters and an empty body.
                methodText.append("\n    ").append(imports).append(" ").append(methodName).append("(");
                appendParameters(paramClasses, paramNames, methodText);
                methodText.append(") {\n");
                methodText.append("    }\n");

                sourceBuilder.insert(offset, methodText.toString());

                // Runs after the stub is inserted, using the tree parsed before the insert;
                // whatever insertImports returns is added to the returned offset.
                offset += insertImports(sourceBuilder, cu, Arrays.asList(paramClasses));
            }
        }

        return offset;
    }

    public int findInsertPosition(StringBuilder sourceBuilder, Node2 clsBody) {
        // Collects nodes of type 8, which GroovyTokenTypes lists as parameters; which branch runs
        // depends on whether the body has any.
        List<Node2> returns = clsBody.collect(NodeFilters.ofType(8));
        int offset;

        if (returns.isEmpty()) {
            offset = clsBody.rangeIn(sourceBuilder).end();

            // Steps back from the body's last character, then walks left to the nearest whitespace
            // or '{', stopping at 0 at the latest; for a body '{ }' it stops on the space, so
            // inserted text lands between the brace and the space.
            offset--;
            char ch = sourceBuilder.charAt(offset);
            while (offset > 0
                    && !Character.isWhitespace(ch)
                    && ch != '{') {
                offset--;
                ch = sourceBuilder.charAt(offset);
            }

            return offset;

        } else {
            Node2 lastReturn = returns.get(returns.size() - 1);
            // Walks forward until the character before offset is whitespace, so the result sits
            // just after the first whitespace at or after the last such node, or at the buffer's
            // length.
            offset = lastReturn.rangeIn(sourceBuilder).end();

            while (offset < sourceBuilder.length() && !Character.isWhitespace(sourceBuilder.charAt(offset - 1))) {
                offset++;
            }
        }
        return offset;
    }

    @Override
    protected int getImportInsertPosition(Node2 cu, String sourceText) {
        // A nonzero offset from the superclass is moved forward to the first whitespace at or
        // after it, so if the text there is 'Foo' followed by a newline the result is 3 further
        // on; zero is returned unchanged.
        int offset = super.getImportInsertPosition(cu, sourceText);
        if (offset != 0) {
            char ch = sourceText.charAt(offset);
            while (!Character.isWhitespace(ch)) {
                offset++;
                ch = sourceText.charAt(offset);
            }
            return offset;

        } else {
            return 0;
        }
    }

    @Override
    public SourceLanguage getLanguage() {
        return SourceLanguage.GROOVY;
    }

    @Override
    protected String importStatement(String className) {
        // Groovy needs no semicolon, so the statement is only the keyword, the class name and a
        // newline.
        return "import " + className + "\n";
    }

    @Override
    public Node2 findServiceNode(StringBuilder sourceToFindIn, String serviceName) {
        // Parsed with an empty package; the type-5 node under the class is searched for an
        // identifier named exactly 'Service', and the first match gives the type-90 node that is
        // returned.
        Node2 cu = parseType(sourceToFindIn.toString(), "");
        Node2 classNode = cu.selectFirst(NodeFilters.ofType(13));
        Node2 annotationList = classNode.selectFirst(NodeFilters.ofType(5));
        Node2 serviceNode = annotationList.select(NodeFilters.ofTypeNamed(87, "Service")).first();
        if (serviceNode != Node2.NONE) {
            return serviceNode.select(NodeFilters.ofType(90));
        }
        return Node2.NONE;
    }

    @Override
    public String packageStatement(String name) {
        // Adds neither a semicolon nor a newline, so callers must supply any line break.
        return "package " + name;
    }
}
