/*
 * Edits and queries source text through its syntax tree. Each operation parses the text with
 * getRootNode, finds nodes by the token types that SourceTokens supplies, maps them to character
 * spans, and then rewrites the StringBuilder in place. Subclasses supply the language-specific
 * parts: parsing, the class-name node, building dotted names, listing imports, locating semicolons
 * and validating. Methods that edit text and then add imports call addImports, which reparses the
 * edited text instead of reusing old offsets. A missing node is signalled by the AstNode.NOT_FOUND
 * sentinel, which most lookups compare against instead of null.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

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

public abstract class SourceParser {

    /**
     * Named after the runtime subclass, so warnings show which language parser logged them.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used only by the three-argument getRootNode, which turns parse failures into NOT_FOUND.
     */
    private AstGenerator astGenerator;

    /**
     * Receives the text of parse exceptions caught in getRootNode.
     */
    private Console console;

    /**
     * Supplies the token-type constants that every node search here is keyed on.
     */
    private SourceTokens sourceTokens;

    public SourceParser(AstGenerator astGenerator, Console console, SourceTokens sourceTokens) {
        this.astGenerator = astGenerator;
        this.console = console;
        this.sourceTokens = sourceTokens;
    }

    public SourceTokens getSourceTokens() {
        return sourceTokens;
    }

    /**
     * Extracts Location of node like {@link AstNode#getLocationIn(CharSequence)} but checks a children for non special
     * like <code>end, start</code> or <code>EOF</code>
     *
     * @param node   Node position of which is need extract
     * @param source Source
     * @return location of node
     */
    public static Location getLocationEx(AstNode node, CharSequence source) {
        // A 0..0 span is treated as having no position and is skipped. When the node itself is
        // 0..0, the first nested node with a nonzero start replaces the start, so min does not
        // keep 0. Example: node 0..0 with children 10..15 and 20..30 gives start 10, then
        // min(10,20)=10, and end max(0,15,30)=30, so the result is 10..30.
        Location location = node.getLocationIn(source);
        int start = location.getStart();
        int end = location.getEnd();
        List<AstNode> nested = node.findAll(AstNodePredicates.any());
        for (AstNode n : nested) {
            Location l = n.getLocationIn(source);
            if (l.getStart() == 0 && l.getEnd() == 0) {
                continue;
            }
            if (start == 0 && end == 0 && l.getStart() != 0) {
                start = l.getStart();
            } else {
                start = Math.min(start, l.getStart());
            }
            end = Math.max(end, l.getEnd());
        }
        return new Location(start, end);
    }

    /**
     * Parses sb under an empty source name and looks for a class definition, then an interface
     * definition, with findChild on the root rather than find. It returns that type's body
     * (objblock) node.
     */
    public AstNode getMainObjDef(StringBuilder sb) {
        AstNode rootNode = getRootNode(sb.toString(), "");
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(sourceTokens.classDef()));
        if (classNode == AstNode.NOT_FOUND) {
            classNode = rootNode.findChild(AstNodePredicates.type(sourceTokens.interfaceDef()));
        }
        return classNode.findChild(AstNodePredicates.type(sourceTokens.objblock()));
    }

    /**
     * Searches only a class definition, not an interface. The annotation is found by its
     * identifier among the class modifiers, and getParent steps up from that identifier to the
     * annotation node, whose expr child is the result.
     */
    public AstNode getExprClassAnnotation(StringBuilder sb, String annotationName) {
        AstNode rootNode = getRootNode(sb.toString(), "");
        AstNode classNode = rootNode.findChild(AstNodePredicates
                .type(sourceTokens.classDef()));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(sourceTokens.modifiers()));
        AstNode serviceAnnotation = modifiers.find(AstNodePredicates.sourceIdentifierName(sourceTokens.ident(), annotationName)).getParent();
        if (serviceAnnotation != AstNode.NOT_FOUND) {
            return serviceAnnotation.findChild(AstNodePredicates.type(sourceTokens.expr()));
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * Replaces the whole string literal, quotes included, in the first matching field of the main
     * type; value is inserted verbatim between new double quotes. Example: name = "a" with value b
     * becomes name = "b". When the field or its literal is missing, only a warning is logged and
     * source is left unchanged.
     */
    public void setAttrValue(StringBuilder source, String sourceName, String attrName, String value) {
        AstNode nameAttr = getAttribute(source, attrName);
        if (nameAttr != AstNode.NOT_FOUND) {
            AstNode attrValue = nameAttr.find(AstNodePredicates.type(sourceTokens.stringLiteral()));
            if (attrValue != AstNode.NOT_FOUND) {
                Location loc = attrValue.getLocationIn(source);
                source.replace(loc.getStart(), loc.getEnd(), "\"" + value + "\"");
            } else {
                log.warn("Cannot find valid {} attribute value in {} class", attrName, sourceName);
            }
        } else {
            log.warn("Service {} has no \"{}\" attribute", sourceName, attrName);
        }
    }

    /**
     * Checks only direct variable definitions of the main type body, comparing the first
     * identifier under each with name; the first match wins.
     */
    public AstNode getAttribute(StringBuilder sb, String name) {
        AstNode objDef = getMainObjDef(sb);
        List<AstNode> nodes = objDef.findChildren(AstNodePredicates.type(sourceTokens.variableDef()));
        for (AstNode node : nodes) {
            if (name.equals(getIdentifier(node))) {
                return node;
            }
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * Takes the first ident token found under node; for a variable definition, getAttribute treats
     * this as its name.
     */
    public String getIdentifier(AstNode node) {
        return node.find(AstNodePredicates.type(sourceTokens.ident())).getText();
    }

    /**
     * Language-specific; may return null.
     */
    @Nullable
    public abstract String getAncestor(String source, String sourceName);

    /**
     * Parses the text as this parser's own language; callers here treat NOT_FOUND as "nothing to
     * edit".
     */
    public abstract AstNode getRootNode(String source, String sourceName);

    /**
     * Must return NOT_FOUND when there is no name node, as getClassName relies on that.
     */
    public abstract AstNode getClassNameNode(AstNode rootNode);

    /**
     * Builds a dotted name from a package, import or type node; getClassName, removeImport,
     * getFQNType and findMethod all depend on it.
     */
    protected abstract String buildName(AstNode packageNode);

    /**
     * Returns only the characters of inserted import lines, not the separator newlines, so callers
     * can shift their offsets. rootNode must describe the current content of source, since insert
     * positions come from it. New lines go after the last import, or after the package statement,
     * keeping the input order.
     */
    public int addImports(StringBuilder source, AstNode rootNode, Collection<String> importsFQN) {
        if (importsFQN.isEmpty()) {
            return 0;
        }
        int charactersAdded = 0;
        String sourceStr = source.toString();

        List<String> allImports = getAllImports(rootNode);
        List<String> added= new ArrayList<>();

        int insertPos = getInsertPosForImport(rootNode, sourceStr);

        List<AstNode> importNodes = rootNode.findAll(AstNodePredicates.type(sourceTokens.importType()));
        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceTokens.packageDef()));

        // A blank line before the new imports is ensured only when a package or import precedes
        // them; at the top of a file nothing is added.
        if (packageNode != AstNode.NOT_FOUND || !importNodes.isEmpty()) {
            // add empty line before imports if necessary
            if (!hasTwoSeparators(source, insertPos)) {
                insertPos = appendLineSeparator(source, insertPos);
            }
        }

        for (String importFQN : importsFQN) {
            String wildcardImport = getImportPackage(importFQN) + ".*";
            // A name is skipped when it is imported already or added earlier in this call, when
            // its package wildcard is present, when another package's class with the same simple
            // name is imported, or when it is in java.lang. Example: java.util.List is skipped if
            // java.util.* or java.awt.List is imported.
            if (!allImports.contains(importFQN) && !added.contains(importFQN) && !allImports.contains(wildcardImport)
                    && !added.contains(wildcardImport) && !importsContainsConflictImport(allImports, importFQN) &&
                    !isDefaultImport(wildcardImport)) {
                String str = generateImport(importFQN);
                source.insert(insertPos, str);
                charactersAdded += str.length();
                // Advancing past each inserted line keeps later imports after earlier ones.
                insertPos += str.length();
                added.add(importFQN);
            }
        }

        // add empty line after imports if necessary
        sourceStr = source.toString();
        // The text changed, so it is reparsed to find where the import block now ends.
        rootNode = getRootNode(sourceStr, "");
        int pos = getInsertPosForImport(rootNode, sourceStr);
        // Two separator steps put pos just after a second line break, inserting LF where one is
        // missing, so one blank line follows the imports; CRLF counts as a single break.
        pos = appendLineSeparator(source, pos);
        pos = appendLineSeparator(source, pos);
        // deleting extra newlines
        int end;
        // Any further CR/LF run is deleted, so exactly one blank line remains. Example: "import
        // a;\n\n\n\nclass" keeps two breaks and loses the last two.
        for (end = pos; source.charAt(end) == '\r' || source.charAt(end) == '\n'; end++) {
        }
        if (pos != end) {
            source.delete(pos, end);
        }

        return charactersAdded;
    }

    /**
     * Only java.lang.* counts; ObjectUtils.equals also tolerates null.
     */
    private boolean isDefaultImport(String wildcardImport) {
        return ObjectUtils.equals("java.lang.*", wildcardImport);
    }

    /**
     * A conflict is the same simple name under a different package; it is checked against existing
     * imports only, not against names added in this call.
     */
    private boolean importsContainsConflictImport(List<String> allImports, String importFQN) {
        ClassName importClassName = ClassName.from(importFQN);
        for (String existsImport : allImports) {
            ClassName existsImportClassName = ClassName.from(existsImport);
            if (Objects.equals(existsImportClassName.getSimple(), importClassName.getSimple()) &&
                    !Objects.equals(existsImportClassName.getPackage(), importClassName.getPackage())) {
                return true;
            }
        }
        return false;
    }

    protected String generateImport(String importFQN) {
        return "import " + importFQN + ";\n";
    }

    /**
     * With imports present, the result is the end of the last import node. Otherwise it is the end
     * of the package statement's semicolon, or of the package node when the subclass returns null,
     * advanced one step when the character after that is '\n'. With neither, it is 0.
     */
    protected int getInsertPosForImport(AstNode rootNode, String source) {
        List<AstNode> importNodes = rootNode.findAll(AstNodePredicates.type(sourceTokens.importType()));
        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceTokens.packageDef()));
        int insertPos;
        if (importNodes.isEmpty()) {
            if (packageNode == AstNode.NOT_FOUND) {
                insertPos = 0;
            } else {
                Location loc = packageNode.getLocationIn(source);
                Location semiLoc = getFirstSemicolonLocationImpl(packageNode, source);
                insertPos = semiLoc != null ? semiLoc.getEnd() : loc.getEnd();
                if (source.length() > insertPos + 1 && source.charAt(insertPos + 1) == '\n') {
                    insertPos++;
                }
            }
        } else {
            Location loc = importNodes.get(importNodes.size() - 1).getLocationIn(source);
            insertPos = loc.getEnd();
        }
        return insertPos;
    }

    public abstract Location getFirstSemicolonLocationImpl(AstNode node, String source);

    /**
     * Counts the '\n' characters in the CR/LF run just before insertPos; a lone CR is not counted.
     * Example: "x;\r\n\r\n" ending at insertPos gives 2, so true.
     */
    private boolean hasTwoSeparators(StringBuilder source, int insertPos) {
        int separators = 0;
        while (insertPos > 0 && (source.charAt(insertPos - 1) == '\r' || source.charAt(insertPos - 1) == '\n')) {
            insertPos--;
            if (source.charAt(insertPos) == '\n') {
                separators++;
            }
        }
        return separators >= 2;
    }

    /**
     * If pos is already at a CRLF or LF it steps past it; otherwise it inserts LF there and steps
     * past that. Either way the returned position follows a line break. pos must be an index
     * inside the text.
     */
    private int appendLineSeparator(StringBuilder source, int pos) {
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

    /**
     * Returns the text before the last dot: "java.util.List" gives "java.util"; a name with no dot
     * is returned whole.
     */
    private String getImportPackage(String importFQN) {
        int lastDot = importFQN.lastIndexOf('.');
        return lastDot == -1 ? importFQN : importFQN.substring(0, lastDot);
    }

    public int addImports(StringBuilder source, String sourceName, Collection<String> importsFQN) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        return addImports(source, rootNode, importsFQN);
    }

    public int addImport(StringBuilder source, String sourceName, String importFQN) {
        return addImports(source, sourceName, Collections.singletonList(importFQN));
    }

    /**
     * Removes the import of importFQN, with the line break after it; false when the source does not
     * import it.
     */
    public boolean removeImport(StringBuilder source, String sourceName, String importFQN) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        // Only direct import children are compared, by their built name; the first match is
        // removed.
        for (AstNode importNode : rootNode.findChildren(AstNodePredicates.type(sourceTokens.importType()))) {
            if (importFQN.equals(buildName(importNode))) {
                Location loc = importNode.getLocationIn(source);
                int end = loc.getEnd();
                // Checking CR and then LF removes either line ending, but not any trailing spaces.
                if (end < source.length() && source.charAt(end) == '\r') {
                    end++;
                }
                if (end < source.length() && source.charAt(end) == '\n') {
                    end++;
                }
                source.delete(loc.getStart(), end);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the import of each of importsFQN that the source has (see removeImport).
     */
    public void removeImports(StringBuilder source, String sourceName, String... importsFQN) {
        // Each removal reparses, since every deletion shifts later positions.
        for (String importFQN : importsFQN) {
            removeImport(source, sourceName, importFQN);
        }
    }

    /**
     * Returns the simple name qualified with the package when there is one, for example package
     * a.b with class C gives "a.b.C". Returns null when there is no class-name node.
     */
    public String getClassName(AstNode rootNode) {
        final AstNode classNameNode = getClassNameNode(rootNode);
        if (classNameNode == AstNode.NOT_FOUND) {
            return null;
        }

        String className = classNameNode.getText();

        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceTokens.packageDef()));
        if (packageNode != AstNode.NOT_FOUND) {
            return ClassName.from(buildName(packageNode), className).getFull();
        } else {
            return className;
        }
    }

    /**
     * Parses the source as this parser's own language.
     */
    @Nullable
    public String getFQNType(String className, String source, String sourceName) {
        return getFQNType(className, source, sourceName, getSourceType());
    }

    @Nullable
    public String getFQNType(String className, String source, String sourceName, SourceType sourceType) {
        // Parses with the given source type instead of getSourceType().
        AstNode rootNode = getRootNode(source, sourceName, sourceType);
        return getFQNType(className, rootNode);
    }

    @Nullable
    public String getFQNType(String className, AstNode rootNode) {
        // Resolution order: blank or already qualified names are returned unchanged; then explicit
        // imports; then java.* wildcards and java.lang loaded by class; then the remaining
        // wildcards. Returns null when two or more non-java wildcards leave the name ambiguous.
        if (StringUtils.isBlank(className) || isFqn(className)) {
            return className;
        }

        List<String> allImports = getAllImports(rootNode);

        List<String> optimizedImports = new ArrayList<>();
        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceTokens.packageDef()));
        String sourcePackage = null;
        if (packageNode != AstNode.NOT_FOUND) {
            sourcePackage = buildName(packageNode);
        }
        for (String anImport : allImports) {
            // Example: "Map.Entry" with import java.util.Map fails this check, but its outer part
            // "Map" matches below, giving "java.util.Map.Entry".
            if (anImport.endsWith("." + className) || anImport.equals(className)) {
                return anImport;
            } else {
                int lastDotIdx = className.lastIndexOf('.');
                String outerName = lastDotIdx > 0 ? className.substring(0, lastDotIdx) : null;
                if (outerName != null && (anImport.endsWith("." + outerName) || anImport.equals(outerName))) {
                    return anImport + className.substring(lastDotIdx);
                } else if (anImport.endsWith("*") && !isStaticImport(anImport) && !anImport.equals(sourcePackage + ".*")) {
                    optimizedImports.add(anImport);
                }
            }
        }
        // Added last, so explicit java.* wildcards are tried before java.lang.
        optimizedImports.add("java.lang.*");
        for (String optimizedImport : optimizedImports) {
            if (optimizedImport.startsWith("java.")) {
                String fqn = optimizedImport.replace("*", className);
                try {
                    // Class.forName loads against the running classpath; for example java.util.*
                    // with "List" resolves to java.util.List.
                    Class.forName(fqn);
                    return fqn;
                } catch (ClassNotFoundException ignore) {
                }
            }
        }

        List<String> nonJavaPackages = optimizedImports.stream()
                .filter(optimizedImport -> !optimizedImport.startsWith("java."))
                .collect(Collectors.toList());
        // With no other wildcards, the class is assumed to be in the same package, or left bare
        // when there is no package.
        if (nonJavaPackages.isEmpty()) {
            if (StringUtils.isNotBlank(sourcePackage)) {
                return ClassName.from(sourcePackage, className).getFull();
            }

            return className;
        } else if (nonJavaPackages.size() == 1) {
            String pack = nonJavaPackages.get(0);
            return pack.replace("*", className);
        }

        return null;
    }

    /**
     * A wildcard counts as static when the segment before '*' starts with an uppercase letter:
     * "a.b.Util.*" is true and "a.b.*" is false.
     */
    private boolean isStaticImport(String anImport) {
        String[] parts = anImport.split("\\.");
        int partsLength = parts.length;
        if (partsLength < 2) return false;
        String lastPart = parts[partsLength - 1];
        if (!"*".equals(lastPart)) return false;
        String lastPackagePart = parts[partsLength - 2];
        return StringUtils.isNotBlank(lastPackagePart) && Character.isUpperCase(lastPackagePart.charAt(0));
    }

    /**
     * A name is qualified when it has more than one segment and any segment starts with a
     * lowercase letter: "java.util.List" is true, while "Map.Entry" and "List" are false.
     */
    private boolean isFqn(String className) {
        String[] packages = className.split("\\.");
        if (packages.length == 1) {
            return false;
        }
        for (String pack : packages) {
            if (!StringUtils.isBlank(pack) && Character.isLowerCase(pack.charAt(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the superclass by simple name, with an optional single generic argument, then imports
     * both types. An empty extends clause on a class gets " extends X" inserted; a differing
     * clause is replaced whole; a matching one is left alone. Imports are requested in every case,
     * and addImports skips those already present.
     */
    public void setAncestor(StringBuilder source, String sourceName, String ancestorFQN, @Nullable String genericFqn) {
        String sourceStr = source.toString();
        AstNode rootNode = getRootNode(sourceStr, sourceName);
        final ClassName className = ClassName.from(ancestorFQN);
        String ancestorSimpleName = className.getSimple();
        String ancestorGenericType = null;
        if (StringUtils.isNotBlank(genericFqn)) {
            ClassName genericClassName = ClassName.from(genericFqn);
            ancestorGenericType = genericClassName.getSimple();
            // Example: ancestor a.Base with generic b.Item gives "Base<Item>".
            ancestorSimpleName = className.getSimple() + "<" + ancestorGenericType + ">";
        }

        AstNode extendsNode = rootNode.find(AstNodePredicates.type(sourceTokens.extendsClause()));
        AstNode ancestorNode = extendsNode.getFirstChild();
        if (ancestorNode == AstNode.NOT_FOUND) {
            // The extends clause is empty, so the name is inserted right after the class name, or
            // after its type parameters when the class has them. Interfaces get nothing here.
            AstNode classDefNode = extendsNode.getParent();
            if (classDefNode.getType() == sourceTokens.classDef()) {
                final AstNode classNameNode = classDefNode.findChild(AstNodePredicates.type(sourceTokens.ident()));
                if (classNameNode != AstNode.NOT_FOUND) {
                    // The sibling after the name is either the extends clause, when there are no
                    // type parameters, or the type-parameter node.
                    AstNode typeParameters = classNameNode.getNextSibling();
                    Location loc = (typeParameters.getType() == sourceTokens.extendsClause() ? classNameNode : typeParameters).getLocationIn(sourceStr);
                    // A Groovy node's span runs on to the next token, so the spaces before it are left out.
                    source.insert(StringUtils.stripEnd(sourceStr.substring(0, loc.getEnd()), null).length(), " extends " + ancestorSimpleName);
                }
            }
        } else {
            String currGenericTypeValue = null;
            if (StringUtils.isNotBlank(ancestorGenericType)) {
                // The current generic argument is the first ident under the clause's last child;
                // it is read only when a generic was requested.
                AstNode genericTypeNode = extendsNode.getLastChild().find(AstNodePredicates.type(sourceTokens.ident()));
                currGenericTypeValue = genericTypeNode.getText();
            }

            // Without a requested generic, only the base simple name is compared, so an existing
            // generic argument is kept.
            if (!Objects.equals(className.getSimple(), ancestorNode.getText()) ||
                    (currGenericTypeValue != null && !Objects.equals(ancestorGenericType, currGenericTypeValue))) {
                // getLocationEx makes the span cover nested tokens; the trailing space keeps the
                // next token separate.
                Location loc = getLocationEx(extendsNode, sourceStr);
                source.replace(loc.getStart(), loc.getEnd(), "extends " + ancestorSimpleName + " ");
            }
        }

        // Insertion order is kept, and a generic that equals the ancestor is imported once.
        Set<String> imports = new LinkedHashSet<>();
        imports.add(ancestorFQN);
        if (StringUtils.isNotBlank(genericFqn)) {
            imports.add(genericFqn);
        }

        addImports(source, sourceName, imports);
    }

    public void setAncestor(StringBuilder source, String sourceName, String ancestorFQN) {
        setAncestor(source, sourceName, ancestorFQN, null);
    }

    public abstract List<String> getAllImports(AstNode rootNode);

    /**
     * Parse failures are printed to the console and returned as NOT_FOUND, so callers get no
     * exception.
     */
    protected AstNode getRootNode(String source, String sourceName, SourceType sourceType) {
        try {
            return astGenerator.getRootNode(source, sourceName, sourceType);
        } catch (ParseException e) {
            console.println(e.toString());
            return AstNode.NOT_FOUND;
        }
    }

    /**
     * Visits the first child's subtree, then node, then each later sibling's subtree. A node with
     * children a and b is visited as a, node, b. Recursion stops on NOT_FOUND.
     */
    protected static void traverse(AstNode node, Function<AstNode, ?> function) {
        if (AstNode.NOT_FOUND.equals(node)) {
            return;
        }
        AstNode child = node.getFirstChild();
        traverse(child, function);
        function.apply(node);
        while(child != AstNode.NOT_FOUND) {
            child = child.getNextSibling();
            traverse(child, function);
        }
    }

    public abstract boolean isValid(String source, String sourceName);

    /**
     * Returns the first method definition found whose ident child equals name and whose parameter
     * types match any one of signatures, which hold qualified type names; returns null otherwise.
     */
    @Nullable
    public AstNode findMethod(String source, String sourceName, final String name, List<String[]> signatures) {
        final AstNode rootNode = getRootNode(source, sourceName);
        AstNode methodNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                if (node != null && node.getType() == sourceTokens.methodDef()) {
                    for (AstNode child : node.getChildren()) {
                        if (child.getType() == sourceTokens.ident() && child.getText().equals(name)) {
                            return findAppropriateSignature(node);
                        }
                    }
                }
                return false;
            }

            private boolean findAppropriateSignature(AstNode methodDefNode) {
                AstNode paramsNode = methodDefNode.findChild(AstNodePredicates.type(sourceTokens.parameters()));
                for (String[] signature : signatures) {
                    // An empty signature matches only a method whose parameters node exists and
                    // has no children.
                    if (signature.length == 0) {
                        if (paramsNode != AstNode.NOT_FOUND && paramsNode.getChildren().isEmpty()) {
                            return true;
                        }
                        continue;
                    }
                    List<AstNode> pdNodes = paramsNode.findChildren(AstNodePredicates.type(sourceTokens.parameterDef()));
                    if (signature.length != pdNodes.size()) {
                        continue;
                    }
                    boolean paramsMatches = true;
                    for (int i = 0; i < pdNodes.size(); i++) {
                        AstNode paramDefNode = pdNodes.get(i);
                        // The raw parameter type is resolved with getFQNType against the same tree
                        // and accepted either as that result or as "java.lang." plus the raw name.
                        // Example: "String" resolves through java.lang to "java.lang.String".
                        String className = buildName(paramDefNode.findChild(AstNodePredicates.type(sourceTokens.getType())).getFirstChild());
                        String param = getFQNType(className, rootNode);
                        if (!signature[i].equals(param) && !signature[i].equals("java.lang." + className)) {
                            paramsMatches = false;
                            break;
                        }
                    }
                    if (paramsMatches) {
                        return true;
                    }
                }
                return false;
            }
        });
        return methodNode == AstNode.NOT_FOUND ? null : methodNode;
    }

    /**
     * True when no body is found, which includes a failed parse, or when the body holds only
     * braces.
     */
    public boolean isEmptyCodeBlock(String source) {
        AstNode rootNode = getRootNode(source, "");
        AstNode objNode = rootNode.find(AstNodePredicates.type(sourceTokens.objblock()));
        if (objNode == AstNode.NOT_FOUND) {
            return true;
        }

        List<AstNode> children = objNode.getChildren();
        if (children.isEmpty()) {
            return true;
        }

        for (AstNode child : children) {
            if (child.getType() != sourceTokens.rcurly() && child.getType() != sourceTokens.lcurly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a stub before the closing brace of the first body found. "return null;" is added
     * only when modifiersAndType has an uppercase letter, so "public String" gets it while "public
     * void" and "public int" do not. Returns the stub's start shifted by inserted imports, or 0
     * when there is no body or its last child is not a closing brace.
     */
    public int addMethod(StringBuilder source, String sourceName, String modifiersAndType, String name,
                         String[] signature, String[] paramNames) {
        int insertPos = 0;

        AstNode rootNode = getRootNode(source.toString(), sourceName);
        AstNode objNode = rootNode.find(AstNodePredicates.type(sourceTokens.objblock()));
        if (objNode != AstNode.NOT_FOUND) {
            AstNode closingCurlyNode = objNode.getLastChild();
            if (closingCurlyNode.getType() == sourceTokens.rcurly()) {
                Location location = closingCurlyNode.getLocationIn(source);
                insertPos = location.getStart();
                StringBuilder sb = new StringBuilder();
                sb.append("\n    ")
                        .append(modifiersAndType)
                        .append(" ")
                        .append(name)
                        .append("(");
                fillMethodSignature(signature, paramNames, sb);
                sb.append(") {\n");
                if (!modifiersAndType.equals(modifiersAndType.toLowerCase())) {
                    sb.append("\t\treturn null;\n");
                }
                sb.append("    }\n");
                source.insert(insertPos, sb.toString());

                // The tree from before the insert is passed; its import and package positions lie
                // before the body, so the stub inserted near the end does not shift them. Only
                // names containing a dot are imported.
                int charactersAdded = addImports(source, rootNode, Arrays.stream(signature)
                        .filter(type -> type.indexOf('.') >= 0)
                        .collect(Collectors.toList()));
                // Imports inserted above the body move the stub down by exactly this many
                // characters.
                insertPos += charactersAdded;
            }
        }
        return insertPos;
    }

    /**
     * Types are written by simple name; paramNames needs at least as many entries as signature.
     */
    protected void fillMethodSignature(String[] signature, String[] paramNames, StringBuilder sb) {
        for (int i = 0; i < signature.length; i++) {
            sb.append(ClassName.from(signature[i]).getSimple());
            sb.append(" ");
            sb.append(paramNames[i]);
            if (i < signature.length - 1) {
                sb.append(", ");
            }
        }
    }

    @Nullable
    public abstract AstNode findClassAnnotation(String source, String sourceName, String annotationName);

    public abstract SourceType getSourceType();

    /**
     * Java package syntax, with no trailing newline.
     */
    public String generatePackage(String packageString) {
        return "package " + packageString + ";";
    }

    /**
     * Returns false when the implements clause already lists the interface by the name
     * FqnProcessor derives, either simple or dotted. Otherwise the name is written, its import is
     * added under an empty source name, and true is returned.
     */
    public boolean addInterface(StringBuilder source, String sourceName, String interfaceFqn) {
        AstNode rootNode = getRootNode(source.toString(), sourceName);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(sourceTokens.classDef()));

        FqnProcessor fqnProcessor = new FqnProcessor(interfaceFqn).invoke();
        String fullClassName = fqnProcessor.getFullClassName();
        String interfaceImport = fqnProcessor.getClassImport();

        AstNode implementsNode = classNode.findChild(AstNodePredicates.type(sourceTokens.implementsClause()));
        AstNode interfaceNode = findInterfaceNode(fullClassName, implementsNode);

        if (interfaceNode != AstNode.NOT_FOUND) {
            return false;
        }

        Location loc = implementsNode.getLocationIn(source);
        if (implementsNode.getChildren().size() == 0) {
            // An empty clause has its whole span replaced, so the keyword is written too.
            source.replace(loc.getStart(), loc.getEnd(), "implements " + fullClassName + " ");
            addImport(source, "", interfaceImport);
            return true;
        } else {
            AstNode lastChild = implementsNode.getLastChild();
            int beginIndex = lastChild.getLocationIn(source).getEnd();
            source.insert(beginIndex, ", " + fullClassName);
            addImport(source, "", interfaceImport);
            return true;
        }
    }

    /**
     * Matches either a plain ident child or a dot child whose children's texts joined with dots
     * equal name.
     */
    protected AstNode findInterfaceNode(String name, AstNode implementsNode) {
        AstNode interfaceNode = implementsNode.findChild(AstNodePredicates.sourceIdentifierName(sourceTokens.ident(), name));
        if (interfaceNode == AstNode.NOT_FOUND) {
            for (AstNode dot : implementsNode.getChildren()) {
                if (dot.getType() == sourceTokens.dot()) {
                    StringBuilder nodeText = new StringBuilder();
                    for (AstNode dotChild : dot.getChildren()) {
                        if (nodeText.length() != 0) {
                            nodeText.append(".");
                        }
                        nodeText.append(dotChild.getText());
                    }
                    if (name.equals(nodeText.toString())) {
                        return dot;
                    }
                }
            }
        }
        return interfaceNode;
    }

    public abstract boolean removeInterface(StringBuilder source, String sourceName, String interfaceFqn);

    public AstNode getInterfaceNameNode(AstNode rootNode) {
        // Returns the first ident directly under the first interface definition found.
        for (AstNode node : rootNode.find(AstNodePredicates.type(sourceTokens.interfaceDef())).getChildren()) {
            if (node.getType() == sourceTokens.ident()) {
              return node;
            }
        }

        return AstNode.NOT_FOUND;
    }

    /**
     * Drops the last segment of declaredImport, for example the '*' of "a.b.*", and uses the rest
     * as a relative directory. Collects full class names from base sources and from that directory
     * under each module's source root; the set removes duplicates.
     */
    protected Collection<String> getPackageContents(String declaredImport, BaseSources baseSources, Project project) {
        Set<String> result = new HashSet<>();

        final String[] nameParts = declaredImport.split("\\.");
        String[] pathPart = Arrays.copyOfRange(nameParts, 0, nameParts.length - 1);

        for (ClassName className : baseSources.getJavaClasses(Paths.get("", pathPart))) {
            result.add(className.getFull());
        }

        for (Module module : project.getModules()) {
            final Path rootPath = module.getSrcPath();
            final Path path = Paths.get(rootPath.toString(), pathPart);
            readDir(rootPath, path, result);
        }

        return result;
    }

    /**
     * Lists only direct entries, without recursion, naming each .java file by its path relative to
     * the module root. I/O errors are logged and the directory is skipped.
     */
    private void readDir(Path rootPath, Path path, Set<String> result) {
        if (Files.exists(path) && Files.isDirectory(path)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path file : stream) {
                    final Path relativePath = rootPath.relativize(file);
                    if (relativePath.toString().endsWith(".java")) {
                        ClassName className = ClassName.fromPath(relativePath);
                        result.add(className.getFull());
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                LoggerFactory.getLogger(getClass()).warn("Error reading directory " + path, e);
            }
        }
    }

    /**
     * Splits a name into the class chain written in source and the import that makes it visible.
     * Segments are read from the right while they start with a character equal to its uppercase
     * form. With more than one collected, the import is cut back to the outermost class. Example:
     * "a.b.Outer.Inner" gives "Outer.Inner" and import "a.b.Outer". invoke must run before the
     * getters, which return null until then.
     */
    protected class FqnProcessor {
        private String fqn;
        private String fullClassName;
        private String interfaceImport;

        public FqnProcessor(String fqn) {
            this.fqn = fqn;
        }

        public String getFullClassName() {
            return fullClassName;
        }

        public String getClassImport() {
            return interfaceImport;
        }

        public FqnProcessor invoke() {
            fullClassName = "";
            interfaceImport = fqn;
            List<String> interfaceParts = Splitter.on('.').splitToList(fqn);
            if (!interfaceParts.isEmpty()) {
                int i = interfaceParts.size() - 1;
                while (i >= 0) {
                    String currPart = interfaceParts.get(i);
                    // A blank or lowercase-initial segment ends the walk; when every segment
                    // passes, the import stays the full name.
                    if (StringUtils.isNotBlank(currPart) && currPart.charAt(0) == Character.toUpperCase(currPart.charAt(0))) {
                        fullClassName = StringUtils.isBlank(fullClassName) ? currPart : currPart + "." + fullClassName;
                    } else {
                        int firstPointClassName = fullClassName.indexOf('.');
                        if (firstPointClassName >= 0) {
                            // The nested part after the first class, for example ".Inner", is cut
                            // from the end of fqn to leave the outer class.
                            String extraImportPart = fullClassName.substring(firstPointClassName);
                            interfaceImport = fqn.substring(0, fqn.length() - extraImportPart.length());
                        }
                        break;
                    }
                    i--;
                }
            } else {
                fullClassName = fqn;
            }
            return this;
        }
    }
}
