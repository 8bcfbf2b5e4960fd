/*
 * Edits source text held in a StringBuilder by parsing it into an AstNode tree, locating nodes
 * through NodePredicates and the NodeTypes constants, and splicing text at the spans those nodes
 * report. Subclasses supply parsing, name qualification, import listing and range lookup, and the
 * shared code builds on them to add imports, extends and implements clauses, method stubs and
 * field values. Edits parse the current text before changing it, because every span is an offset
 * into the text as it was parsed, and import insertion reparses after its own changes.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SourceEditor {

    private Logger log = LoggerFactory.getLogger(getClass());

    private AstParser resolver;
    private OutputSink reporter;
    /**
     * Package-private so MethodMatcher can compare node types against these constants directly.
     */
    NodeTypes types;

    public SourceEditor(AstParser resolver, OutputSink reporter, NodeTypes types) {
        this.resolver = resolver;
        this.reporter = reporter;
        this.types = types;
    }

    public NodeTypes getTypes() {
        return types;
    }

    /**
     * Widens the node's span to cover every descendant, treating spans of (0, 0) as positionless;
     * when the node itself is (0, 0), the first child with a nonzero start sets the start, so min
     * does not keep it at zero. Example: node (0, 0) with children (10, 14) and (15, 20) gives
     * (10, 20).
     */
    public static TextRange combinedRange(AstNode node, CharSequence source) {
        TextRange range = node.getSpan(source);
        int start = range.getStart();
        int end = range.getEnd();
        for (AstNode child : node.findAll(NodePredicates.any())) {
            TextRange childRange = child.getSpan(source);
            if (childRange.getStart() == 0 && childRange.getEnd() == 0)
                continue;
            if (start == 0 && end == 0 && childRange.getStart() != 0)
                start = childRange.getStart();
            else
                start = Math.min(start, childRange.getStart());
            end = Math.max(end, childRange.getEnd());
        }
        return new TextRange(start, end);
    }

    /**
     * Parses the whole text with an empty class name, takes the top-level class declaration or,
     * failing that, the interface declaration, and returns its body node.
     */
    public AstNode findClass(StringBuilder source) {
        String sourceText = source.toString();
        AstNode node = parseClass(sourceText, "");
        AstNode res = node.findChild(NodePredicates.ofType(types.classDeclaration()));
        if (res == AstNode.notFound)
            res = node.findChild(NodePredicates.ofType(types.interfaceDeclaration()));
        return res.findChild(NodePredicates.ofType(types.classBody()));
    }

    /**
     * Walks the class declaration's modifiers to the first identifier with text Service and steps
     * up to its parent, the annotation, whose arguments node is returned.
     */
    public AstNode findService(StringBuilder source, String serviceName) {
        AstNode serviceAnnotation = parseClass(source.toString(), "")
                .findChild(NodePredicates.ofType(types.classDeclaration()))
                .findChild(NodePredicates.ofType(types.modifiers()))
                .findFirst(NodePredicates.ofTypeAndText(types.identifier(), "Service"))
                .getParent();
        if (serviceAnnotation != AstNode.notFound)
            return serviceAnnotation.findChild(NodePredicates.ofType(types.annotationArguments()));
        return AstNode.notFound;
    }

    /**
     * Replaces the first string literal under the named field with newValue in double quotes,
     * using a span from a fresh parse of source. When the field or literal is missing, only a
     * warning is logged and source is unchanged.
     */
    public void replaceAttributeValue(StringBuilder source, String serviceName, String attribute, String newValue) {
        AstNode nameAttribute = findAttribute(source, attribute);
        if (nameAttribute != AstNode.notFound) {
            AstNode value = nameAttribute.findFirst(NodePredicates.ofType(types.stringLiteral()));
            if (value != AstNode.notFound) {
                TextRange range = value.getSpan(source);
                source.replace(range.getStart(), range.getEnd(), "\"" + newValue + "\"");
            } else {
                log.warn("Cannot find valid {} attribute value in {} class", attribute, serviceName);
            }
        } else {
            log.warn("Service {} has no \"{}\" attribute", serviceName, attribute);
        }
    }

    public AstNode findAttribute(StringBuilder source, String attribute) {
        // Only direct field declarations of the class body are scanned, and the first whose name
        // matches wins.
        for (AstNode childAttribute : findClass(source).findChildren(NodePredicates.ofType(types.fieldDeclaration()))) {
            String name = getName(childAttribute);
            if (attribute.equals(name))
                return childAttribute;
        }
        return AstNode.notFound;
    }

    /**
     * Returns the text of the first identifier found below node.
     */
    public String getName(AstNode node) {
        return node.findFirst(NodePredicates.ofType(types.identifier())).getText();
    }

    /**
     * Resolve a full type name in a particular file
     */
    @Nullable
    public abstract String resolveName(String sourceText, String name);

    public abstract AstNode parseClass(String sourceText, String className);

    /**
     * For a type with parameters node, return the type name node.
     */
    public abstract AstNode findTypeNode(AstNode typeNameOrParametersNode);

    protected abstract String qualifyName(AstNode fullName);

    /**
     * Inserts one import statement per name after the existing imports or package statement, then
     * reparses so exactly one empty line follows the imports. classNode must come from a parse of
     * the current source, since its spans are used before any insertion. Returns 0 without
     * touching source for an empty collection; otherwise the number of characters in the inserted
     * import statements, not lines, so line breaks added or removed around them are not counted.
     */
    public int addImports(StringBuilder source, AstNode classNode, Collection<String> classNames) {
        if (classNames.isEmpty())
            return 0;

        int linesAdded = 0;

        String sourceText = source.toString();
        List<String> imported = getImportedNames(classNode);
        List<String> toImport = new ArrayList<>();

        int importInsertPosition = getImportInsertPosition(classNode, sourceText);

        List<AstNode> imports = classNode.findAll(NodePredicates.ofType(types.importDeclaration()));

        // Without an empty line already before the insertion point, skipLineBreak moves past or
        // adds a line break so the first new import starts on its own line.
        if (classNode.findFirst(NodePredicates.ofType(types.packageDeclaration())) != AstNode.notFound || !imports.isEmpty()) {
            // If there is a package statement or at least one import, force a line break before the new imports
            if (!hasBlankLinesBefore(source, importInsertPosition)) {
                importInsertPosition = skipLineBreak(source, importInsertPosition);
            }
        }

        for (String cls : classNames) {
            // packageOf strips the last segment, so a.b.C is also covered by a.b.*; names already
            // imported or queued, directly or by wildcard, are skipped, which also drops
            // duplicates in classNames.
            String wildcardCls = packageOf(cls) + ".*";
            if (!imported.contains(cls) && !toImport.contains(cls) &&
                    !imported.contains(wildcardCls) && !toImport.contains(wildcardCls)) {
                // A name whose simple name is already imported from another package is left out,
                // since both imports would clash.
                if (!hasConflictingImport(imported, cls)) {
                    String importText = importStatement(cls);
                    source.insert(importInsertPosition, importText);
                    linesAdded += importText.length();
                    importInsertPosition += importText.length();
                    toImport.add(cls);
                }
            }
        }

        // Ensure a single empty line after the imports
        String newSourceText = source.toString();
        // The earlier spans are stale after the insertions, so the text is reparsed to find the
        // end of the imports again.
        AstNode newClassNode = parseClass(newSourceText, "");
        int pos = getImportInsertPosition(newClassNode, newSourceText);

        // Two line breaks are ensured, inserting any that are missing, and any further CR or LF
        // characters are deleted.
        pos = skipLineBreak(source, pos);
        pos = skipLineBreak(source, pos);

        int skippedPos = pos;
        while ((source.charAt(skippedPos) == '\r' || source.charAt(skippedPos) == '\n')) {
            skippedPos++;
        }

        if (pos != skippedPos) {
            source.delete(pos, skippedPos);
        }

        return linesAdded;
    }

    /**
     * Compares only against names already in the file, not those queued in this call. Example:
     * with x.List imported, java.util.List conflicts because the simple names match and the
     * packages differ.
     */
    private boolean hasConflictingImport(List<String> importedNames, String cls) {
        QualifiedName qn = QualifiedName.ofQualified(cls);
        for (String imported : importedNames) {
            QualifiedName qn2 = QualifiedName.ofQualified(imported);
            if (Objects.equals(qn2.getSimpleName(), qn.getSimpleName()) &&
                    !Objects.equals(qn2.getPackageName(), qn.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Protected so a subclass can emit its own import syntax; the trailing newline counts toward
     * the value addImports returns.
     */
    protected String importStatement(String cls) {
        return "import " + cls + ";\n";
    }

    /**
     * Returns the end of the last import's span; with no imports, the end of the package statement
     * from getRange, or of its span when getRange gives null, moved one further when a newline
     * sits at the next position; with neither, 0.
     */
    protected int getImportInsertPosition(AstNode classNode, String sourceText) {
        int res;
        List<AstNode> imports = classNode.findAll(NodePredicates.ofType(types.importDeclaration()));
        AstNode packageNode = classNode.findFirst(NodePredicates.ofType(types.packageDeclaration()));

        if (imports.isEmpty()) {
            if (packageNode == AstNode.notFound) {
                res = 0;
            } else {
                TextRange packageRange = packageNode.getSpan(sourceText);
                TextRange semicolonRange = getRange(packageNode, sourceText);
                res = semicolonRange != null ? semicolonRange.getEnd() : packageRange.getEnd();
                // Add one more position to take a line break after the ';' into account.
                if (sourceText.length() > res + 1 && sourceText.charAt(res + 1) == '\n')
                    res++;
            }
        } else {
            AstNode node = imports.get(imports.size() - 1);
            res = node.getSpan(sourceText).getEnd();
        }
        return res;
    }

    public abstract TextRange getRange(AstNode node, String sourceText);

    /**
     * Walks back over the run of CR and LF characters before position and counts the LFs; two or
     * more means an empty line precedes it. Example: text ending in ";\n\n" gives 2, ";\r\n" gives
     * 1.
     */
    private boolean hasBlankLinesBefore(StringBuilder source, int position) {

        int linesCount = 0;

        while (position > 0 && (source.charAt(position - 1) == '\r' || source.charAt(position - 1) == '\n')) {
            position--;
            if (source.charAt(position) == '\n') {
                linesCount++;
            }
        }

        return linesCount >= 2;
    }

    /**
     * Ensure there is a line break at position, or insert it and move pos 1 char further
     */
    private int skipLineBreak(StringBuilder source, int pos) {
        // pos must lie inside source for charAt. CRLF advances by 2 and LF by 1; any other
        // character, a lone CR included, gets an LF inserted in front of it, and the result points
        // just past that LF.
        if (source.charAt(pos) == '\r' && source.charAt(pos + 1) == '\n') {
            pos += 2;
        } else if (source.charAt(pos) == '\n') {
            pos++;
        } else {
            source.insert(pos, '\n');
            pos++;
        }
        return pos;
    }

    private String packageOf(String cls) {
        // A name without a dot is returned unchanged, so C yields the wildcard C.*.
        int p = cls.lastIndexOf('.');
        return p == -1 ? cls : cls.substring(0, p);
    }

    /**
     * Add imports to the class having fqn className in a particular file sourceText.
     */
    public int addImportsForClass(StringBuilder source, String className, Collection<String> classNames) {
        return addImports(source, parseClass(source.toString(), className), classNames);
    }

    public int addImport(StringBuilder source, String className, String classWithImport) {
        return addImportsForClass(source, className, Collections.singletonList(classWithImport));
    }

    /**
     * Resolves the type name of the node into a fully qualified name using the imports.
     * Returns null if the node has no type name.
     */
    public String resolveFullName(AstNode node) {
        // Returns null when the subclass finds no type name node; otherwise the name is resolved
        // against the imports visible from node.
        AstNode typeNameNode = findTypeNode(node);
        if (typeNameNode == AstNode.notFound) return null;
        String typeName = typeNameNode.getText();
        return findImportedName(typeName, node);
    }

    @Nullable
    public String findImportedName(String typeName, AstNode context) {
        // Prefers the first import equal to typeName or ending in a dot plus typeName, so wildcard
        // imports never match; next qualifies with the package declaration found from context;
        // else returns typeName. Example: Bank with import api.bank.Bank gives api.bank.Bank; with
        // no import and package x.y, x.y.Bank.
        List<String> importedNames = getImportedNames(context);
        LinkedList<String> possibleResult = new LinkedList<>();
        for (String importedName : importedNames) {
            if (importedName.endsWith("." + typeName)
                    || importedName.equals(typeName))
                possibleResult.add(importedName);
        }

        if (!possibleResult.isEmpty())
            return possibleResult.get(0);

        AstNode packageNode = context.findFirst(NodePredicates.ofType(types.packageDeclaration()));
        if (packageNode != AstNode.notFound)
            return QualifiedName.of(qualifyName(packageNode), typeName).getQualifiedName();

        return typeName;
    }

    /**
     * Change extended type for the class to a supplied one.
     * E.g. addExtendsWithGeneric(builder, "", "api.bank.BankService", "api.bank.Bank") results in
     * ... extends BankService<Bank> { .... }
     */
    public void addExtendsWithGeneric(StringBuilder source, String className, String resultSuperClass, @Nullable String genericParam) {
        String sourceText = source.toString();
        AstNode node = parseClass(sourceText, className);

        // Only simple names go into the text; the fully qualified names are imported at the end.
        QualifiedName resultSuperClassFQN = QualifiedName.ofQualified(resultSuperClass);
        String addedGeneric = null;

        String resultSuperClassSimpleName = resultSuperClassFQN.getSimpleName();

        if (StringUtils.isNotBlank(genericParam)) {
            addedGeneric = QualifiedName.ofQualified(genericParam).getSimpleName();
            resultSuperClassSimpleName = resultSuperClassFQN.getSimpleName() + "<" + addedGeneric + ">";
        }
        // When this clause node has no children a new clause is inserted; otherwise the existing
        // one is replaced only if its name or generic argument differs.
        AstNode extendsNode = node.findFirst(NodePredicates.ofType(types.extendsClause()));

        AstNode existingExtendsNode = extendsNode.getFirstChild();

        if (existingExtendsNode == AstNode.notFound) {
            // An extends clause is inserted only for class declarations, right after the class
            // name, or after its type parameters when it has them.
            AstNode typeNode = extendsNode.getParent();
            if (typeNode.getType() == types.classDeclaration()) {
                AstNode nameNode = typeNode.findChild(NodePredicates.ofType(types.identifier()));
                if (nameNode != AstNode.notFound) {
                    AstNode typeParameters = nameNode.getNextSibling();
                    // The clause goes after the class name when the extends clause node follows it
                    // directly, else after the node that follows the name. Example: for class Foo
                    // {, trimming trailing blanks puts the insertion right after Foo, giving class
                    // Foo extends Bar {.
                    int pos = (typeParameters.getType() == types.extendsClause() ? nameNode : typeParameters).getSpan(sourceText).getEnd();
                    // A Groovy node's span runs on to the next token, so the spaces before it are left out.
                    source.insert(StringUtils.stripEnd(sourceText.substring(0, pos), null).length(), " extends " + resultSuperClassSimpleName);
                }
            }
        } else {
            String existingGenericParameter = null;
            if (StringUtils.isNotBlank(addedGeneric)) {
                AstNode existingType = extendsNode.getLastChild();
                existingGenericParameter = existingType.findFirst(NodePredicates.ofType(types.identifier())).getText();
            }

            if (!Objects.equals(resultSuperClassFQN.getSimpleName(), existingExtendsNode.getText())
                    || (existingGenericParameter != null && !Objects.equals(addedGeneric, existingGenericParameter))) {
                TextRange extendsRange = combinedRange(extendsNode, sourceText);
                source.replace(extendsRange.getStart(), extendsRange.getEnd(),
                        "extends " + resultSuperClassSimpleName + " ");
            }
        }

        // The LinkedHashSet drops a generic equal to the superclass and keeps the superclass
        // first; addImportsForClass reparses, so the edit above cannot leave stale spans. Imports
        // are added even when the clause was left unchanged.
        Set<String> itemsToImport = new LinkedHashSet<>();
        itemsToImport.add(resultSuperClass);
        if (StringUtils.isNotBlank(genericParam)) {
            itemsToImport.add(genericParam);
        }

        addImportsForClass(source, className, itemsToImport);
    }

    /**
     * Change extended type for the class to a supplied one.
     */
    public void addExtends(StringBuilder source, String className, String resultSuperClass) {
        addExtendsWithGeneric(source, className, resultSuperClass, null);
    }

    /**
     * Returns a list of names that an interface or class imports in the same scope as the package declaration, e.g.
     * <code>import com.company.Something</code> and <code>import com.company.Other</code> for
     * <code>
     * package com.company;
     * import com.company.Something;
     * import com.company.Other;
     * interface ...
     * </code>
     *
     * @param classNode class AST node, obtained by parseClass() call
     */
    public abstract List<String> getImportedNames(AstNode classNode);

    protected AstNode parseSource(String sourceText, String className, Language language) {
        try {
            // A LocatedException is printed to the reporter and turned into notFound, so callers
            // get an empty result instead of an exception; other exceptions propagate.
            return resolver.parse(sourceText, className, language);
        } catch (LocatedException e) {
            reporter.print(e.toString());
            return AstNode.notFound;
        }
    }

    /**
     * Visits the first child's subtree, then node, then each later sibling's subtree. Example: for
     * A with children B and C the order is B, A, C. The closure's return value is ignored.
     */
    public static void forEachNode(AstNode node, Function<AstNode, ?> closure) {
        if (AstNode.notFound.equals(node)) {
            return;
        }
        AstNode curNode = node.getFirstChild();
        forEachNode(curNode, closure);
        closure.apply(node);
        while (curNode != AstNode.notFound) {
            curNode = curNode.getNextSibling();
            forEachNode(curNode, closure);
        }
    }

    public abstract boolean hasType(String source, String className);

    /**
     * paramTypes lists alternative signatures and any one matching is enough; null is returned in
     * place of notFound.
     */
    @Nullable
    public AstNode findMethod(String source, String className, String methodName, List<String[]> paramTypes) {
        AstNode clazz = parseClass(source, className);
        AstNode result = clazz.findFirst(new MethodMatcher(this, methodName, paramTypes, clazz));
        return result == AstNode.notFound ? null : result;
    }

    /**
     * True only when there is no class body, the body is empty, or it holds nothing but brace
     * tokens; any other member, abstract or not, gives false.
     */
    public boolean hasOnlyAbstractMembers(String source) {
        AstNode clazz = parseClass(source, "");
        AstNode member = clazz.findFirst(NodePredicates.ofType(types.classBody()));
        if (member == AstNode.notFound) {
            return true;
        }
        List<AstNode> members = member.getChildren();
        if (members.isEmpty()) {
            return true;
        }
        for (AstNode astNode : members) {
            if (astNode.getType() != types.closingBrace() && astNode.getType() != types.openingBrace()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a stub before the class body's closing brace and imports its dotted argument types;
     * returns 0 unchanged when there is no body or its last child is not a closing brace.
     */
    public int addMethod(StringBuilder source, String className, String returnType, String methodName,
                         String[] argTypes, String[] argNames) {
        int methodOffset = 0;
        AstNode clazz = parseClass(source.toString(), className);
        AstNode member = clazz.findFirst(NodePredicates.ofType(types.classBody()));
        if (member == AstNode.notFound) {
            return methodOffset;
        }
        AstNode lastMember = member.getLastChild();
        if (lastMember.getType() == types.closingBrace()) {
            int insertPosition = lastMember.getSpan(source).getStart();

            StringBuilder body = new StringBuilder();
            body.append("\n    ").append(returnType).append(" ").append(methodName).append("(");
            appendParameters(argTypes, argNames, body);
            body.append(") {\n");
            // A return type containing an uppercase letter, such as String, gets a return null
            // line; all-lowercase ones such as void or int do not.
            if (!returnType.equals(returnType.toLowerCase())) {
                body.append("\t\treturn null;\n");
            }
            body.append("    }\n");
            source.insert(insertPosition, body.toString());
            List<String> qualifiedArgTypes = new ArrayList<>();
            for (String argType : argTypes) {
                if (argType.indexOf('.') != -1)
                    qualifiedArgTypes.add(argType);
            }
            // clazz predates the stub, but its import positions still hold because the stub lands
            // after the imports. Only argument types containing a dot are imported; the return
            // type is not.
            methodOffset += addImports(source, clazz, qualifiedArgTypes);
            // Insertion offset plus the characters of added import statements. Example: closing
            // brace at 200 and one import of a.B, 12 characters, give 212.
            methodOffset += insertPosition;
        }
        return methodOffset;
    }

    protected void appendParameters(String[] argTypes, String[] argNames, StringBuilder parametersBody) {
        // argNames needs at least argTypes.length entries. Example: types a.B and int with names b
        // and n give B b,int n.
        for (int i = 0; i < argTypes.length; i++) {
            parametersBody.append(QualifiedName.ofQualified(argTypes[i]).getSimpleName());
            parametersBody.append(" ").append(argNames[i]);
            if (i < argTypes.length - 1)
                parametersBody.append(",");
        }
    }

    /**
     * Find a member defined in {@code className} class.
     */
    @Nullable
    public abstract AstNode findMember(String source, String className, String memberId);

    public abstract Language getLanguage();

    public String packageStatement(String packageName) {
        return "package " + packageName + ";";
    }

    /**
     * @param token fully qualified name of the interface
     */
    public boolean addImplements(StringBuilder source, String className, String token) {
        // The interface is written by its last dot segment; false is returned when that text is
        // already a direct identifier child of the implements clause.
        String sourceText = source.toString();
        AstNode node = parseClass(sourceText, className);
        node = node.findChild(NodePredicates.ofType(types.classDeclaration()));
        String implementsClause = token.substring(token.lastIndexOf('.') + 1);

        AstNode implementsNode = node.findChild(NodePredicates.ofType(types.implementsClause()));

        AstNode existingImplementsNode = findTypeInClass(implementsClause, implementsNode);

        if (existingImplementsNode != AstNode.notFound)
            return false;

        TextRange implementsRange = implementsNode.getSpan(source);

        // An implements clause node is expected even when empty; its span is replaced. Imports are
        // then added with an empty class name, so the whole file is reparsed.
        if (implementsNode.getChildren().size() == 0) {
            source.replace(implementsRange.getStart(), implementsRange.getEnd(),
                    "implements " + implementsClause + " ");
            addImport(source, "", token); // Obtain a list of imports in the file and add a new one if needed
            return true;
        }

        // insert after the last referenced type
        AstNode last = implementsNode.getLastChild();
        source.insert(last.getSpan(source).getEnd(), ", " + implementsClause);
        addImport(source, "", token); // Obtain a list of imports in the file and add a new one if needed
        return true;
    }

    protected AstNode findTypeInClass(String type, AstNode inNode) {
        // Matches only direct identifier children with exactly the given text; protected so
        // subclasses can match differently.
        return inNode.findChild(NodePredicates.ofTypeAndText(types.identifier(), type));
    }

    /**
     * @param token fully qualified name of the interface
     */
    public boolean removeImplements(StringBuilder source, String className, String token) {
        // Returns false when the simple name is absent; otherwise the type is cut out together
        // with its comma and spacing.
        String sourceText = source.toString();
        AstNode node = parseClass(sourceText, className);
        node = node.findChild(NodePredicates.ofType(types.classDeclaration()));
        String implementsClause = token.substring(token.lastIndexOf('.') + 1);

        AstNode implementsNode = node.findChild(NodePredicates.ofType(types.implementsClause()));

        AstNode existingImplementsNode = findTypeInClass(implementsClause, implementsNode);

        if (existingImplementsNode == AstNode.notFound)
            return false;

        TextRange implementsRange = implementsNode.getSpan(source);

        List<AstNode> children = implementsNode.getChildren();
        int implIdx = children.indexOf(existingImplementsNode);
        boolean first = implIdx == 0;
        boolean last = implIdx == children.size() - 1;

        // A lone type, or a type followed by whitespace as one of two children, removes the whole
        // clause text.
        if (implementsNode.getChildren().size() == 1) {
            source.replace(implementsRange.getStart(), implementsRange.getEnd(), "");
            return true;
        }

        AstNode after = existingImplementsNode.getNextSibling();
        if (implementsNode.getChildren().size() == 2 && after.getType() == types.whitespace()) {
            source.replace(implementsRange.getStart(), after.getSpan(source).getEnd(), "");
            return true;
        }

        TextRange span = existingImplementsNode.getSpan(source);
        int from = span.getStart();
        int to = span.getEnd();
        AstNode before = implIdx - 1 >= 0 ? children.get(implIdx - 1) : AstNode.notFound;

        // Otherwise the cut grows from the type's span to an adjacent comma, preferring the one
        // after it. Example: for children A, comma, B in implements A, B, removing A cuts the
        // space, A and the comma, leaving implements B; removing B cuts from the comma, leaving
        // implements A.
        if (after.getType() == types.whitespace()) {
            AstNode afterAfter = after.getNextSibling();
            if (afterAfter.getType() == types.comma()) {
                to = afterAfter.getSpan(source).getEnd();
            } else if (before.getType() == types.comma()) {
                from = before.getSpan(source).getStart();
                to = after.getSpan(source).getEnd();
            }
        } else if (first || after.getType() == types.comma()) {
            to = after.getSpan(source).getEnd();
        } else if (last && before.getType() == types.comma()) {
            from = before.getSpan(source).getStart();
        }

        // One space in front of the cut is removed too; from must be above 0 for this check.
        if (source.charAt(from - 1) == ' ') {
            from--;
        }

        source.replace(from, to, "");
        return true;
    }

    public AstNode findTypeDeclaration(AstNode classNode) {
        // Looks only at the first interface declaration and returns its first direct identifier
        // child, or notFound.
        for (AstNode node : classNode.findFirst(NodePredicates.ofType(types.interfaceDeclaration())).getChildren()) {
            if (node.getType() == types.identifier()) {
                return node;
            }
        }
        return AstNode.notFound;
    }

    public Collection<String> findClassesInPackage(String cls, ArtifactSourcesLoader loader, Project project) {
        // Uses every dot segment of cls but the last as the package path, then gathers qualified
        // names from the loader's Java sources there and from that directory under each module's
        // source root; the set removes duplicates. Example: a.b.C searches a/b.
        Set<String> imports = new HashSet<>();

        String[] packageElements = cls.split("\\.");
        // Skip the last element in package for cls 'package.Class'
        String[] packageElementsSkip = Arrays.copyOfRange(packageElements, 0, packageElements.length - 1);

        for (QualifiedName source : loader.findJavaSources(Paths.get("", packageElementsSkip))) {
            imports.add(source.getQualifiedName());
        }

        for (Module module : project.getModules()) {
            Path sourcePath = module.getSrcPath();
            Path packagePath = Paths.get(sourcePath.toString(), packageElementsSkip);
            collectSourceNames(sourcePath, packagePath, imports);
        }

        return imports;
    }

    private void collectSourceNames(Path sourcePath, Path path, Set<String> sourceNames) {
        // Lists only direct entries, not subdirectories, turning each .java path relative to
        // sourcePath into a qualified name. A missing directory adds nothing, and a read error is
        // logged so other modules are still scanned.
        if (Files.exists(path) && Files.isDirectory(path)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path entry : stream) {
                    Path fileRelativeToSource = sourcePath.relativize(entry);
                    if (fileRelativeToSource.toString().endsWith(".java")) {
                        QualifiedName fqn = QualifiedName.fromPath(fileRelativeToSource);
                        sourceNames.add(fqn.getQualifiedName());
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                // Do not stop processing if exception occurs while iterating over source entries
                LoggerFactory.getLogger(getClass()).warn("Error reading directory " + path, e);
            }
        }
    }
}
