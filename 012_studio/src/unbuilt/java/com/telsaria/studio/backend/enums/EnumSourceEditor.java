/*
 * Keeps an enum's source text and its EnumModel in step: parseSource walks the parsed source to
 * fill the model, and rewriteEnumSource edits the source so it matches the model. The rewrite runs
 * a fixed chain of text edits on one StringBuilder: package, class name, EnumClass interface,
 * getId/fromId methods, name and parameter fixes, the id field, then the value entries. Each step
 * reparses the current buffer through astQuery before it computes offsets, because the step before
 * it has shifted them. Where one step edits several nodes, it works from the bottom of the file up
 * so that the offsets it has not used yet stay valid. Most steps read enumModel.getType(), so the
 * type must be set before a rewrite.
 */
package com.telsaria.studio.backend.enums;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstWalker;
import com.telsaria.studio.backend.ast.ControllerContext;
import com.telsaria.studio.backend.ast.NodeLocator;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.query.AstNodeNames;
import com.telsaria.studio.backend.ast.query.AstQuery;
import com.telsaria.studio.backend.editor.AttributeTypeResolver;
import com.telsaria.studio.backend.editor.MethodTemplate;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.SourcePatterns;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.Project;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumSourceEditor {

    Logger log = LoggerFactory.getLogger(getClass());

    public static final String ENUM_CLASS_NAME = "EnumClass";

    /**
     * Maximum number of leading spaces removed before a node
     */
    public static int MAX_INDENT = 4;

    /**
     * Formatted with the type id only, for example "Integer" gives a getter declared as returning
     * Integer.
     */
    public static final String GETTER_TEMPLATE = "    public %s getId() {\n" +
            "        return id;\n" +
            "    }";

    /**
     * Uses positional arguments: %1$s is the id type and %2$s is the enum class name, so
     * ("Integer", "Color") yields "public static Color fromId(Integer id)". The generated method
     * returns null when no value's id is equal.
     */
    public static final String FROM_ID_TEMPLATE = "    public static %2$s fromId(%1$s id) {\n" +
            "        for (%2$s at : %2$s.values()) {\n" +
            "            if (at.getId().equals(id)) {\n" +
            "                return at;\n" +
            "            }\n" +
            "        }\n" +
            "        return null;\n" +
            "    }";

    /**
     * Used only by parseSource to parse and convert the source; all rewriting goes through
     * astQuery.
     */
    private ControllerContext parser;

    private AstQuery astQuery;

    private AttributeTypeResolver context;

    /**
     * Used to look up the PersistentModule whose files are read while climbing superclasses.
     */
    private Project classModel;

    public EnumSourceEditor(ControllerContext parser, AstQuery astQuery, AttributeTypeResolver typeResolver, Project classModel) {
        this.parser = parser;
        this.astQuery = astQuery;
        this.context = typeResolver;
        this.classModel = classModel;
    }

    /**
     * Resets the model's lists, parses the source as Java and walks the tree with a ValueCollector
     * built over the model. A type is then looked up in the class hierarchy only if it is still
     * null after the walk.
     */
    public void parseSource(EnumModel enumModel) {
        // Fresh lists mean whatever the collector records starts from empty, not on top of an
        // earlier parse.
        enumModel.setValues(new ArrayList<>());
        enumModel.setAttributes(new ArrayList<>());
        enumModel.setMethods(new ArrayList<>());
        enumModel.setImplementz(new ArrayList<>());
        AST groovyAst = parser.parse(new StringReader(enumModel.getSource()), "", GroovyLanguage.JAVA);
        AstNode ast = parser.convert(groovyAst, null);
        ValueCollector valuesCollector = new ValueCollector(enumModel, false, null);
        AstWalker valuesExtractor = new AstWalker(valuesCollector);
        valuesExtractor.walk(ast);

        // If type isn't specified in declaration ("<Integer>")
        // then try to resolve it from the superclasses and the getId method
        if (enumModel.getType() == null) {
            resolveEnumType(enumModel);
        }
    }

    /**
     * Enum has "implementz" as class interfaces or implementz from super classes
     */
    public void resolveEnumType(EnumModel enumModel) {

        // Lookup up in tree and find first class extending EnumClass<>
        if (enumModel.getType() == null && !enumModel.getImplementz().isEmpty()) {

            // Each implemented name starts its own climb: it is resolved to a full name, its file
            // is read, and the superclass taken from the declaration regex leads to the next file.
            // The climb stops on a blank name, a missing file, a declaration that does not match
            // with four groups, or no superclass.
            for (String interfaceName : enumModel.getImplementz()) {

                String currentSource = enumModel.getSource();
                String currenClazzName = interfaceName;
                String fullName = astQuery.find(currenClazzName, currentSource, "");

                // Walk up the superclass chain until EnumClass is reached
                while (StringUtils.isNotBlank(fullName)) {

                    // Files are always read from the PersistentModule, so types outside it end the
                    // climb through a null source.
                    String source = readSourceFile(classModel.findModule(PersistentModule.class), fullName);
                    if (source == null) {
                        break;
                    }

                    Matcher matcher = SourcePatterns.CLASS_DECLARATION.matcher(source);
                    if (matcher.find() && matcher.groupCount() == 4) {

                        // Group 3 of CLASS_DECLARATION is read as the superclass name; the type is
                        // only inferred when that name equals ENUM_CLASS_NAME exactly.
                        String superclass = matcher.group(3);
                        if (superclass != null) {

                            // Reached base EnumClass
                            if (ENUM_CLASS_NAME.equals(superclass)) {
                                inferTypeFromIdMethod(enumModel);
                                break;

                            } else {
                                // Extending some user defined EnumClass-based class
                                fullName = astQuery.find(superclass, source, "");
                            }

                        } else {
                            fullName = null;
                        }

                    } else {
                        fullName = null;
                    }
                }
            }
        }
    }

    /**
     * Builds the file path from the class name plus ".java" inside the module and returns null
     * instead of reading when no file is at that path.
     */
    @Nullable
    private String readSourceFile(Module module, String className) {
        Path path = module.resolvePath(ClassName.of(className).withSuffix(".java"));

        return Files.exists(path) ? FileUtils.read(path) : null;
    }

    /**
     * Only a no-argument getId whose declared type is the id of EnumType.Integer or
     * EnumType.String sets the type, and the first such method wins.
     */
    private void inferTypeFromIdMethod(EnumModel enumModel) {
        for (MethodModel methodModel : enumModel.getMethods()) {
            String methType = methodModel.getType();

            if (EnumType.Integer.getId().equals(methType) || EnumType.String.getId().equals(methType)) {
                if (methodModel.getName().equals("getId") && methodModel.getSignature().length == 0) {
                    enumModel.setType(EnumType.valueOf(methodModel.getType()));
                    break;
                }
            }
        }
    }

    /**
     * Does nothing unless the model has exactly one attribute. The later steps depend on the
     * earlier ones: ensureIdAccessors places new methods using the fields as they stand, and
     * rewriteMembers runs last so that value edits see the final class name and type.
     */
    public void rewriteEnumSource(EnumModel enumModel) {
        // Only enums with a single attribute are supported
        if (enumModel.getAttributes().size() != 1) {
            return;
        }

        StringBuilder sourceCode = new StringBuilder(enumModel.getSource());

        // If package is wrong then remove or substitute it
        updatePackage(sourceCode, enumModel);

        replaceClassName(sourceCode, enumModel);

        ensureEnumInterface(sourceCode, enumModel);

        ensureIdAccessors(sourceCode, enumModel);

        fixValueClassNames(sourceCode, enumModel);

        updateIdField(sourceCode, enumModel);

        rewriteMembers(sourceCode, enumModel);

        enumModel.setSource(sourceCode.toString());
    }

    /**
     * Order matters: stale entries go first so the matching sees only kept nodes, values are then
     * updated and missing ones appended, and only when every model value has a node can
     * reorderValues find each one.
     */
    private void rewriteMembers(StringBuilder sourceCode, EnumModel enumModel) {
        // First remove constants that aren't present in enum model
        removeStaleValues(sourceCode, enumModel);

        // Replace updated ids and names
        LinkedHashMap<EnumValue, AstNode> valueMatching = matchValueNodes(sourceCode, enumModel);

        // The map holds nodes from the last in the source to the first, so each replacement is
        // below those still to come and leaves their offsets unchanged.
        for (Map.Entry<EnumValue, AstNode> changedValue : valueMatching.entrySet()) {
            updateValueText(sourceCode, enumModel, changedValue.getKey(), changedValue.getValue());
        }

        List<EnumValue> missedEnumValues = findUnmatchedValues(enumModel, valueMatching);
        List<String> missedEnumNodeVars = new ArrayList<>();
        for (EnumValue enumValue : missedEnumValues) {
            missedEnumNodeVars.add(formatValueEntry(enumValue, enumModel));
        }

        insertNewValues(sourceCode, valueMatching, missedEnumNodeVars);

        // Reorder constants to match the order of the model values
        reorderValues(sourceCode, enumModel);
    }

    /**
     * Places each model value at its model index by moving its node in front of the node currently
     * at that index, then reparsing. Example: source B, A with model A, B moves A before B at i =
     * 0; at i = 1, B is already in place.
     */
    private void reorderValues(StringBuilder sourceCode, EnumModel enumModel) {
        List<EnumValue> expectedOrder = enumModel.getValues();
        List<AstNode> status = valueNodes(sourceCode);
        for (int i = 0; i < expectedOrder.size(); i++) {
            EnumValue otherVal = expectedOrder.get(i);
            // Throws if a model value has no node, so every model value must already be present in
            // the source.
            int actualPosition = indexOfValueNode(status, otherVal.getName());
            if (actualPosition != i) {
                //move actualPosition to i
                AstNode nodeFrom = status.get(actualPosition);
                AstNode nodeWhereInsert = status.get(i);

                moveValueNode(sourceCode, nodeFrom, nodeWhereInsert);
                // After a move every offset has changed, so the node list is rebuilt from a fresh
                // parse.
                status = valueNodes(sourceCode);
            }
        }
    }

    /**
     * Deletes the node's text with its surrounding separators, then reinserts it as a single line
     * ending in ",\n" just before the target node.
     */
    private void moveValueNode(StringBuilder sourceCode, AstNode nodeFrom, AstNode indexWhereInsert) {
        // Cut text of node to move

        int startReplace = startOffset(sourceCode, nodeFrom);
        int endReplace = endOffset(sourceCode, nodeFrom);

        // The text is taken before the start is widened, so it keeps at most the indentation
        // startOffset included and not the earlier commas.
        String nodeText = sourceCode.substring(startReplace, endReplace);

        // Cut text together with the preceding whitespace and separators
        while (sourceCode.charAt(startReplace) == ' '
                || sourceCode.charAt(startReplace) == '\n'
                || sourceCode.charAt(startReplace) == '\r'
                || sourceCode.charAt(startReplace) == ',') {
            startReplace--;
        }
        // The loop stops on the first character that is not a space, line break or comma, so the
        // start moves forward by one to keep that character.
        startReplace++; // step back to last should-be-visible character

        // If endOffset consumed the node's own comma, it is left in place to separate the
        // neighbours that remain.
        if (sourceCode.charAt(endReplace - 1) == ',') {
            endReplace--;
        }
        sourceCode.delete(startReplace, endReplace);

        /* Prepare text for insert */

        // cleanup all characters that will mess in desired indentation
        StringBuilder sb = new StringBuilder();
        // Line breaks and commas are dropped so the moved text sits on one line and gets exactly
        // one separator from the append below.
        for (char c : nodeText.toCharArray()) {
            if (c == '\n' || c == '\r' || c == ',') {
                continue;
            }
            sb.append(c);
        }
        sb.append(",\n");

        // Backs up over the target's indentation so the moved text, which carries its own leading
        // spaces, lands at the start of that line.
        int offsetOfNodeToInsertTo = NodeLocator.locate(indexWhereInsert, sourceCode).start();
        // stepping back to remove trailing spaces characters
        while (offsetOfNodeToInsertTo > 0 &&
                sourceCode.charAt(offsetOfNodeToInsertTo - 1) == ' ') {
            offsetOfNodeToInsertTo--;
        }
        sourceCode.insert(offsetOfNodeToInsertTo, sb);
    }

    /**
     * Position is counted in the order of the list given, which matches source order because it
     * comes from valueNodes.
     */
    private int indexOfValueNode(List<AstNode> status, String valueName) {
        int index = 0;
        for (AstNode astNode : status) {
            String nodeName = AstNodeNames.textOf(astNode);
            if (valueName.equals(nodeName)) {
                return index;
            }
            index++;
        }

        throw new IllegalArgumentException("Cannot find specified value node: " + valueName);
    }

    /**
     * The valueMatching argument is not read here; only the prepared entry strings are inserted.
     */
    private void insertNewValues(StringBuilder sourceCode, LinkedHashMap<EnumValue, AstNode> valueMatching, List<String> missedEnumNodeVars) {
        if (missedEnumNodeVars.isEmpty()) {
            return;
        }

        AstNode enumAstEntry = findEnumBody(sourceCode);

        // With existing value nodes, each entry goes after the previous one as ",\n    " plus the
        // entry, and the insert point moves past the 6 separator characters plus the entry length.
        // Example: after "A(1)", inserting "B(2)" and "C(3)" gives "A(1),\n    B(2),\n    C(3)".
        List<AstNode> enums = enumAstEntry.children(TokenType.of(155));
        if (enums.size() != 0) {
            AstNode lastEnum = enums.get(enums.size() - 1);

            int endOffset = endOffset(sourceCode, lastEnum);

            for (String s : missedEnumNodeVars) {
                sourceCode.insert(endOffset, ",\n    " + s);

                endOffset = endOffset + 6 + s.length();
            }
        } else {
            // Just insert at the begin
            int insertPosition = enumAstEntry.select(TokenType.of(45)).range(sourceCode).start();

            // Without existing value nodes, every entry except the last is followed by the same
            // six-character separator, so "X(1)" and "Y(2)" become "X(1),\n    Y(2)" at the
            // selected node's start.
            String lastValue = missedEnumNodeVars.get(missedEnumNodeVars.size() - 1);
            for (String s : missedEnumNodeVars) {

                if (s != lastValue) {
                    sourceCode.insert(insertPosition, s + ",\n    ");

                    insertPosition = insertPosition + 6 + s.length();
                } else {
                    sourceCode.insert(insertPosition, s);
                }
            }
        }
    }

    /**
     * Example: name RED with value 1 gives "RED(1)" for an Integer enum and "RED(\"1\")" for a
     * String enum.
     */
    private String formatValueEntry(EnumValue enumValue, EnumModel enumModel) {
        // String values should be quoted in the source code
        String value = enumModel.getType() == EnumType.String ?
                quote(enumValue.getValue()) :
                enumValue.getValue();

        return String.format("%1$s(%2$s)", enumValue.getName(), value);
    }

    /**
     * Keeps model order, so appended values appear in the order the model lists them.
     */
    private List<EnumValue> findUnmatchedValues(EnumModel enumModel, LinkedHashMap<EnumValue, AstNode> valueMatching) {
        List<EnumValue> missedEnumValues = new ArrayList<>();
        for (EnumValue mv : enumModel.getValues()) {
            if (!valueMatching.containsKey(mv)) {
                missedEnumValues.add(mv);
            }
        }
        return missedEnumValues;
    }

    /**
     * Replaces only the text between the parentheses, and only when it differs, so unchanged
     * values leave the buffer untouched. The node must have both parenthesis children for the
     * offsets to exist.
     */
    private void updateValueText(StringBuilder sourceCode, EnumModel enumModel, EnumValue enumValue, AstNode matchingEnumNode) {
        matchingEnumNode.child(TokenType.of(43));
        AstNode lParen = matchingEnumNode.child(TokenType.of(76));
        AstNode rParen = matchingEnumNode.child(TokenType.of(77));
        int startIndexOfArguments = lParen.range(sourceCode).end();
        int endIndexOfArguments = rParen.range(sourceCode).start();
        String oldArgumentExpression = sourceCode.substring(startIndexOfArguments, endIndexOfArguments);

        String argumentExpression;
        // String values should be quoted in the source code
        if (enumModel.getType() == EnumType.String) {
            argumentExpression = quote(enumValue.getValue());
        } else {
            argumentExpression = enumValue.getValue();
        }

        if (!argumentExpression.equals(oldArgumentExpression)) {
            sourceCode.replace(startIndexOfArguments, endIndexOfArguments, argumentExpression);
        }
    }

    /**
     * Pairs each value node with the model value of the same name; nodes with no model value are
     * left out of the map.
     */
    private LinkedHashMap<EnumValue, AstNode> matchValueNodes(StringBuilder sourceCode, EnumModel enumModel) {
        List<AstNode> enums = valueNodes(sourceCode);

        LinkedHashMap<EnumValue, AstNode> matchedEnums = new LinkedHashMap<>(enums.size());

        // Walking from the last node to the first makes the map's insertion order bottom-up, which
        // the text updates in rewriteMembers rely on.
        for (int i = enums.size() - 1; i >= 0; i--) {
            AstNode node = enums.get(i);
            String currentName = nameOf(node);
            EnumValue enumValue = findValueByName(enumModel, currentName);
            if (enumValue != null) {
                matchedEnums.put(enumValue, node);
            }
        }

        return matchedEnums;
    }

    /**
     * Reparses the buffer on every call, so the returned nodes' ranges match the current text.
     */
    private List<AstNode> valueNodes(StringBuilder sourceCode) {
        AstNode enumAstEntry = findEnumBody(sourceCode);

        return enumAstEntry.children(TokenType.of(155));
    }

    private EnumValue findValueByName(EnumModel enumModel, String currentName) {
        for (EnumValue enumValue : enumModel.getValues()) {
            if (currentName.equals(enumValue.getName())) {
                return enumValue;
            }
        }
        return null;
    }

    /**
     * Deletes every value node whose name has no model value, walking from the last node to the
     * first.
     */
    private void removeStaleValues(StringBuilder sourceCode, EnumModel enumModel) {
        // Remove enum values that aren't in enum model
        List<AstNode> enums = valueNodes(sourceCode);

        if (enums.isEmpty()) {
            return;
        }

        // Start removing from bottom in order to keep offsets stable
        Collections.reverse(enums);
        // Counts how many nodes at the bottom have been removed in an unbroken run; only those
        // also take their preceding comma and whitespace, because they leave the previous entry
        // last.
        int top = 0;
        // Counts removed nodes; when it reaches the node count, every entry is gone.
        int tailSearched = 0;
        for (int i = 0; i < enums.size(); i++) {
            AstNode node = enums.get(i);

            String nodeName = nameOf(node);
            if (!hasValue(enumModel, nodeName)) {
                tailSearched++;

                int start = startOffset(sourceCode, node);
                int end = endOffset(sourceCode, node);

                // Example: with A, B, C and C stale, C is i = 0 and equals top, so the ",\n    "
                // before it goes too and B ends the list without a trailing comma.
                if (i == top) {
                    // first node, also remove preceding whitespace and separators
                    while (sourceCode.charAt(start) == ' '
                            || sourceCode.charAt(start) == '\n'
                            || sourceCode.charAt(start) == '\r'
                            || sourceCode.charAt(start) == ',') {
                        start--;
                    }
                    start++;
                    top++;
                }
                sourceCode.delete(start, end);
                // After the last node is removed with all others, a line break and indent are put
                // back where the list was.
                if(enums.size() == tailSearched){
                    sourceCode.insert(start, "\n    ");
                }
            }
        }
    }

    private boolean hasValue(EnumModel enumModel, String name) {
        return findValueByName(enumModel, name) != null;
    }

    /**
     * Looks for the first field whose name is "id" and rewrites its declared type text to the
     * model type id; nothing happens if there is no such field or it has no type child.
     */
    private void updateIdField(StringBuilder source, EnumModel enumModel) {
        AstNode enumAstEntry = findEnumBody(source);

        List<AstNode> fields = enumAstEntry.children(TokenType.of(10));
        AstNode astId = AstNode.EMPTY;
        for (AstNode field : fields) {
            String fieldName = nameOf(field);
            if ("id".equals(fieldName)) {
                astId = field;
                break;
            }
        }

        if (astId != AstNode.EMPTY) {
            AstNode idType = astId.child(TokenType.of(13)).firstChild();
            if (idType != AstNode.EMPTY) {
                if (!idType.text().equals(enumModel.getType().getId())) {
                    SourceRange range = idType.range(source);
                    source.replace(range.start(), range.end(), enumModel.getType().getId());
                }
            }
        }
    }

    /**
     * For every node of this kind, the single parameter type is set to the model type and the name
     * is set to the model class name. The nodes are reversed so that edits lower in the file are
     * made first.
     */
    private void fixValueClassNames(StringBuilder sourceCode, EnumModel enumModel) {
        AstNode enumAstEntry = findEnumBody(sourceCode);
        List<AstNode> enumConstantNodes = enumAstEntry.children(TokenType.of(8));
        Collections.reverse(enumConstantNodes);
        for (AstNode constNode : enumConstantNodes) {
            updateFromIdReturnType(sourceCode, enumModel, constNode);

            AstNode nameNode = constNode.select(TokenType.of(58));
            String valueName = nameNode.text();
            // Only differing names are replaced, so a name that already matches leaves the offsets
            // alone.
            if (!valueName.equals(enumModel.getClassName())) {
                SourceRange range = nameNode.range(sourceCode);
                sourceCode.replace(range.start(), range.end(), enumModel.getClassName());
            }
        }
    }

    // ensure that getId/fromId methods present
    private void ensureIdAccessors(StringBuilder source, EnumModel enumModel) {
        // Collects the enum body's method nodes and walks them from last to first, correcting the
        // return type of getId and the parameter and return types of fromId. Either method is only
        // corrected when the model also has a method by that name, and any method missing from the
        // source is generated and added to both the source and the model.
        List<AstNode> methods = parseTree(source)
                .select(TokenType.of(154))
                .select(TokenType.of(6))
                .children(TokenType.of(9));

        List<String> methodsToInsert = new ArrayList<>();

        List<String> methodsTemplateToAddToModel = new ArrayList<>();

        boolean hasFromId = false;
        boolean hasGetId = false;
        // bottom up from to avoid changing offsets
        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode meth = methods.get(i);

            String methName = nameOf(meth);

            AstNode retDef = meth.select(TokenType.of(13)).firstChild();

            if ("getId".equals(methName)) {
                hasGetId = true;

                MethodModel getId = enumModel.findMethod("getId");
                if (getId != null) {
                    // The return type text is compared as written, so "int" against an Integer
                    // model type is replaced with "Integer".
                    if (!retDef.text().equals(enumModel.getType().getId())) {
                        SourceRange range = retDef.range(source);
                        source.replace(range.start(), range.end(), enumModel.getType().getId());
                    }
                } else {
                    methodsTemplateToAddToModel.add("getId");
                }
            } else if ("fromId".equals(methName)) {
                hasFromId = true;
                MethodModel fromId = enumModel.findMethod("fromId");
                if (fromId != null) {
                    // The parameter comes after the return type in the method text, so fixing it
                    // first leaves retDef's offsets unchanged.
                    updateFromIdReturnType(source, enumModel, meth);
                    if (!retDef.text().equals(enumModel.getClassName())) {
                        SourceRange range = meth.range(source);
                        // Every occurrence of the old return type text inside the method is
                        // replaced with the class name. replaceAll reads that text as a regular
                        // expression.
                        String newMeth = source.substring(range.start(), range.end())
                                .replaceAll(retDef.text(), enumModel.getClassName());

                        source.replace(range.start(), range.end(), newMeth);
                    }
                } else {
                    methodsTemplateToAddToModel.add("fromId");
                }
            }
        }

        // The method models are appended to the model here, before insertMethods decides whether
        // any text can be inserted.
        if (!hasGetId) {
            MethodTemplate getId = buildGetIdMethod(enumModel);
            methodsToInsert.add(getId.getBody());
            enumModel.getMethods().add(getId.getMethod());
        }

        if (!hasFromId) {
            MethodTemplate fromId = buildFromIdMethod(enumModel);
            methodsToInsert.add(fromId.getBody());
            enumModel.getMethods().add(fromId.getMethod());
        }

        insertMethods(source, methodsToInsert);
    }

    /**
     * Despite the name, this rewrites the type of a sole parameter to the model type id. Methods
     * with zero or several parameters are left as they are.
     */
    private void updateFromIdReturnType(StringBuilder source, EnumModel enumModel, AstNode meth) {
        AstNode parametersDeclarationsNode = meth.child(TokenType.of(20));

        List<AstNode> params = parametersDeclarationsNode.children(TokenType.of(21));
        if (params.size() != 1) {
            // Must have single parameter
            return;
        }

        // Fixing parameter type
        AstNode astParamDef = params.get(0);
        AstNode astParamType = astParamDef.child(TokenType.of(13)).firstChild();
        if (astParamType != AstNode.EMPTY) {
            if (!enumModel.getType().getId().equals(astParamType.text())) {
                SourceRange range = astParamType.range(source);
                source.replace(range.start(), range.end(), enumModel.getType().getId());
            }
        }
    }

    /**
     * Builds both the source text and a matching MethodModel: public static, one parameter named
     * id of the type id, returning the enum class.
     */
    public MethodTemplate buildFromIdMethod(EnumModel enumModel) {
        String value = enumModel.getType().getId();
        String enumTypeName = enumModel.getClassName();
        String fromId = String.format(FROM_ID_TEMPLATE, value, enumTypeName);

        MethodModel mm = new MethodModel();
        mm.setName("fromId");
        mm.setType(enumTypeName);
        mm.setModifiers("public static");
        mm.setParamNames(new String[]{"id"});
        mm.setSignature(new String[]{
                value
        });

        return new MethodTemplate(mm, fromId);
    }

    /**
     * Builds a public no-argument getId returning the model's type id, as text and as a
     * MethodModel.
     */
    public MethodTemplate buildGetIdMethod(EnumModel enumModel) {
        String methType = enumModel.getType().getId();
        String getId = String.format(GETTER_TEMPLATE, methType);

        MethodModel mm = new MethodModel();
        mm.setName("getId");
        mm.setType(methType);
        mm.setModifiers("public");
        mm.setParamNames(new String[0]);
        mm.setSignature(new String[0]);

        return new MethodTemplate(mm, getId);
    }

    /**
     * Inserts the method texts after the last node of the same kind that updateIdField searches
     * for the id field. If the body has none, it returns without inserting anything.
     */
    private void insertMethods(StringBuilder sourceCode, List<String> methodsToInsert) {
        AstNode enumAstEntry = findEnumBody(sourceCode);
        List<AstNode> variables = enumAstEntry.children(TokenType.of(10));

        if (variables.isEmpty()) {
            return;
        }

        AstNode lastVar = variables.get(variables.size() - 1);
        int insertPosition = endOffset(sourceCode, lastVar);
        // One line break is added before the methods only when there is something to insert.
        if (!methodsToInsert.isEmpty()) {
            sourceCode.insert(insertPosition, "\n");
            insertPosition++;
        }

        // Every method goes in at the same position, pushing earlier ones down, so the list is
        // reversed first. Example: [getId, fromId] is inserted as fromId, then getId, leaving
        // getId above fromId.
        Collections.reverse(methodsToInsert);
        for (String method : methodsToInsert) {
            sourceCode.insert(insertPosition, method + "\n\n");
        }
    }

    /**
     * The child of this kind is read as the node's name here and by the other lookups, so a node
     * without it yields the empty node's text.
     */
    private static String nameOf(AstNode astNode) {
        return astNode.child(TokenType.of(58)).text();
    }

    /**
     * Checks the implements clause for an EnumClass reference. If found, its type argument is
     * corrected or added; if not, EnumClass with the type argument is added to the clause along
     * with its import.
     */
    private void ensureEnumInterface(StringBuilder source, EnumModel enumModel) {
        AstNode enumAstEntry = parseTree(source)
                .select(TokenType.of(154));

        AstNode implementzAst = enumAstEntry.select(TokenType.of(19));
        AstNode enumInterfaceRef = implementzAst.select(TokenType.ofText(ENUM_CLASS_NAME));

        if (enumInterfaceRef != AstNode.EMPTY) { //fix type param if wrong or missing

            // The type argument is looked up on the clause as a whole, not on the EnumClass
            // reference alone.
            AstNode generic = implementzAst.child(TokenType.of(163));

            if (generic != AstNode.EMPTY) {
                AstNode enumGeneric = generic.child(TokenType.of(164)).firstChild();
                String targetGeneric = enumGeneric.text().trim();
                if (!enumModel.getType().getId().equals(targetGeneric)) {
                    SourceRange range = enumGeneric.range(source);
                    source.replace(range.start(), range.end(), enumModel.getType().getId());
                }
            } else {
                //add part if missing
                int position = enumInterfaceRef.range(source).end();
                StringBuilder addParam = new StringBuilder();
                String interfaceGeneric = enumModel.getType().getId();
                source.insert(position, addParam.append('<').append(interfaceGeneric).append('>'));
            }
        } else { // add interface
            String canonicalName = "com.telsaria.chile.core.datatypes.impl." + ENUM_CLASS_NAME;
            String childName = ENUM_CLASS_NAME + '<' + enumModel.getType().getId() + '>';
            addImplements(source, canonicalName, childName, implementzAst);
        }
    }

    private void addImplements(StringBuilder source, String interfaceName, String enumTypeName, AstNode clause) {
        SourceRange clauseRange = clause.range(source);

        // An empty clause is replaced outright; otherwise the type goes after the clause's last
        // listed type. The import is added in both cases.
        if (clause.children().size() == 0) {
            source.replace(clauseRange.start(), clauseRange.end(), "implements " + enumTypeName + " ");
        } else {
            List<AstNode> interfaces = clause.children();
            int insertPosition = interfaces.get(interfaces.size() - 1).range(source).end();
            source.insert(insertPosition, ", " + enumTypeName);
        }
        // The import is added after the clause edit, via astQuery on the already edited buffer.
        astQuery.addImport(source, "", interfaceName);
    }

    /**
     * Replaces the declared type name with the model's class name unconditionally. A failure to
     * find either the declaration or its name aborts the whole rewrite with an exception.
     */
    private void replaceClassName(StringBuilder source, EnumModel enumModel) {
        AstNode enumAstEntry = parseTree(source)
                .select(TokenType.of(154));


        if (enumAstEntry != AstNode.EMPTY) {
            AstNode nameNode = enumAstEntry.select(TokenType.of(58));
            if (nameNode != AstNode.EMPTY) {
                SourceRange range = nameNode.range(source);
                source.replace(range.start(), range.end(), enumModel.getClassName());
                return;
            }
        }
        throw new IllegalStateException("Unable to parse enum class name from source");
    }

    /**
     * Makes the package line match the model: it is inserted at the top when absent, deleted when
     * the model has no package name, or otherwise replaced. A missing package line with no model
     * package leaves the source as it is.
     */
    private void updatePackage(StringBuilder source, EnumModel enumModel) {
        AstNode ast = parseTree(source);
        AstNode packageAst = ast.child(TokenType.of(16));
        if (packageAst == AstNode.EMPTY) {
            if (!Strings.isNullOrEmpty(enumModel.getPackageName())) {
                // Inserting at offset 0 puts the declaration ahead of everything, imports
                // included.
                source.insert(0, "package " + enumModel.getPackageName() + ";\n\n");
            }
        } else {
            SourceRange range = packageAst.range(source);

            if (Strings.isNullOrEmpty(enumModel.getPackageName())) {
                source.delete(range.start(), range.end());
            } else {
                source.replace(range.start(), range.end(), "package " + enumModel.getPackageName() + ";\n\n");
            }
        }
    }

    /**
     * Parses the current buffer contents, so each call sees the edits made so far.
     */
    private AstNode parseTree(StringBuilder source) {
        return astQuery.parse(source.toString(), "");
    }

    /**
     * Every list of values, fields and methods used here is taken from the body this returns.
     */
    private AstNode findEnumBody(StringBuilder source) {
        return parseTree(source)
                .select(TokenType.of(154))
                .select(TokenType.of(6));
    }

    /**
     * Finds the end of the node's deepest last descendant by repeatedly taking the first child and
     * then its last sibling, and then moves past trailing spaces and at most one line break or
     * comma. Example: for "A(1),\n" the result is just after the comma, so the line break stays.
     */
    private int endOffset(StringBuilder source, AstNode astNode) {
        AstNode walker = astNode;
        // The end is taken from the last descendant of this node, not from the node alone.
        while (walker.firstChild() != AstNode.EMPTY) {
            walker = walker.firstChild();
            while (walker.nextSibling() != AstNode.EMPTY) {
                walker = walker.nextSibling();
            }
        }
        int endOffset = walker.range(source).end();
        // skip trailing whitespaces
        while (source.charAt(endOffset) == ' ') {
            endOffset++;
        }
        // optionally skip also one line break or comma
        if (source.charAt(endOffset) == '\n' || source.charAt(endOffset) == ',') {
            // Only one separator is taken, so a ",\n" pair keeps its line break.
            endOffset++;
        }
        return endOffset;
    }

    /**
     * Finds where a node's text begins, including up to MAX_INDENT spaces of indentation and one
     * preceding line ending. Example: for "\n    A(1)" with A at 5, the four spaces take the start
     * to 1 and the line break takes it to 0.
     */
    private int startOffset(StringBuilder source, AstNode astNode) {
        if (astNode.firstChild() != AstNode.EMPTY) {
            astNode = resolveLeadingNode(source, astNode);
        }
        int startOffset = astNode.range(source).start();
        // Starts at 1 so that the loop takes at most MAX_INDENT spaces.
        int indentSize = 1;
        // skip leading spaces
        while (indentSize <= MAX_INDENT && startOffset - 1 >= 0 && source.charAt(startOffset - 1) == ' ') {
            startOffset--;
            indentSize++;
        }
        // optionally include also the preceding line break
        if (source.charAt(startOffset - 1) == '\n') {
            // '\n' is checked before '\r', so a "\r\n" ending is taken whole.
            startOffset--;
        }
        if (source.charAt(startOffset - 1) == '\r') {
            startOffset--;
        }

        return startOffset;
    }

    /**
     * A node whose range starts at 0 is passed over in favour of its first child, falling back to
     * its parent, until a node with a nonzero start is found.
     */
    private AstNode resolveLeadingNode(StringBuilder source, AstNode astNode) {
        if (astNode == AstNode.EMPTY) {
            return astNode;
        }
        if (astNode.range(source).start() == 0) {
            AstNode first = astNode.firstChild();
            AstNode found = resolveLeadingNode(source, first);
            if (found == AstNode.EMPTY) {
                found = resolveLeadingNode(source, astNode.parent());
            }
            return found;
        } else {
            return astNode;
        }
    }

    /**
     * Adds double quotes on both sides only, leaving the characters between them as given.
     */
    private String quote(String literal) {
        return "\"" + literal + "\"";
    }

}
