/*
 * Edits Java-style class source held in a StringBuilder: it parses the text into a syntax tree,
 * finds nodes by the kinds the grammar field names, and replaces or inserts text at their spans.
 * Subclasses supply parsing through findNode, name lookups, import listing and some spans, while
 * the shared logic here walks the tree and edits the text. setSuperclass, addInterface and
 * addMethod change the text first and then call addImports, which re-parses after its insertions
 * so its later offsets match the edited text. qualifyName resolves short type names from imports,
 * the package and java.lang, and MethodMatcher uses it to compare parameter types.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Function;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.exceptions.LocatedException;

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
    /**
     * Uses the runtime class, so warnings are logged under the concrete editor's name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    private AstParser parser;
    private ErrorReporter errorReporter;

    /**
     * Package-private so MethodMatcher can read node kinds through editor.grammar; the lookups
     * here compare node types with the values it returns.
     */
    AstNames grammar;

    public AbstractSourceEditor(AstParser parser, ErrorReporter errorReporter, AstNames grammar) {
        this.parser = parser;
        this.errorReporter = errorReporter;
        this.grammar = grammar;
    }

    public AstNames getGrammar() {
        return grammar;
    }

    /**
     * Builds one range over the node and the nodes findChildren returns for any token type. A span
     * of (0,0) counts as having no position: such children are skipped, and when the node's own
     * span is (0,0) the first positioned child sets the start instead of min keeping 0. Example:
     * node (0,0) with children (10,15) and (20,25) gives start 10 and end 15 after the first
     * child, then start min(10,20)=10 and end 25, so the result is (10,25). setSuperclass uses it
     * to replace a whole extends clause.
     */
    public static TextRange unionSpan(AstNode node, CharSequence text) {
        TextRange nodeSpan = node.getSpan(text);
        int start = nodeSpan.getStart();
        int end = nodeSpan.getEnd();
        for (AstNode child : node.findChildren(AstTokenType.any())) {
            nodeSpan = child.getSpan(text);
            if (nodeSpan.getStart() == 0 && nodeSpan.getEnd() == 0)
                continue;
            if (start == 0 && end == 0 && nodeSpan.getStart() != 0) {
                start = nodeSpan.getStart();
            } else {
                start = Math.min(start, nodeSpan.getStart());
            }
            end = Math.max(end, nodeSpan.getEnd());
        }
        return new TextRange(start, end);
    }

    /**
     * Base method that returns appropriate node from AST which can be interpreted as a class header
     * (a class declaration node, or else a type declaration node)
     *
     * @param sourceCode source code
     * @return a node that represents class header
     */
    public AstNode findTypeNode(StringBuilder sourceCode) {
        // Parses the whole text as the root (empty class name), prefers a classDeclaration child
        // over a typeDeclaration child, and returns the classBody child of the chosen node rather
        // than the declaration itself.
        AstNode classNode = findNode(sourceCode.toString(), "");
        AstNode type = classNode.findChild(AstTokenType.ofType(grammar.classDeclaration()));
        if (type == AstNode.EMPTY)
            type = classNode.findChild(AstTokenType.ofType(grammar.typeDeclaration()));

        return type.findChild(AstTokenType.ofType(grammar.classBody()));
    }

    /**
     * Finds the value node of the given attribute declared on the class
     *
     * @return the value node, or the empty node if there is none
     */
    public AstNode findServiceAttribute(StringBuilder sourceCode, String attribute) {
        // The path is root, classDeclaration, its modifiers, then the first identifier descendant
        // whose text equals attribute; that identifier's parent is taken as the annotation, and
        // its annotationValue child is the result. Only a classDeclaration is searched, not a
        // typeDeclaration.
        AstNode startTag = findNode(sourceCode.toString(), "")
                .findChild(AstTokenType.ofType(grammar.classDeclaration()))
                .findChild(AstTokenType.ofType(grammar.modifiers()))
                .findDescendant(AstTokenType.ofTypeWithText(grammar.identifier(), attribute))
                .getParent();
        if (startTag != AstNode.EMPTY)
            return startTag.findChild(AstTokenType.ofType(grammar.annotationValue()));
        else
            return AstNode.EMPTY;
    }

    /**
     * Replaces the string value of the given attribute
     */
    public void replaceAttributeValue(StringBuilder sourceCode, String className,
                                      String attribute, String newValue) {
        // Looks the attribute up as a field via findAttribute and rewrites the first string
        // literal under it; className is used only in the warnings. The whole literal span is
        // replaced by newValue wrapped in double quotes, inserted as given.
        AstNode serviceDecl = findAttribute(sourceCode, attribute);
        if (serviceDecl != AstNode.EMPTY) {
            AstNode valueNode = serviceDecl.findDescendant(AstTokenType.ofType(grammar.stringLiteral()));
            if (valueNode != AstNode.EMPTY) {
                TextRange attrValueSpan = valueNode.getSpan(sourceCode);
                sourceCode.replace(attrValueSpan.getStart(), attrValueSpan.getEnd(), "\"" + newValue + "\"");
            } else {
                logger.warn("Cannot find valid {} attribute value in {} class", attribute, className);
            }
        } else {
            logger.warn("Service {} has no \"{}\" attribute", className, attribute);
        }
    }

    /**
     * Finds a field declaration by name in the class body
     *
     * @param sourceCode        class source
     * @param entityDeclaration field name
     * @return field declaration node
     */
    public AstNode findAttribute(StringBuilder sourceCode, String entityDeclaration) {
        // Scans the fieldDeclaration descendants of the class body in tree order and returns the
        // first whose name, as read by getAttributeValue, equals entityDeclaration exactly.
        List<AstNode> members = findTypeNode(sourceCode).findDescendants(AstTokenType.ofType(grammar.fieldDeclaration()));
        for (AstNode memberDeclaration : members) {
            if (entityDeclaration.equals(getAttributeValue(memberDeclaration)))
                return memberDeclaration;
        }
        return AstNode.EMPTY;
    }

    /**
     * Returns the text of the first identifier descendant of the declaration, which findAttribute
     * compares with the requested field name.
     */
    public String getAttributeValue(AstNode memberDeclaration) {
        return memberDeclaration.findDescendant(AstTokenType.ofType(grammar.identifier())).getText();
    }

    @Nullable
    public abstract String resolveName(String typeName, String contextClass);

    /**
     * Callers in this class pass an empty className when they need the root of the whole file, for
     * example to read the package declaration and imports.
     */
    public abstract AstNode findNode(String source, String className);

    public abstract AstNode findNameNode(AstNode node);

    protected abstract String getTypeName(AstNode packageDecl);

    /**
     * Adds imports to the end of the current imports list, skipping types that are already imported,
     * conflict with an existing import or belong to java.lang.
     *
     * @param sourceCode class source
     * @param packageDecl root node of the class source
     * @param knownTypes fully qualified names of the types to import
     * @return length of the inserted import statements
     */
    public int addImports(StringBuilder sourceCode, AstNode packageDecl, Collection<String> knownTypes) {
        // An empty collection returns 0 before anything else, so the blank-line tidying at the end
        // does not run in that case.
        if (knownTypes.isEmpty())
            return 0;

        int lengthChange = 0;
        String source = sourceCode.toString();
        // imports holds what the given tree already declares; additionalImports holds what this
        // call has inserted, so a type repeated in knownTypes, or a clash between two new types,
        // is caught too.
        List<String> imports = getImports(packageDecl);
        List<String> additionalImports = new ArrayList<>();

        int pos = findImportInsertOffset(packageDecl, source);

        // When a package or import exists and fewer than two line breaks precede the offset,
        // skipLineBreak moves past the next '\n' or inserts one, so the first new import starts on
        // its own line.
        if (packageDecl.findDescendant(AstTokenType.ofType(grammar.packageDeclaration())) != AstNode.EMPTY
                || !packageDecl.findChildren(AstTokenType.ofType(grammar.importDeclaration())).isEmpty()) {
            if (!isPrecededByBlankLines(sourceCode, pos)) {
                pos = skipLineBreak(sourceCode, pos);
            }
        }

        for (String qualifiedImport : knownTypes) {
            // Example: "java.util.List" needs "java.util.*"; any type in java.lang gives
            // "java.lang.*" and is skipped below because it needs no import.
            String requiredWildcardImport = getPackageOf(qualifiedImport) + ".*";

            // A type is skipped when it or its package wildcard is already imported, when another
            // import has the same simple name from a different package, or when it lives in
            // java.lang. Example: with "a.List" imported, "b.List" is skipped.
            if (imports.contains(qualifiedImport) || additionalImports.contains(qualifiedImport) ||
                    imports.contains(requiredWildcardImport) || additionalImports.contains(requiredWildcardImport))
                continue;

            if (hasConflictingImport(imports, qualifiedImport) || hasConflictingImport(additionalImports, qualifiedImport))
                continue;

            if (isJavaLangWildcard(requiredWildcardImport))
                continue;

            String importSt = importStatement(qualifiedImport);
            // Each statement ends in '\n' and pos moves past it, so new imports appear in the
            // iteration order of knownTypes.
            sourceCode.insert(pos, importSt);
            // The count covers only the import statements; line breaks added by skipLineBreak or
            // removed below are not included.
            lengthChange += importSt.length();
            pos += importSt.length();
            additionalImports.add(qualifiedImport);
        }

        // keep exactly one blank line after the imports block
        source = sourceCode.toString();
        // Insertions shifted every later offset, so the tree is parsed again; spans from the old
        // packageDecl would point at the wrong text. This tidying runs even when every type was
        // skipped.
        packageDecl = findNode(source, "");
        // The two skipLineBreak calls step over the end of the last import line and over one blank
        // line, inserting '\n' where either is missing; any further '\r' or '\n' after that is
        // removed below.
        pos = skipLineBreak(sourceCode, findImportInsertOffset(packageDecl, source));
        pos = skipLineBreak(sourceCode, pos);

        int nextNonWhitespace = pos;
        // Stops at the end of the text. Example: "import a.B;\n\n\n\nclass" keeps
        // "import a.B;\n\n" before "class".
        while (nextNonWhitespace < sourceCode.length()
                && (sourceCode.charAt(nextNonWhitespace) == ('\r') || sourceCode.charAt(nextNonWhitespace) == ('\n'))) {
            nextNonWhitespace++;
        }
        if (pos != nextNonWhitespace) sourceCode.delete(pos, nextNonWhitespace);

        return lengthChange;
    }

    private boolean isJavaLangWildcard(String requiredWildcardImport) {
        // ObjectUtils.equals accepts null on either side.
        return ObjectUtils.equals("java.lang.*", requiredWildcardImport);
    }

    private boolean hasConflictingImport(List<String> imports, String qualifiedImport) {
        // Compares through ClassNames.parse: a conflict is the same simple name with a different
        // package name. Example: existing "a.List" conflicts with "b.List" but not with a second
        // "a.List".
        ClassNames qualifiedImportNames = ClassNames.parse(qualifiedImport);
        for (String anImport : imports) {
            ClassNames importNames = ClassNames.parse(anImport);
            if (Objects.equals(importNames.getSimpleName(), qualifiedImportNames.getSimpleName())
                    && !Objects.equals(importNames.getPackageName(), qualifiedImportNames.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    protected String importStatement(String qualifiedImport) {
        // Each statement carries its own trailing newline, which addImports relies on when it
        // advances the insert position.
        return "import " + qualifiedImport + ";\n";
    }

    protected int findImportInsertOffset(AstNode packageDecl, String text) {
        // Returns the end of the last import; without imports, the end of the package
        // declaration's semicolon range when getNodeRange gives one, otherwise the package span
        // end; and 0 when there is neither.
        List<AstNode> nodes = packageDecl.findChildren(AstTokenType.ofType(grammar.importDeclaration()));
        AstNode packageNameNode = packageDecl.findDescendant(AstTokenType.ofType(grammar.packageDeclaration()));

        int pos;
        if (nodes.isEmpty()) {
            if (packageNameNode == AstNode.EMPTY)
                pos = 0;
            else {
                TextRange packageRange = packageNameNode.getSpan(text);
                TextRange semicolonRange = getNodeRange(packageNameNode, text);
                if (semicolonRange != null)
                    pos = semicolonRange.getEnd();
                else
                    pos = packageRange.getEnd();
                // When the character after pos is '\n' the offset moves forward one. Example: with
                // "package a;\r\n" and pos on the '\r', pos moves onto the '\n', which
                // skipLineBreak then steps over.
                if (text.length() > pos + 1 && text.charAt(pos + 1) == '\n') pos++;
            }
        } else {
            AstNode lastImport = nodes.get(nodes.size() - 1);
            pos = lastImport.getSpan(text).getEnd();
        }
        return pos;
    }

    /**
     * May return null; findImportInsertOffset then falls back to the package span end.
     */
    public abstract TextRange getNodeRange(AstNode node, String text);

    private boolean isPrecededByBlankLines(StringBuilder source, int pos) {
        // Walks backwards over '\r' and '\n' from pos and counts only '\n'. Example: text ending
        // "a;\n\n" gives 2 and true; "a;\r\n" gives 1 and false; a '\r' alone adds nothing.
        int newLines = 0;
        while (pos > 0) {
            if (source.charAt(pos - 1) == '\r' || source.charAt(pos - 1) == '\n') {
                pos--;
                if (source.charAt(pos) == '\n')
                    newLines++;
            } else
                break;
        }

        return newLines >= 2;
    }

    /**
     * Returns the offset just past the line break at pos. If there is none, it inserts '\n' at pos
     * and changes the source. pos must not exceed the text length. A lone '\r' gets a '\n'
     * inserted before it.
     */
    private int skipLineBreak(StringBuilder source, int pos) {
        // Example: "\r\n" at pos returns pos+2, a lone "\n" returns pos+1, and any other
        // character, or pos at the end, gets a '\n' inserted and returns pos+1.
        if (pos + 1 < source.length() && source.charAt(pos) == '\r' && source.charAt(pos + 1) == '\n') {
            pos += 2;
        } else if (pos < source.length() && source.charAt(pos) == '\n') {
            pos += 1;
        } else {
            source.insert(pos, '\n');
            pos += 1;
        }
        return pos;
    }

    private String getPackageOf(String qualifiedImport) {
        // Drops the last dotted segment; a name without a dot is returned whole, so "Foo" yields
        // the wildcard "Foo.*", and a nested "a.Outer.Inner" yields "a.Outer".
        int pos = qualifiedImport.lastIndexOf('.');
        return pos == -1 ? qualifiedImport : qualifiedImport.substring(0, pos);
    }

    public int addImportsFor(StringBuilder sourceCode, String typeName, Collection<String> knownTypes) {
        // Parses the current text with typeName to get the tree whose imports and package
        // addImports starts from.
        String source = sourceCode.toString();
        AstNode packageDecl = findNode(source, typeName);
        return addImports(sourceCode, packageDecl, knownTypes);
    }

    /**
     * Adds import statement to the current imports list
     *
     * @param sourceCode class source
     * @param className  name of the class being edited
     * @param knownType  fully qualified Java type name
     * @return length of the inserted import statements
     */
    public int addImport(StringBuilder sourceCode, String className, String knownType) {
        return addImportsFor(sourceCode, className, Collections.singletonList(knownType));
    }

    public String getFullyQualifiedName(AstNode classNode) {
        // Returns null when no name node is found; otherwise joins the package name read by
        // getTypeName with the short name, or returns the short name alone when there is no
        // package declaration.
        AstNode nameNode = findNameNode(classNode);
        if (nameNode == AstNode.EMPTY) return null;

        String shortName = nameNode.getText();
        AstNode packageDecl = classNode.findDescendant(AstTokenType.ofType(grammar.packageDeclaration()));
        if (packageDecl != AstNode.EMPTY)
            return ClassNames.of(getTypeName(packageDecl), shortName).getQualifiedName();
        else
            return shortName;
    }

    @Nullable
    public String resolveType(String typeName, String code, String javaClassName, Language language) {
        // A parse failure is reported and yields the empty node, which is then passed to
        // qualifyName as the class.
        AstNode currentClass = findClass(code, javaClassName, language);
        return qualifyName(typeName, currentClass);
    }

    /**
     * Qualifies short class name using package declaration and import list from given AST node
     *
     * @return the name itself if it is blank or already qualified, fully qualified java name
     * or null if type cannot be resolved
     */
    @Nullable
    public String qualifyName(String name, AstNode classNode) {
        // Resolution order: a blank or already package-qualified name comes back as is; then an
        // explicit import ending with the name, or with its outer part for dotted names; then
        // java.* wildcards and java.lang, probed by loading the class; then the remaining
        // wildcards. Example: "List" with "import java.util.List;" returns "java.util.List".
        if (StringUtils.isBlank(name) || isPackageQualified(name)) {
            return name;
        }

        List<String> imports = getImports(classNode);
        List<String> wildcardImports = new ArrayList<>();
        AstNode packageDecl = classNode.findDescendant(AstTokenType.ofType(grammar.packageDeclaration()));
        String packageName = null;
        if (packageDecl != AstNode.EMPTY) {
            packageName = getTypeName(packageDecl);
        }

        for (String anImport : imports) {
            // Example: "List" matches "java.util.List"; an import equal to the whole name also
            // matches.
            if (anImport.endsWith("." + name) || anImport.equals(name)) {
                return anImport;
            }

            int pos = name.lastIndexOf('.');
            // Handles a dotted name whose first part is imported. Example: "Map.Entry" with import
            // "java.util.Map" returns "java.util.Map" + ".Entry" = "java.util.Map.Entry".
            if (pos > 0 && (anImport.endsWith("." + name.substring(0, pos)) || anImport.equals(name.substring(0, pos)))) {
                return anImport + name.substring(pos);
            }

            // Collects package wildcards only; a class wildcard such as "a.Outer.*" and the file's
            // own package wildcard are left out. Without a package declaration packageName is null
            // and the compared string is "null.*".
            if (anImport.endsWith("*")
                    && !isClassWildcard(anImport)
                    && !anImport.equals(packageName + ".*")
            ) {
                wildcardImports.add(anImport);
            }
        }

        // java.lang is always imported implicitly
        wildcardImports.add("java.lang.*");

        for (String wildcardImport : wildcardImports) {
            if (wildcardImport.startsWith("java.")) {
                // Example: "java.util.*" with "List" gives "java.util.List". Class.forName looks
                // the type up on the classpath of the running program, so only types loadable
                // there are found, and the first loadable one wins.
                String fullImport = wildcardImport.replace("*", name);
                try {
                    Class.forName(fullImport);
                    return fullImport;
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        List<String> nonJavaWildcards = wildcardImports.stream()
                .filter(wildcard -> !wildcard.startsWith("java."))
                .collect(Collectors.toList());
        // With no other wildcards the name is placed in the file's package, or returned bare when
        // there is none. With exactly one the name is assumed to come from it, e.g. "b.*" gives
        // "b.Foo"; with two or more the result is null because the source cannot be chosen.
        if (nonJavaWildcards.isEmpty()) {
            if (StringUtils.isNotBlank(packageName)) {
                return ClassNames.of(packageName, name).getQualifiedName();
            } else {
                return name;
            }
        } else if (nonJavaWildcards.size() == 1) {
            return nonJavaWildcards.get(0).replace("*", name);
        } else {
            return null;
        }
    }

    private boolean isClassWildcard(String anImport) {
        // True when the segment before "*" starts with an uppercase letter. Example: "a.Outer.*"
        // is a class wildcard and "a.b.*" is not; a bare "*" has one part and returns false.
        String[] parts = anImport.split("\\.");
        if (parts.length < 2)
            return false;
        if (!"*".equals(parts[parts.length - 1]))
            return false;
        String lastClass = parts[parts.length - 2];
        return StringUtils.isNotBlank(lastClass) && Character.isUpperCase(lastClass.charAt(0));
    }

    /**
     * Checks that name is qualified (contains at least one part that starts with a lowercase character)
     */
    private boolean isPackageQualified(String name) {
        // Example: "java.util.List" is qualified, while "Map.Entry" (all parts uppercase) and
        // "List" (one part) are not. addMethod also uses this to pick parameter types that need
        // imports.
        String[] parts = name.split("\\.");
        if (parts.length == 1)
            return false;

        for (String part : parts) {
            if (!StringUtils.isBlank(part) && Character.isLowerCase(part.charAt(0)))
                return true;
        }
        return false;
    }

    public void setSuperclass(StringBuilder sourceCode, String className, String newSuperclassName) {
        setSuperclass(sourceCode, className, newSuperclassName, null);
    }

    /**
     * Sets a class to extend the specified class. If current class already extends some class, it will be replaced
     */
    public void setSuperclass(StringBuilder sourceCode, String className,
                              String newSuperclassName, @Nullable String newSuperclassTypeArg) {
        String source = sourceCode.toString();

        // The declaration gets only simple names, for example "extends Base<Item>" for "a.Base"
        // and "b.Item"; the full names are imported at the end.
        AstNode classNode = findNode(source, className);
        ClassNames newSuperclassNames = ClassNames.parse(newSuperclassName);
        String newSuperclassDecl = newSuperclassNames.getSimpleName();

        String newSuperclassTypeArgShort = null;
        if (StringUtils.isNotBlank(newSuperclassTypeArg)) {
            ClassNames typeArgNames = ClassNames.parse(newSuperclassTypeArg);
            newSuperclassTypeArgShort = typeArgNames.getSimpleName();
            newSuperclassDecl = newSuperclassNames.getSimpleName() + "<" + newSuperclassTypeArgShort + ">";
        }

        AstNode extendsSection = classNode.findDescendant(AstTokenType.ofType(grammar.extendsClause()));
        // The first child of the extends clause is read as the current superclass name; the clause
        // is found as any descendant of the class node.
        AstNode firstExtendor = extendsSection.getFirstChild();
        // A clause without children means no superclass. Then " extends X" is inserted right after
        // the class name, or after its type parameters when it has them, and only for class
        // declarations.
        if (firstExtendor == AstNode.EMPTY) {
            AstNode parentDecl = extendsSection.getParent();
            if (parentDecl.getType() == grammar.classDeclaration()) {
                AstNode nameNode = parentDecl.findChild(AstTokenType.ofType(grammar.identifier()));
                if (nameNode != AstNode.EMPTY) {
                    // The name's next sibling is either the extends clause itself, when there are
                    // no type parameters, or the type parameter list; the insertion goes after the
                    // name in the first case and after the parameters in the second.
                    AstNode typeParameters = nameNode.getNextSibling();
                    int insertPos = (typeParameters.getType() == grammar.extendsClause() ? nameNode : typeParameters).getSpan(source).getEnd();
                    // A Groovy node's span runs on to the next token, so the spaces before it are left out.
                    sourceCode.insert(StringUtils.stripEnd(source.substring(0, insertPos), null).length(), " extends " + newSuperclassDecl);
                }
            }
        } else {
            String typeArgNameShort = null;
            // The current type argument is read only when a new one is requested, as the first
            // identifier under the clause's last child.
            if (StringUtils.isNotBlank(newSuperclassTypeArgShort)) {
                typeArgNameShort = extendsSection.getLastChild()
                        .findDescendant(AstTokenType.ofType(grammar.identifier())).getText();
            }
            // Rewrites only when the simple superclass name differs, or when the type arguments
            // are both known and differ; otherwise the header stays as is and only imports are
            // added.
            if (!Objects.equals(newSuperclassNames.getSimpleName(), firstExtendor.getText())
                    || (typeArgNameShort != null && !Objects.equals(newSuperclassTypeArgShort, typeArgNameShort))) {
                // unionSpan covers the clause and its positioned children, so the whole clause is
                // replaced; the trailing space keeps it apart from what follows.
                TextRange extendsSpan = unionSpan(extendsSection, source);
                sourceCode.replace(extendsSpan.getStart(), extendsSpan.getEnd(), "extends " + newSuperclassDecl + " ");
            }
        }

        // LinkedHashSet keeps the superclass first and drops the type argument when it names the
        // same type.
        Set<String> knownTypes = new LinkedHashSet<>();
        knownTypes.add(newSuperclassName);
        if (StringUtils.isNotBlank(newSuperclassTypeArg))
            knownTypes.add(newSuperclassTypeArg);
        // Imports are added after the header edit, and addImportsFor parses the edited text again.
        addImportsFor(sourceCode, className, knownTypes);
    }

    public abstract List<String> getImports(AstNode classNode);

    /**
     * Parses the given file contents into a class node
     *
     * @param code            current file contents
     * @param javaClassName   name of the class being edited, accepts fully qualified name as well
     * @param language        language of the file
     * @return class node, or the empty node if the code cannot be parsed
     */
    protected AstNode findClass(String code, String javaClassName, Language language) {
        // Only LocatedException is caught and reported through errorReporter as text; other
        // exceptions reach the caller.
        try {
            return parser.parse(code, javaClassName, language);
        } catch (LocatedException e) {
            errorReporter.reportError(e.toString());
            return AstNode.EMPTY;
        }
    }

    public static void forEachNode(AstNode parentNode, Function<AstNode, ?> callback) {
        // Recursion into the first child comes before the callback on parentNode, then each
        // following sibling of that first child is recursed into until getNextSibling returns the
        // empty node, which the check here stops on.
        if (AstNode.EMPTY.equals(parentNode))
            return;

        AstNode node = parentNode.getFirstChild();
        forEachNode(node, callback);
        callback.apply(parentNode);

        while (node != AstNode.EMPTY) {
            node = node.getNextSibling();
            forEachNode(node, callback);
        }
    }

    public abstract boolean isSubtypeOf(String subtype, String supertype);

    @Nullable
    public AstNode findMethod(String sourceCode, String className, String methodName, List<String[]> paramTypes) {
        AstNode typeNode = findNode(sourceCode, className);
        AstNode method = typeNode.findDescendant(new MethodMatcher(this, methodName, paramTypes, typeNode));
        return method == AstNode.EMPTY ? null : method;
    }

    public boolean isInterfaceLike(String sourceCode) {
        // True when no class body is found, the body has no children, or all its children are
        // braces, that is a body with no members. Example: "class A {}" gives true.
        AstNode classNode = findNode(sourceCode, "");
        AstNode bodyNode = classNode.findDescendant(AstTokenType.ofType(grammar.classBody()));
        if (bodyNode == AstNode.EMPTY)
            return true;

        List<AstNode> members = bodyNode.getChildren();
        if (members.isEmpty())
            return true;

        for (AstNode astNode : members) {
            if (astNode.getType() != grammar.rightBrace()
                    && astNode.getType() != grammar.leftBrace())
                return false;
        }
        return true;
    }

    public int addMethod(StringBuilder sourceCode, String className,
                         String returnType, String methodName,
                         String[] paramTypes, String[] paramNames) {
        int lengthChange = 0;
        // Inserts a stub before the closing brace of the first classBody descendant, but only when
        // the body's last child is that brace; otherwise nothing changes and 0 is returned. The
        // result is the insert offset plus the length of the imports added.
        String source = sourceCode.toString();

        AstNode classNode = findNode(source, className);
        AstNode classBody = classNode.findDescendant(AstTokenType.ofType(grammar.classBody()));

        if (classBody != AstNode.EMPTY) {
            AstNode rightBrace = classBody.getLastChild();
            if (rightBrace.getType() == grammar.rightBrace()) {
                int pos = rightBrace.getSpan(sourceCode).getStart();
                StringBuilder method = new StringBuilder();
                method.append("\n    ").append(returnType).append(" ").append(methodName).append("(");
                appendParameters(paramTypes, paramNames, method);
                method.append(") {\n");
                // A return type with any uppercase letter gets "return null;". Example: "String"
                // gets it, while "void" and "int" do not.
                if (!returnType.equals(returnType.toLowerCase())) {
                    method.append("\t\treturn null;\n");
                }
                method.append("    }\n");
                // Inserting here leaves the import offsets of classNode valid, because the method
                // goes in after the imports; addImports below reuses that tree and imports only
                // package-qualified parameter types.
                sourceCode.insert(pos, method.toString());

                // insert position plus the length of the added imports
                lengthChange = pos + addImports(sourceCode, classNode,
                        Arrays.stream(paramTypes).filter(this::isPackageQualified).collect(Collectors.toList()));
            }
        }
        return lengthChange;
    }

    protected void appendParameters(String[] paramTypes, String[] paramNames, StringBuilder paramList) {
        // Writes simple names only, joined by ", ". Example: types {"java.util.List", "int"} and
        // names {"a", "b"} give "List a, int b". paramNames must have at least as many entries as
        // paramTypes.
        for (int i = 0; i < paramTypes.length; i++) {
            paramList.append(ClassNames.parse(paramTypes[i]).getSimpleName());
            paramList.append(" ").append(paramNames[i]);
            if (i < paramTypes.length - 1)
                paramList.append(", ");
        }
    }

    @Nullable
    public abstract AstNode findMember(String sourceCode, String className, String memberName);

    public abstract Language getLanguage();

    public String packageDeclaration(String qualifiedClassName) {
        // The argument is used as the package name as given; the statement has no trailing
        // newline.
        return "package " + qualifiedClassName + ";";
    }

    /**
     * Adds interface to implements list. If class already implements some interface, the new interface will be added
     * after it's last element. Otherwise a new implements section will be added.
     */
    public boolean addInterface(StringBuilder sourceCode, String className, String newInterfaceName) {
        // The interface is split into the name written in the clause and the name to import; for a
        // nested type the outer class is imported. Returns false without changes when the clause
        // already lists that name, matched as an identifier or a dotted qualified name.
        AstNode typeNode = findNode(sourceCode.toString(), className);
        AstNode classNode = typeNode.findChild(AstTokenType.ofType(grammar.classDeclaration()));

        QualifiedNameSplitter nameSplitter = new QualifiedNameSplitter(this, newInterfaceName).parse();
        String alias = nameSplitter.getClassPart();
        String qualifiedAlias = nameSplitter.getPackagePart();

        AstNode implementationsList = classNode.findChild(AstTokenType.ofType(grammar.implementsClause()));
        if (findTypeByName(alias, implementationsList) != AstNode.EMPTY)
            return false;

        TextRange span = implementationsList.getSpan(sourceCode);
        // An empty implements clause has its span replaced with "implements X "; otherwise ", X"
        // follows the last listed type. Either way the import is added afterwards against the
        // edited text.
        if (implementationsList.getChildren().size() == 0) {
            sourceCode.replace(span.getStart(), span.getEnd(), "implements " + alias + " ");
            addImport(sourceCode, "", qualifiedAlias);
        } else {
            TextRange furtherTypeSpan = implementationsList.getLastChild().getSpan(sourceCode);
            sourceCode.insert(furtherTypeSpan.getEnd(), ", " + alias);
            addImport(sourceCode, "", qualifiedAlias);
        }

        return true;
    }

    protected AstNode findTypeByName(String typeNameShort, AstNode implementationsList) {
        // A plain identifier child is tried first; then each qualifiedName child is joined with
        // '.' and compared, so "Outer.Inner" matches a dotted entry. When nothing matches, the
        // identifier search result, the empty node, is returned.
        AstNode typeName = implementationsList.findChild(AstTokenType.ofTypeWithText(grammar.identifier(), typeNameShort));
        if (typeName != AstNode.EMPTY)
            return typeName;

        for (AstNode type : implementationsList.getChildren()) {
            if (type.getType() == grammar.qualifiedName()) {
                StringBuilder sb = new StringBuilder();
                List<AstNode> qualifiedName = type.getChildren();
                for (AstNode part : qualifiedName) {
                    if (sb.length() != 0)
                        sb.append(".");
                    sb.append(part.getText());
                }
                String qualifiedName1 = sb.toString();
                if (typeNameShort.equals(qualifiedName1))
                    return type;
            }
        }

        return typeName;
    }

    public abstract boolean removeInterface(StringBuilder sourceCode, String className, String interfaceName);

    public AstNode findClassDeclaration(AstNode typeDeclaration) {
        // Returns the first identifier child of the first typeDeclaration descendant, that is the
        // name node, or the empty node when there is none.
        AstNode classHeader = typeDeclaration.findDescendant(AstTokenType.ofType(grammar.typeDeclaration()));
        for (AstNode astNode : classHeader.getChildren()) {
            if (astNode.getType() == grammar.identifier())
                return astNode;
        }
        return AstNode.EMPTY;
    }

    /**
     * Lists all classes in the package of the given class, from the loaded sources and the project modules
     *
     * @param qualifiedClassName fully qualified class name
     * @return fully qualified names of the classes found
     */
    public Collection<String> listClassesInPackage(String qualifiedClassName, SourcesLoader sourcesLoader, Project project) {
        Set<String> classes = new HashSet<>();
        // Drops the last segment to get the package path. Example: "a.b.C" gives "a/b", which is
        // listed through sourcesLoader and under each module's source root; the set removes names
        // found in both.
        String[] packageParts = qualifiedClassName.split("\\.");
        String[] splittedPath = Arrays.copyOfRange(packageParts, 0, packageParts.length - 1);

        Collection<ClassNames> classesFromJars = sourcesLoader.listSourceFiles(Paths.get("", splittedPath));

        for (ClassNames classFromJar : classesFromJars) {
            classes.add(classFromJar.getQualifiedName());
        }

        for (AbstractModule artifact : project.getModules()) {
            Path javaSourcesPath = artifact.getSrcPath();
            collectJavaFiles(javaSourcesPath, Paths.get(javaSourcesPath.toString(), splittedPath), classes);
        }

        return classes;
    }

    private void collectJavaFiles(Path modelPath, Path startPath, Set<String> classesToAppend) {
        // Reads direct entries only, not subfolders. Each path is relativized against the source
        // root before ClassNames.fromPath, so "<root>/a/b/C.java" becomes "a/b/C.java". A missing
        // folder adds nothing; read errors are logged and the names gathered so far stay.
        if (!Files.exists(startPath) || !Files.isDirectory(startPath))
            return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(startPath)) {
            for (Path file : stream) {
                file = modelPath.relativize(file);
                if (file.toString().endsWith(".java")) {
                    classesToAppend.add(ClassNames.fromPath(file).getQualifiedName());
                }
            }
        } catch (IOException | DirectoryIteratorException x) {
            LoggerFactory.getLogger(getClass()).warn("Error reading directory " + startPath, x);
        }
    }
}
