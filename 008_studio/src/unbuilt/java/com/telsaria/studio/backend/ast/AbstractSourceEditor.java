/*
 * Edits source text held in a StringBuilder by parsing it into a Node2 tree through subclass
 * hooks, locating nodes with NodeFilters and the node-type codes from EditorSettings, and splicing
 * new text at those nodes' ranges. A missing node is signalled by Node2.NULL_NODE rather than
 * null, and the editing methods check for it before touching the buffer. Ranges are offsets into
 * the text as it was when parsed, so after a splice, work that needs offsets reparses the buffer,
 * as insertImportsForType and the second parse inside insertImports do. Subclasses supply parsing,
 * name resolution, node ranges and language-specific lookups.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.exception.XmlLoadException;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSourceEditor {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used only by parseSource; a parse failure there is reported through reporter and becomes
     * NULL_NODE instead of an exception.
     */
    private ScriptParser parser;

    private ErrorNotifier reporter;

    /**
     * Supplies the node-type codes that every lookup filters by; package-private so
     * MethodSignatureFilter can read it through its owner.
     */
    EditorSettings options;

    public AbstractSourceEditor(
            ScriptParser parser,
            ErrorNotifier reporter,
            EditorSettings options) {
        this.parser = parser;
        this.reporter = reporter;
        this.options = options;
    }

    public EditorSettings getOptions() {
        return options;
    }

    /**
     * Widens the node's own range to cover every child that has a non-empty range. E.g. a node at
     * 0..0 with children at 10..14 and 16..20 gives 10..20, and a node at 5..8 with a child at
     * 12..20 gives 5..20.
     */
    public static TextRange getTextSpan(Node2 node, CharSequence text) {

        TextRange mainRange = node.getTextRange(text);
        int start = mainRange.getStart();
        int end = mainRange.getEnd();

        List<Node2> children = node.getChildren(NodeFilters.all());
        for (Node2 child : children) {

            TextRange range = child.getTextRange(text);
            // A 0..0 child carries no source position and would otherwise pull the start down to
            // 0.
            if (range.getStart() == 0 && range.getEnd() == 0) {
                continue;
            }
            
            // While the span is still the empty 0..0, the first positioned child's start is taken
            // directly, because Math.min would keep it at 0.
            if (start == 0 && end == 0 && range.getStart() != 0) {
                start = range.getStart();
            } else {
                start = Math.min(start, range.getStart());
            }
            
            end = Math.max(end, range.getEnd());
        }

        return new TextRange(start, end);
    }

    /**
     * Parses the whole buffer, takes the first class node or, when there is none, the first
     * interface node, and returns the class-body node beneath it.
     */
    public Node2 findTypeNode(StringBuilder source) {

        Node2 root = parseType(source.toString(), "");

        Node2 typeNode = root.findDescendant(NodeFilters.ofType(options.classType()));
        if(typeNode == Node2.NULL_NODE)
            typeNode = root.findDescendant(NodeFilters.ofType(options.interfaceType()));

        return typeNode.findDescendant(NodeFilters.ofType(options.classBodyType()));
    }

    /**
     * Finds the name node with text "Service" directly under the class's member container, steps
     * up to its parent, and returns the first service-value node beneath that parent, or NULL_NODE
     * when the parent is absent.
     */
    public Node2 findServiceNode(StringBuilder code, String serviceName) {

        Node2 root = parseType(code.toString(), "");

        Node2 classType = root
                .findDescendant(NodeFilters.ofType(options.classType()));

        Node2 bodyNode = classType
                .findDescendant(NodeFilters.ofType(options.memberContainerType()));

        Node2 annotationName =
                bodyNode.findChild(NodeFilters.ofTypeAndText(
                        options.nameType(),
                        "Service"));

        Node2 annotationNode = annotationName.getParent();

        if(annotationNode != Node2.NULL_NODE) {
            return annotationNode.findDescendant(NodeFilters.ofType(options.serviceValueType()));
        }

        return Node2.NULL_NODE;
    }

    /**
     * Finds the body member whose name is nodeType and overwrites its attribute-value child's
     * whole range with attributeValue in double quotes; e.g. x becomes "x" in the source.
     * nodeClass appears only in the log messages, and nothing changes when either node is missing.
     */
    public void replaceAttribute(StringBuilder code, String nodeClass, String nodeType, String attributeValue) {

        Node2 targetNode = findNodeByName(code, nodeType);

        if(targetNode != Node2.NULL_NODE) {
            Node2 attributeNode = targetNode.findChild(NodeFilters.ofType(options.attributeValueType()));

            if(attributeNode != Node2.NULL_NODE) {
                TextRange range = attributeNode.getTextRange(code);

                StringBuilder node = new StringBuilder();

                node.append("\"")
                        .append(attributeValue)
                        .append("\"");

                code.replace(range.getStart(), range.getEnd(), node.toString());
            } else {
                log.warn("Cannot find valid {} attribute value in {} class", nodeType, nodeClass);
            }
        } else {
            log.warn("Service {} has no \"{}\" attribute", nodeClass, nodeType);
        }
    }

    /**
     * Returns the first member of the type body whose name child's text equals nodeName, else
     * NULL_NODE; each call reparses the buffer through findTypeNode.
     */
    public Node2 findNodeByName(StringBuilder code, String nodeName) {

        Node2 bodyNode = findTypeNode(code);
        List<Node2> members = bodyNode.findAll(NodeFilters.ofType(options.memberType()));

        for (Node2 member : members) {
            if(nodeName.equals(getNodeName(member))) {
                return member;
            }
        }

        return Node2.NULL_NODE;
    }

    /**
     * Text of the node's first direct child of the name type.
     */
    public String getNodeName(Node2 node) {
        Node2 nameNode = node.findChild(NodeFilters.ofType(options.nameType()));
        return nameNode.getText();
    }

    @Nullable
    public abstract String resolveClassName(String text, String varName);

    /**
     * Subclass hook that builds the tree all range lookups here use; callers with no particular
     * type pass an empty type.
     */
    public abstract Node2 parseType(String source, String type);

    public abstract Node2 findEnclosing(Node2 node);

    /**
     * Subclass hook used by resolveSimpleName's package fallback and by MethodSignatureFilter to
     * read a node's text.
     */
    protected abstract String getNodeText(Node2 node);

    /**
     * Inserts an import statement for each given name not already covered and returns the total
     * length of the inserted statements, leaving out line breaks added or removed around the
     * block. root must come from parsing the buffer's current text, because the insert point is
     * read from its ranges. Afterwards the buffer is reparsed, two line breaks after the import
     * block are kept or created, and any further CR or LF characters after them are deleted.
     */
    public int insertImports(StringBuilder sb, Node2 root, Collection<String> imports) {
        // Returning early on empty input also skips the reparse and the line-break tidying below.
        if (imports.isEmpty()) {
            return 0;
        }

        int addedCount = 0;

        String code = sb.toString();

        List<String> existingImports = getImportsOf(root);

        // Names added during this call; they are checked like existing imports so a name repeated
        // in imports is added once.
        List<String> actualImports = new ArrayList<>();

        int insertAt = getImportInsertPosition(root, code);

        int importsCount = root.getChildren(NodeFilters.ofType(options.importType())).size();

        Node2 packageNode = root.findChild(NodeFilters.ofType(options.packageType()));
        // When a package clause or imports precede the insert point and fewer than two line feeds
        // lie just before it, the point is moved past the line break there, or a '\n' is inserted,
        // so new imports start on their own line.
        if (packageNode != Node2.NULL_NODE || importsCount > 0) {
            if (!hasBlankLinesBefore(sb, insertAt)) {
                insertAt = skipLineBreak(sb, insertAt);
            }
        }

        for (String anImport : imports) {
            // E.g. "a.b.C" gives "a.b.*", so a file that already imports a.b.* gets nothing added
            // for a.b.C.
            String wildcard = stripLastSegment(anImport) + ".*";

            // A name is skipped when it or its wildcard is already imported or added, when a
            // different package supplies the same simple name, or when it lies directly in
            // java.lang.
            if (
                    !existingImports.contains(anImport) &&
                    !actualImports.contains(anImport) &&
                    !existingImports.contains(wildcard) &&
                    !actualImports.contains(wildcard) &&
                    !hasConflictingImport(existingImports, anImport) &&
                    !hasConflictingImport(actualImports, anImport) &&
                    !isJavaLangPackage(wildcard)) {
                String importString = importStatement(anImport);
                sb.insert(insertAt, importString);

                actualImports.add(anImport);
                addedCount += importString.length();
                // Moving the offset forward keeps the statements in the order they were given.
                insertAt += importString.length();
            }
        }

        code = sb.toString();

        // Reparses the edited text because the ranges in root no longer match the buffer after the
        // inserts.
        int lastLineBreak = getImportInsertPosition(parseType(code, ""), code);

        // Steps over two line breaks after the end of the import block, inserting '\n' where one
        // is missing, so one blank line follows the imports; the loop below then finds any further
        // CR or LF characters for deletion.
        int start = skipLineBreak(sb, skipLineBreak(sb, lastLineBreak));

        // remove extra line breaks after the imports block
        int finish;
        for (finish = start; finish < sb.length() && (sb.charAt(finish) == '\r' || sb.charAt(finish) == '\n'); finish++) {
        }

        if(start != finish) {
            sb.delete(start, finish);
        }

        return addedCount;
    }

    /**
     * Matches only the exact string "java.lang.*", so a name such as java.lang.reflect.Method
     * still gets imported.
     */
    private boolean isJavaLangPackage(String importString) {
        return ObjectUtils.equals("java.lang.*", importString);
    }

    /**
     * True when an existing import has the same simple name from another package. E.g. existing
     * a.List blocks b.List.
     */
    private boolean hasConflictingImport(List<String> existingImports, String anImport) {
        TypeName typeName = TypeName.of(anImport);

        for (String existingImport : existingImports) {
            TypeName importTypeName = TypeName.of(existingImport);
            // The same simple name from the same package is a duplicate, not a conflict; the
            // contains checks in insertImports handle that case.
            if(Objects.equals(importTypeName.getSimpleName(), typeName.getSimpleName())
                    && !Objects.equals(importTypeName.getPackageName(), typeName.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Java syntax with a trailing '\n'; protected so a subclass can override it, and its full
     * length, newline included, is counted in insertImports' result.
     */
    protected String importStatement(String name) {
        return "import " + name + ";\n";
    }

    /**
     * Returns the end of the last import; with no imports, the end of the package clause, taken
     * from getNodeRange when it gives a range and from the node's own range otherwise; with
     * neither, 0.
     */
    protected int getImportInsertPosition(Node2 root, String code) {
        int insertAt;
        List<Node2> children = root.getChildren(NodeFilters.ofType(options.importType()));
        Node2 packageNode = root.findChild(NodeFilters.ofType(options.packageType()));

        if (children.isEmpty()) {
            if (packageNode == Node2.NULL_NODE) {
                insertAt = 0;
            } else {
                TextRange pkgRange;
                pkgRange = packageNode.getTextRange(code);
                TextRange blockRange = getNodeRange(packageNode, code);
                insertAt = (blockRange != null) ? blockRange.getEnd() : pkgRange.getEnd();

                // The test looks at the character one past insertAt: an end of 20 with
                // code.charAt(21) == '\n' moves the point to 21, and the character at 20 itself is
                // not examined.
                if (code.length() > insertAt + 1 && code.charAt(insertAt + 1) == '\n') {
                    ++insertAt;
                }
            }
        } else {
            TextRange importRange = children.get(children.size() - 1).getTextRange(code);
            insertAt = importRange.getEnd();
        }

        return insertAt;
    }

    /**
     * May return null; getImportInsertPosition then falls back to the node's own text range.
     */
    public abstract TextRange getNodeRange(Node2 node, String text);

    /**
     * Walks back over the run of CR and LF characters just before insertAt and reports whether it
     * holds at least two '\n'; "\r\n\r\n" counts as two, a single "\r\n" as one.
     */
    private boolean hasBlankLinesBefore(StringBuilder sb, int insertAt) {
        int count = 0;

        while (insertAt > 0 && (sb.charAt(insertAt - 1) == '\r' || sb.charAt(insertAt - 1) == '\n')) {
            insertAt--;

            if (sb.charAt(insertAt) == '\n') {
                count++;
            }
        }

        return count >= 2;
    }

    /**
     * Returns the offset after the line break at insertAt, treating "\r\n" as one break. If there
     * is no break there, inserts '\n' and returns the offset after it. insertAt must not exceed the
     * buffer length.
     */
    private int skipLineBreak(StringBuilder sb, int insertAt) {
        if (insertAt + 1 < sb.length() && sb.charAt(insertAt) == '\r' && sb.charAt(insertAt + 1) == '\n') {
            insertAt += 2;
        } else if (insertAt < sb.length() && sb.charAt(insertAt) == '\n') {
            insertAt++;
        } else {
            sb.insert(insertAt, '\n');
            insertAt++;
        }

        return insertAt;
    }

    /**
     * Drops the text after the last dot; "a.b.C" becomes "a.b", and a name without dots is
     * returned unchanged.
     */
    private String stripLastSegment(String anImport) {
        int pos = anImport.lastIndexOf('.');
        return pos == -1 ? anImport : anImport.substring(0, pos);
    }

    /**
     * Parses the buffer as it stands, so insertImports gets ranges that match the current text
     * even after earlier splices.
     */
    public int insertImportsForType(StringBuilder sb, String baseType, Collection<String> imports) {
        Node2 root = parseType(sb.toString(), baseType);
        return insertImports(sb, root, imports);
    }

    public int insertImport(StringBuilder sb, String baseType, String anImport) {
        return insertImportsForType(sb, baseType, Collections.singletonList(anImport));
    }

    /**
     * Resolves the text of the enclosing node found by the subclass against the imports and
     * package visible from node; returns null when there is no enclosing node.
     */
    public String getNodeTypeName(Node2 node) {

        Node2 className = findEnclosing(node);

        if(className == Node2.NULL_NODE) {
            return null;
        }

        return resolveSimpleName(className.getText(), node);
    }

    @Nullable
    public String resolveQualifiedName(String typeName, String baseType, String code, SourceLanguage language) {
        Node2 root = parseSource(code, baseType, language);
        return resolveSimpleName(typeName, root);
    }

    @Nullable
    public String resolveSimpleName(String typeName, Node2 node) {
        List<String> imports = getImportsOf(node);

        List<String> found = new LinkedList<>();

        for (String imp : imports) {
            if (imp.endsWith("." + typeName) || imp.equals(typeName)) {
                found.add(imp);
            }
        }

        if(!found.isEmpty()) {
            return found.get(0);
        } else {
            Node2 pkg = node.findChild(NodeFilters.ofType(options.packageType()));

            if(pkg != Node2.NULL_NODE) {
                return TypeName.of(getNodeText(pkg), typeName).getFullName();
            }
        }
        return typeName;
    }

    /**
     * Adds or rewrites the class's extends clause with the superclass's simple name, adding <T>
     * built from the type parameter's simple name when one is given, then imports both qualified
     * names. Without a superclass the clause goes after the class name or its type parameters;
     * with one, the clause is rewritten only when the name or a requested parameter differs from
     * what is there.
     */
    public void setSuperclass(StringBuilder sb, String className, String superClassName, @Nullable String superClassTypeParameter) {
        String source = sb.toString();

        Node2 classNode = parseType(source, className);

        TypeName superClass = TypeName.of(superClassName);

        String superClassSimpleName = superClass.getSimpleName();
        String classTypeSimpleName = null;

        // E.g. superClassName "a.Base" with parameter "b.Item" gives the clause text "Base<Item>".
        if (StringUtils.isNotBlank(superClassTypeParameter)) {
            classTypeSimpleName = TypeName.of(superClassTypeParameter).getSimpleName();
            superClassSimpleName = superClass.getSimpleName() + "<" + classTypeSimpleName + ">";
        }

        Node2 extendsNode = classNode.findChild(NodeFilters.ofType(options.extendsType()));

        // An extends node without children means no superclass yet, so a new clause goes right
        // after the class name, or after its type parameters when it has them.
        Node2 existingSuper = extendsNode.getFirstChild();
        if (existingSuper == Node2.NULL_NODE) {
            existingSuper = extendsNode.getParent();
            // Only a class-type parent is handled here; otherwise no clause is inserted, though
            // the imports below are still added.
            if (existingSuper.getType() == options.classType()) {
                Node2 nameNode = existingSuper.findDescendant(NodeFilters.ofType(options.nameType()));
                if (nameNode != Node2.NULL_NODE) {
                    Node2 typeParameters = nameNode.getNextSibling();
                    // When the name's next sibling is the extends node itself, the class has no
                    // type parameters and the name's end is used; otherwise that sibling's end is
                    // used.
                    int end = (typeParameters.getType() == options.extendsType() ? nameNode : typeParameters).getTextRange(source).getEnd();
                    // A Groovy node's span runs on to the next token, so the spaces before it are left out.
                    sb.insert(StringUtils.stripEnd(source.substring(0, end), null).length(), " extends " + superClassSimpleName);
                }
            }
        } else {
            // The existing parameter is read only when a parameter was requested, from the name
            // child of the extends node's last child.
            String existingTypeParameter = null;
            if (StringUtils.isNotBlank(classTypeSimpleName)) {
                existingTypeParameter = extendsNode.getLastChild().findChild(NodeFilters.ofType(options.nameType())).getText();
            }
            // Rewrites when the requested simple name differs from the first child's text, or when
            // a requested parameter differs from the one already present.
            if (!Objects.equals(superClass.getSimpleName(), existingSuper.getText())
                    || (existingTypeParameter != null && !Objects.equals(classTypeSimpleName, existingTypeParameter))) {
                // getTextSpan is used because the extends node's own range may be 0..0 or narrower
                // than its children's.
                TextRange range = getTextSpan(extendsNode, source);
                sb.replace(range.getStart(), range.getEnd(), "extends " + superClassSimpleName + " ");
            }
        }

        // A LinkedHashSet keeps the superclass before the parameter and collapses the two when
        // they are the same name.
        Set<String> superClasses = new LinkedHashSet<>();
        superClasses.add(superClassName);

        if (StringUtils.isNotBlank(superClassTypeParameter)) {
            superClasses.add(superClassTypeParameter);
        }

        // insertImportsForType reparses the edited buffer, so the offsets shifted by the splice
        // above do not matter here.
        insertImportsForType(sb, className, superClasses);
    }

    public void setSuperclass(StringBuilder sb, String className, String superClassName) {
        setSuperclass(sb, className, superClassName, null);
    }

    public abstract List<String> getImportsOf(Node2 node);

    /**
     * Unlike the abstract parseType, this goes through the injected parser with an explicit
     * language; an XmlLoadException is reported as text and yields NULL_NODE.
     */
    protected Node2 parseSource(String source, String baseType, SourceLanguage language) {
        try {
            return parser.parse(source, baseType, language);
        } catch (XmlLoadException e) {
            reporter.report(e.toString());
            return Node2.NULL_NODE;
        }
    }

    /**
     * Visits the first child's subtree, then node, then each later child's subtree; e.g. a root R
     * with leaf children A and B calls handler on A, R, B. The getNextSibling past the last child
     * gives NULL_NODE, which the guard turns into a no-op, and handler results are ignored.
     */
    public static void walkNodes(Node2 node, Function<Node2, ?> handler) {

        if (Node2.NULL_NODE.equals(node)) {
            return;
        }

        Node2 child = node.getFirstChild();
        walkNodes(child, handler);
        handler.apply(node);

        while (child != Node2.NULL_NODE) {
            child = child.getNextSibling();
            walkNodes(child, handler);
        }
    }

    public abstract boolean hasMember(String source, String name);

    /**
     * Finds a method of the class with the given name whose parameter types match one of the given type sets.
     */
    @Nullable
    public Node2 findMethodNode(String source, String className, String name, List<String[]> parameterTypeSets) {

        Node2 classNode = parseType(source, className);

        // Only direct children of the parsed class node are tested, and parameter types are
        // resolved against classNode's imports and package.
        Node2 method = classNode.findChild(new MethodSignatureFilter(this, name,
                parameterTypeSets, classNode));

        // Turns the NULL_NODE sentinel into null for callers.
        return (method == Node2.NULL_NODE) ? null : method;
    }

    /**
     * The argument is parsed as source text. Returns true when the root has no class-body child,
     * when that body has no children, or when each child is a block or access-modifier node.
     */
    public boolean hasOnlyAccessModifiers(String className) {

        Node2 root = parseType(className, "");

        Node2 bodyNode = root.findChild(NodeFilters.ofType(options.classBodyType()));

        if(bodyNode == Node2.NULL_NODE) {
            return true;
        }

        List<Node2> modifiers = bodyNode.getChildren();

        if(modifiers.isEmpty()) {
            return true;
        }

        for (Node2 node : modifiers) {
            if(node.getType() != options.blockType() && node.getType() != options.accessModifierType()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inserts a method stub at the start of the class body's last child when that child is a block
     * node, then imports the parameter types that contain a dot. Returns the insertion offset plus
     * the length of the added imports, or 0 when the body or block is not found; the stub's own
     * length is not counted.
     */
    public int addMethod(StringBuilder sb,
                              String className,
                              String returnType,
                              String methodName,
                              String[] parameterTypes,
                              String[] parameterNames) {

        int addCount = 0;

        String source = sb.toString();
        Node2 classNode = parseType(source, className);

        Node2 bodyNode = classNode.findChild(NodeFilters.ofType(options.classBodyType()));

        if(bodyNode != Node2.NULL_NODE) {

            Node2 classBlock = bodyNode.getLastChild();

            if(classBlock.getType() == options.blockType()) {

                int addAt = classBlock.getTextRange(sb).getStart();

                StringBuilder method = new StringBuilder();

                method.append("\n    ")
                        .append(returnType)
                        .append(" ")
                        .append(methodName)
                        .append("(");

                appendParameters(parameterTypes, parameterNames, method);

                method.append(") {\n");

                // A return type containing any uppercase letter gets "return null;"; e.g. "String"
                // gets one, while "void" and "int" do not.
                if(!returnType.equals(returnType.toLowerCase())) {
                    method.append("\t\treturn null;\n");
                }

                method.append("    }\n");

                sb.insert(addAt, method.toString());

                // insertImports reads its insert point from classNode, parsed before the stub was
                // added; the stub goes into the class body, which lies after the import block, so
                // those offsets are unchanged.
                addCount = addAt + insertImports(sb, classNode,
                        Arrays.stream(parameterTypes).filter(type -> type.contains(".")).collect(Collectors.toList()));
            }
        }

        return addCount;
    }

    /**
     * Writes "Type name" pairs separated by ", " using simple type names; parameterNames must be
     * at least as long as parameterTypes or indexing fails.
     */
    protected void appendParameters(String[] parameterTypes, String[] parameterNames, StringBuilder method) {
        for (int i = 0; i < parameterTypes.length; i++) {
            method.append(TypeName.of(parameterTypes[i]).getSimpleName())
                    .append(" ")
                    .append(parameterNames[i]);

            if(i < parameterTypes.length - 1) {
                method.append(", ");
            }
        }
    }

    @Nullable
    public abstract Node2 findClassMember(String source, String methodName, String typeName);

    public abstract SourceLanguage getLanguage();

    public String packageStatement(String packageName) {
        return "package " + packageName + ";";
    }

    /**
     * Adds the interface's simple name to the class's implements clause and imports the full name;
     * returns false and changes nothing when a name node with that simple name already lies under
     * the implements node.
     */
    public boolean implementInterface(StringBuilder builder, String name, String interfaceName) {
        String source = builder.toString();

        Node2 root = parseType(source, name);
        Node2 classDefinitionNode = root.findDescendant(NodeFilters.ofType(options.classType()));

        // E.g. "a.b.Runnable" gives "Runnable"; with no dot, lastIndexOf returns -1 and the whole
        // name is kept.
        String shortName = interfaceName.substring(interfaceName.lastIndexOf(".") + 1);

        Node2 implementNode = classDefinitionNode.findDescendant(NodeFilters.ofType(options.implementsType()));

        Node2 alreadyImplements = findNamedChild(shortName, implementNode);
        if (alreadyImplements != Node2.NULL_NODE) {
            return false;
        }

        TextRange implementRange = implementNode.getTextRange(source);
        // With no children, the implements node's range is replaced by a new clause ending in a
        // space; otherwise ", Name" is inserted right after the last listed interface.
        if (implementNode.getChildren().size() == 0) {
            // absent
            builder.replace(implementRange.getStart(), implementRange.getEnd(), "implements " + shortName + " ");
            // insertImport reparses the edited buffer, so the splice just made does not throw off
            // the import position.
            insertImport(builder, "", interfaceName);
        } else {
            int pos = implementNode.getLastChild()
                    .getTextRange(source).getEnd();
            builder.insert(pos, ", " + shortName);
            insertImport(builder, "", interfaceName);
        }

        return true;
    }

    /**
     * Searches all descendants, not only direct children, for a name node whose text is exactly
     * shortName.
     */
    protected Node2 findNamedChild(String shortName, Node2 parentNode) {
        return parentNode.findDescendant(NodeFilters.ofTypeAndText(options.nameType(), shortName));
    }

    public abstract boolean addImplementation(StringBuilder sb, String interfaceName, String code);

    /**
     * Returns the first name-type child of node's interface-type child, or NULL_NODE.
     */
    public Node2 findNameNode(Node2 node) {

        Node2 interfaceNode = node.findChild(NodeFilters.ofType(options.interfaceType()));

        for (Node2 child : interfaceNode.getChildren()) {

            if(child.getType() == options.nameType()) {
                return child;
            }
        }

        return Node2.NULL_NODE;
    }

    /**
     * Collects full names of types in the package of className, taken from sourcesManager's
     * listing of that package path and from the same folder under each module's source path. E.g.
     * "a.b.C" looks in folder a/b; the set merges names found in several places.
     */
    public Collection<String> findCandidateImports(String className, ProjectSourcesManager sourcesManager, Project project) {
        Set<String> result = new HashSet<>();
        String[] packagePath = className.split("\\.");
        // Drops the last segment so path names the package folder; a name without dots gives an
        // empty path.
        String[] path = Arrays.copyOfRange(packagePath, 0, packagePath.length - 1);

        List<TypeName> files = sourcesManager.listJavaSources(Paths.get("", path));

        for (TypeName file : files) {
            result.add(file.getFullName());
        }

        for (AppModule module : project.getModules()) {
            Path modulePath = module.getSrcPath();
            Path packageFolder = Paths.get(modulePath.toString(),  path);

            collectJavaFiles(modulePath, packageFolder, result);
        }

        return result;
    }

    /**
     * Lists only the folder's direct entries and turns each ".java" path, made relative to the
     * module source root, into a type name; a missing folder adds nothing, and on a read error the
     * problem is logged and names already added are kept.
     */
    private void collectJavaFiles(Path modulePath, Path packageFolder, Set<String> result) {
        if (Files.exists(packageFolder) && Files.isDirectory(packageFolder)) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(packageFolder)) {
                for (Path path : directoryStream) {
                    Path relativePath = modulePath.relativize(path);
                    if (relativePath.toString().endsWith(".java")) {
                        result.add(TypeName.of(relativePath).getFullName());
                    }
                }
            } catch (IOException | DirectoryIteratorException ex) {
                LoggerFactory.getLogger(getClass()).warn("Error reading directory " + packageFolder, ex);
            }
        }
    }
}
