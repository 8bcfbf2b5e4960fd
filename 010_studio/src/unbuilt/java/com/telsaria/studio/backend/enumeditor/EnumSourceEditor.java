/*
 * Keeps an enumeration model and its Java source in step in both directions. parseEnum clears the
 * model's lists and fills them by walking a freshly parsed tree with an EnumStructureCollector. If
 * no value type was found, it follows implemented interfaces through source files of the global
 * module until one extends EnumClass, and then takes the type from a no-argument getId method.
 * updateSource copies the model back into the text through a StringBuilder in a fixed order:
 * package, enum name, EnumClass type argument, getId and fromId, constructors, the id field, then
 * the constants. Each step re-parses the current buffer because earlier steps shift offsets, and
 * steps that make several edits either walk nodes from last to first, re-parse after each edit, or
 * advance an insert position by hand.
 */
package com.telsaria.studio.backend.enumeditor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstVisitor2;
import com.telsaria.studio.backend.ast.printer.AstTextExtractor;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntityAttributeResolver;
import com.telsaria.studio.backend.entitydesigner.MethodSpec;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.EnumValue2;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodDescriptor;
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
    /**
     * Simple name of the marker interface. The interface walk stops at a parent with this name,
     * and updateEnumInterface looks for a child node with this text in the enum's implements
     * clause.
     */
    public static final String ENUM_CLASS = "EnumClass";

    /**
     * Most spaces findNodeStart walks back over before a node, so a removed or moved constant
     * takes at most this much indentation with it.
     */
    public static int maxIndentSpaces = 4;

    /**
     * Generated accessor indented four spaces; %s is the value type id, and it returns the field
     * named id, which updateIdField retypes.
     */
    public static final String GETID_TEMPLATE =
            "    public %s getId() {\n" +
            "        return id;\n" +
            "    }";

    /**
     * Generated lookup where %1$s is the value type id and %2$s the enum class name, used three
     * times; for Integer and Color the header reads public static Color fromId(Integer id). It
     * scans values() with equals and returns null when no constant matches.
     */
    public static final String FROM_ID_TEMPLATE =
            "    public static %2$s fromId(%1$s id) {\n" +
            "        for (%2$s at : %2$s.values()) {\n" +
            "            if (at.getId().equals(id)) {\n" +
            "                return at;\n" +
            "            }\n" +
            "        }\n" +
            "        return null;\n" +
            "    }";


    /**
     * Used only by parseEnum, to build the tree fed to the structure collector.
     */
    private AstParser parser;
    /**
     * Resolves simple names to qualified ones, parses the working buffer for every update step and
     * adds imports.
     */
    private JavaParser sourceParser;
    private EntityAttributeResolver context;
    /**
     * Supplies the global module whose source files are read while climbing interface hierarchies.
     */
    private Project projectContext;

    public EnumSourceEditor(AstParser parser, JavaParser sourceParser, EntityAttributeResolver context,
                            Project projectContext)
    {
        this.parser = parser;
        this.sourceParser = sourceParser;
        this.context = context;
        this.projectContext = projectContext;
    }

    /**
     * Resetting the four lists first means repeated parses start from empty lists instead of
     * adding to what an earlier parse or edit left in the model.
     */
    public void parseEnum(Enum enumeration) {
        enumeration.setValues(new ArrayList<>());
        enumeration.setAttributes(new ArrayList<>());
        enumeration.setMethods(new ArrayList<>());
        enumeration.setImplementz(new ArrayList<>());

        AST ast = parser.parse(new StringReader(enumeration.getSource()), "", Language.JAVA);
        AstNode astNode = parser.toAstNode(ast, null);
        // The collector receives the model itself; a type it leaves null is resolved below from
        // the implemented interfaces.
        EnumStructureCollector visitor = new EnumStructureCollector(enumeration, false, null);
        AstVisitor2 astVisitor = new AstVisitor2(visitor);
        astVisitor.visit(astNode);
        if (enumeration.getType() == null) {
            resolveTypeFromInterfaces(enumeration);
        }
    }

    /**
     * Does nothing when the type is already known or nothing is implemented. Otherwise, for each
     * implemented name, it resolves the qualified name against the enum's source, reads that
     * interface's file and climbs one extends link per loop. A parent named EnumClass ends the
     * climb with type inference, and any other parent is resolved and read next. A missing file,
     * no pattern match or no parent ends the climb.
     */
    public void resolveTypeFromInterfaces(Enum enumeration){
        if (enumeration.getType() != null || enumeration.getImplementz().isEmpty()) {
            return;
        }
        for (String iface : enumeration.getImplementz()) {
            String enumSource = enumeration.getSource();
            String ifaceFqn = sourceParser.resolveClassName(iface, enumSource, "");
            while (StringUtils.isNotBlank(ifaceFqn)) {
                String interfaceSource = readSourceFile(projectContext.getModule(GlobalModule.class), ifaceFqn);
                if (interfaceSource == null) {
                    break;
                }

                Matcher matcher = Patterns.interfaceExtendsPattern.matcher(interfaceSource);
                // Only a match with exactly four groups is used; group 3 holds the parent name and
                // is null when the interface extends nothing.
                if (matcher.find() && matcher.groupCount() == 4) {
                    String parentIface = matcher.group(3);
                    if (parentIface != null) {
                        if (ENUM_CLASS.equals(parentIface)) {
                            inferTypeFromGetId(enumeration);
                            break;
                        }

                        // Parent names are resolved against the child interface's own source,
                        // since its imports decide what the simple name means.
                        ifaceFqn = sourceParser.resolveClassName(parentIface, interfaceSource, "");
                        continue;
                    }
                }
                // Clearing the name ends the while loop and moves on to the next implemented
                // interface.
                ifaceFqn = null;
            }
        }
    }

    /**
     * Turns the qualified name into a relative .java path under the module's source root and
     * returns the file text, or null when no such file exists.
     */
    @Nullable
    private String readSourceFile(AbstractModule module, String fqn) {
        Path javaPath = module.resolveSrcPath(ClassNames.parse(fqn).toFilePath(".java"));
        if (Files.exists(javaPath)) {
            return FileUtils2.readFile(javaPath);
        }
        return null;
    }

    /**
     * Takes the first method named getId with no parameters whose return type text equals the id
     * of Integer or String, and turns that text into the model type; Integer getId() yields
     * Integer. Without such a method the type stays null.
     */
    private void inferTypeFromGetId(Enum enumeration) {
        for (MethodDescriptor method : enumeration.getMethods()) {
            String type = method.getType();
            if ((Enum.Type.Integer.getId().equals(type)|| Enum.Type.String.getId().equals(type))
                    && method.getName().equals("getId") && method.getSignature().length == 0){
                enumeration.setType(Enum.Type.valueOf(method.getType()));
                break;
            }
        }
    }

    /**
     * Skips the whole rewrite unless the model has exactly one attribute. The model's source is
     * set only from the final buffer, so an exception thrown by any step leaves the previous
     * source text in place.
     */
    public void updateSource(Enum enumeration) {
        if (enumeration.getAttributes().size() != 1) {
            return;
        }

        StringBuilder sb = new StringBuilder(enumeration.getSource());
        updatePackage(sb, enumeration);
        updateEnumClassName(sb, enumeration);
        updateEnumInterface(sb, enumeration);
        updateStaticMethods(sb, enumeration);
        updateConstructors(sb, enumeration);
        updateIdField(sb, enumeration);
        rewriteValues(sb, enumeration);

        enumeration.setSource(sb.toString());
    }

    /**
     * Stale constants go first so that every remaining constant has a model value. Arguments are
     * then rewritten and missing constants appended in model order, and the final reorder depends
     * on every model name now being present in the source.
     */
    private void rewriteValues(StringBuilder sb, Enum enumeration) {
        removeStaleValues(sb, enumeration);
        LinkedHashMap<EnumValue2, AstNode> valueMap = mapValuesToNodes(sb, enumeration);
        for (Map.Entry<EnumValue2, AstNode> entry : valueMap.entrySet()) {
            replaceValueArgument(sb, enumeration, entry.getKey(), entry.getValue());
        }

        List<EnumValue2> missingValues = findMissingValues(enumeration, valueMap);
        List<String> missingValuesStrings = new ArrayList<>();
        for (EnumValue2 missingValue : missingValues) {
            missingValuesStrings.add(formatValue(missingValue, enumeration));
        }
        insertNewValues(sb, valueMap, missingValuesStrings);
        reorderValues(sb, enumeration);
    }

    /**
     * Puts constants in model order: for position i it finds model value i in the source and moves
     * it in front of the constant now at i. With distinct names, positions before i already hold
     * earlier model values, so the found node lies after the destination and the cut does not
     * shift it. For source B, A with model A, B, A is found at 1 and moved before B. The list is
     * re-parsed after each move.
     */
    private void reorderValues(StringBuilder sb, Enum enumeration) {
        List<EnumValue2> enumValues = enumeration.getValues();
        List<AstNode> astValues = getValueNodes(sb);
        for (int i = 0; i < enumValues.size(); i++) {
            int sourceIndex = indexOfValue(astValues, enumValues.get(i).getName());
            if (sourceIndex != i) {
                moveValueNode(sb, astValues.get(sourceIndex), astValues.get(i));
                astValues = getValueNodes(sb);
            }
        }
    }

    /**
     * Cuts a constant and reinserts it before a constant that precedes it in the text. The cut
     * takes the separator before the node and leaves a trailing comma, so the list stays
     * comma-separated. The copy keeps its indentation but loses line breaks and commas, then gets
     * its own comma and newline, so the destination keeps its indent on the following line.
     */
    private void moveValueNode(StringBuilder sb, AstNode source, AstNode destionation) {
        int start = findNodeStart(sb, source);
        int end = findNodeEnd(sb, source);
        // copy node source
        String nodeString = sb.substring(start, end);
        // first remove node and all preceding spaces and commas
        while (sb.charAt(start) == ' ' || sb.charAt(start) == '\n' || sb.charAt(start) == '\r' || sb.charAt(start) == ',') {
            start--;
        }
        start++; // go back to next char
        // findNodeEnd may have taken the node's own trailing comma; leaving it keeps a separator
        // between the constants on either side of the gap, e.g. X, A, B becomes X, B.
        if (sb.charAt(end - 1) == ',') {
            end--; // exclude the comma
        }
        sb.delete(start, end);
        // insert node copy without line breaks and commas, followed by its own comma
        StringBuilder partial = new StringBuilder();
        for (char c : nodeString.toCharArray()) {
            if (c != '\n' && c != '\r' && c != ',') {
                partial.append(c);
            }
        }
        partial.append(",\n");
        // insert before the indenting spaces of destionation
        int destPos = AbstractSourceEditor.unionSpan(destionation, sb).getStart();
        while (destPos > 0 && sb.charAt(destPos - 1) == ' ') {
            destPos--;
        }
        sb.insert(destPos, partial);
    }

    /**
     * Returns the position of the first node whose extracted name equals the given name. An absent
     * name throws, which stops updateSource before the model source is set.
     */
    private int indexOfValue(List<AstNode> values, String name) {
        int index = 0;
        for (AstNode node : values) {
            if (name.equals(AstTextExtractor.extractName(node))){
                return index;
            }
            index++;
        }
        throw new IllegalArgumentException("Cannot find specified value node: " + name);
    }

    /**
     * With existing constants, new ones go after the last, each prefixed by a comma, newline and
     * four spaces. The position advances by exactly the inserted length, so the order is kept:
     * after B(2) come C(3) and then D(4).
     */
    private void insertNewValues(StringBuilder sb, LinkedHashMap<EnumValue2, AstNode> values, List<String> newValues) {
        if (newValues.isEmpty()) {
            return;
        }
        AstNode enumBody = getEnumBody(sb);
        List<AstNode> existingValues = enumBody.findChildren(AstTokenType.ofType(155));
        if (existingValues.size() != 0) {
            int position = findNodeEnd(sb, existingValues.get(existingValues.size() - 1));
            for (String newValue : newValues) {
                sb.insert(position, ",\n    " + newValue);
                // comma, next line, indent, value
                position += 1 + 1 + 4 + newValue.length();
            }
        } else {
            // no enum elements in body, insert new ones carefully
            int position = enumBody.findChild(AstTokenType.ofType(45)).getRange(sb).getStart();
            // With no constants yet, each value except the last is inserted with a trailing
            // separator at the start of the child of type 45. The last value, recognised by
            // reference to the list's final element, goes in bare so no comma dangles.
            String lastNewValue = newValues.get(newValues.size() -1);
            for (String newValue : newValues) {
                if (newValue != lastNewValue) {
                    sb.insert(position, newValue + ",\n    ");
                    position += 1 + 1 + 4 + newValue.length();
                } else {
                    sb.insert(position, newValue);
                }
            }
        }
    }

    /**
     * Builds NAME(value), quoting the value only for the String type: RED with r gives RED("r")
     * for String, and RED with 1 gives RED(1) otherwise.
     */
    private String formatValue(EnumValue2 enumValue, Enum enumeration) {
        String value = enumeration.getType() == Enum.Type.String
                ? quote(enumValue.getValue()) : enumValue.getValue();
        return String.format("%1$s(%2$s)", enumValue.getName(), value);
    }

    /**
     * Returns the model values with no constant in the source, in model order, which is the order
     * insertNewValues appends them.
     */
    private List<EnumValue2> findMissingValues(Enum enumeration, LinkedHashMap<EnumValue2, AstNode> valueMap) {
        List<EnumValue2> result = new ArrayList<>();
        for (EnumValue2 enumValue : enumeration.getValues()) {
            if (!valueMap.containsKey(enumValue)) {
                result.add(enumValue);
            }
        }
        return result;
    }

    /**
     * Replaces the text between the end of the first descendant of type 76 and the start of the
     * first of type 77 with the model value, quoted for the String type. The buffer stays
     * untouched when that text already matches exactly, spacing included.
     */
    private void replaceValueArgument(StringBuilder sb, Enum enumeration, EnumValue2 enumValue, AstNode valueNode) {
        valueNode.findDescendant(AstTokenType.ofType(43));
        TextRange valueStart = valueNode.findDescendant(AstTokenType.ofType(76)).getRange(sb);
        int start = valueStart.getEnd();
        int end = valueNode.findDescendant(AstTokenType.ofType(77)).getRange(sb).getStart();
        String value = sb.substring(start, end);
        String newValue = enumeration.getType() == Enum.Type.String
                ? quote(enumValue.getValue()) : enumValue.getValue();
        if (!newValue.equals(value)) {
            sb.replace(start, end, newValue);
        }
    }

    /**
     * Iterates from the last constant to the first, so the map runs backwards through the text.
     * rewriteValues edits arguments in that order, so each edit lies after every constant still to
     * be edited and their parsed ranges stay valid. Constants with no model value of the same name
     * are left out.
     */
    private LinkedHashMap<EnumValue2, AstNode> mapValuesToNodes(StringBuilder sb, Enum enumeration) {
        final List<AstNode> values = getValueNodes(sb);
        LinkedHashMap<EnumValue2, AstNode> result = new LinkedHashMap<>(values.size());
        for (int i = values.size() -1; i >= 0; i--) {
            AstNode valueNode = values.get(i);
            EnumValue2 enumValue = findValueByName(enumeration, getNodeName(valueNode));
            if (enumValue != null) {
                result.put(enumValue, valueNode);
            }
        }
        return result;
    }

    private List<AstNode> getValueNodes(StringBuilder sb) {
        return getEnumBody(sb).findChildren(AstTokenType.ofType(155));
    }

    /**
     * Linear search by name that returns the first match or null.
     */
    private EnumValue2 findValueByName(Enum enumeration, String name) {
        for (EnumValue2 enumValue : enumeration.getValues()) {
            if (name.equals(enumValue.getName())) {
                return enumValue;
            }
        }
        return null;
    }

    /**
     * Deletes constants whose names are not in the model, walking from last to first so earlier
     * ranges survive each delete. firstValid counts trailing constants already removed: a stale
     * constant at that index is currently the last one, so it also takes the comma before it,
     * while others go with their own trailing comma. For A, B, C keeping only A, C and then B each
     * take their preceding comma. If every constant goes, a newline and indent are left.
     */
    private void removeStaleValues(StringBuilder sb, Enum enumeration) {
        List<AstNode> values = getValueNodes(sb);
        if (values.isEmpty()) {
            return;
        }
        Collections.reverse(values);
        int firstValid = 0;
        int removedNodes = 0;

        for (int i = 0; i < values.size(); i++) {
            AstNode value = values.get(i);
            String valueName = getNodeName(value);
            if (!hasValue(enumeration, valueName)) {
                removedNodes++;
                int start = findNodeStart(sb, value);
                int end = findNodeEnd(sb, value);
                if (i == firstValid) {
                    while (sb.charAt(start) == ' ' || sb.charAt(start) == '\n'
                            || sb.charAt(start) == '\r' || sb.charAt(start) == ',') {
                        start--;
                    }
                    start++;
                    firstValid++;
                }
                sb.delete(start, end);
                if (values.size() == removedNodes) { //mark that all nodes deleted
                    sb.insert(start, "\n    ");
                }
            }
        }
    }

    private boolean hasValue(Enum enumeration, String valueName) {
        return findValueByName(enumeration, valueName) != null;
    }

    /**
     * Finds the first field named id and replaces only its type token when that differs from the
     * model type id; a missing field or type node leaves the source as is.
     */
    private void updateIdField(StringBuilder sb, Enum enumeration) {
        AstNode body = getEnumBody(sb);
        List<AstNode> fields = body.findChildren(AstTokenType.ofType(10));
        AstNode idField = AstNode.EMPTY;
        for (AstNode field : fields) {
            String name = getNodeName(field);
            if ("id".equals(name)) {
                idField = field;
                break;
            }
        }
        if (idField != AstNode.EMPTY) {
            AstNode idType = idField.findDescendant(AstTokenType.ofType(13)).getFirstChild();
            if (idType != AstNode.EMPTY && !idType.getText().equals(enumeration.getType().getId())) {
                TextRange textRange = idType.getRange(sb);
                sb.replace(textRange.getStart(), textRange.getEnd(), enumeration.getType().getId());
            }
        }
    }

    /**
     * Handles constructors from last to first. Each gets its single parameter retyped, then its
     * name token set to the class name; the name precedes the parameters, so the first edit does
     * not move the name's parsed range.
     */
    private void updateConstructors(StringBuilder sb, Enum enumeration) {
        AstNode body = getEnumBody(sb);
        List<AstNode> constructors = body.findChildren(AstTokenType.ofType(8));
        Collections.reverse(constructors);
        for (AstNode ctor : constructors) {
            updateFromIdReturnType(sb, enumeration, ctor);
            AstNode ctorParams = ctor.findChild(AstTokenType.ofType(58));
            if (!ctorParams.getText().equals(enumeration.getClassName())) {
                TextRange paramRange = ctorParams.getRange(sb);
                sb.replace(paramRange.getStart(), paramRange.getEnd(), enumeration.getClassName());
            }
        }
    }

    /**
     * Syncs getId and fromId, walking methods from last to first so each edit lies after the
     * methods still to come. A kept getId gets the model type as return type. A kept fromId gets
     * its parameter retyped, and every regex match of the old return type text in the method is
     * replaced with the class name, so Color to Colour also changes Color.values(). Missing
     * methods are generated, their descriptors added to the model, and their code inserted after
     * the fields.
     */
    private void updateStaticMethods(StringBuilder sb, Enum enumeration) {
        AstNode astNode = parseSource(sb);
        List<AstNode> methods = astNode.findChild(AstTokenType.ofType(154)).findChild(AstTokenType.ofType(6))
                .findChildren(AstTokenType.ofType(9));
        List<String> toInsert = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        boolean hasFromId = false;
        boolean hasGetId = false;

        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            String name = getNodeName(method);
            AstNode returnType = method.findChild(AstTokenType.ofType(13)).getFirstChild();
            if ("getId".equals(name)) {
                hasGetId = true;
                if (enumeration.findMethod("getId") != null) {
                    if (!returnType.getText().equals(enumeration.getType().getId())) {
                        TextRange textRange = returnType.getRange(sb);
                        sb.replace(textRange.getStart(), textRange.getEnd(), enumeration.getType().getId());
                    }
                } else {
                    toRemove.add("getId");
                }
            } else if ("fromId".equals(name)) {
                hasFromId = true;
                if (enumeration.findMethod("fromId") != null) {
                    updateFromIdReturnType(sb, enumeration, method);
                    if (!returnType.getText().equals(enumeration.getClassName())) {
                        TextRange textRange = method.getRange(sb);
                        String methodText = sb.substring(textRange.getStart(), textRange.getEnd()).replaceAll(returnType.getText(), enumeration.getClassName());
                        sb.replace(textRange.getStart(), textRange.getEnd(), methodText);
                    }
                } else {
                    toRemove.add("fromId");
                }
            }
        }

        if (!hasGetId) {
            MethodSpec methodSpec = createGetIdMethod(enumeration);
            toInsert.add(methodSpec.getCode());
            enumeration.getMethods().add(methodSpec.getMethod());
        }
        if (!hasFromId) {
            MethodSpec methodSpec = createFromIdMethod(enumeration);
            toInsert.add(methodSpec.getCode());
            enumeration.getMethods().add(methodSpec.getMethod());
        }
        insertMethods(sb, toInsert);
    }

    /**
     * Retypes the sole parameter: when the method or constructor has exactly one parameter whose
     * type text differs from the model type id, that type token is replaced. Zero or several
     * parameters leave it unchanged.
     */
    private void updateFromIdReturnType(StringBuilder sb, Enum enumeration, AstNode method) {
        AstNode paramList = method.findDescendant(AstTokenType.ofType(20));
        List<AstNode> parameters = paramList.findChildren(AstTokenType.ofType(21));
        if (parameters.size() != 1) {
            return;
        }
        AstNode param = parameters.get(0);
        AstNode paramType = param.findDescendant(AstTokenType.ofType(13)).getFirstChild();
        if (paramType != AstNode.EMPTY && !enumeration.getType().getId().equals(paramType.getText())) {
            TextRange textRange = paramType.getRange(sb);
            sb.replace(textRange.getStart(), textRange.getEnd(), enumeration.getType().getId());
        }
    }


    /**
     * Pairs the generated code with a matching descriptor (class name as return type, public
     * static, one parameter id of the value type), so the model lists the method that
     * updateStaticMethods inserts.
     */
    public MethodSpec createFromIdMethod(Enum enumeration) {
        String valueType = enumeration.getType().getId();
        String className = enumeration.getClassName();
        String code = String.format(FROM_ID_TEMPLATE, valueType, className);
        MethodDescriptor methodDescriptor = new MethodDescriptor();
        methodDescriptor.setName("fromId");
        methodDescriptor.setType(className);
        methodDescriptor.setModifiers("public static");
        methodDescriptor.setParamNames(new String[]{"id"});
        methodDescriptor.setSignature(new String[]{valueType});

        return new MethodSpec(methodDescriptor, code);
    }

    /**
     * Same pairing for the accessor: the descriptor has the value type as return type and no
     * parameters, matching what inferTypeFromGetId looks for.
     */
    public MethodSpec createGetIdMethod(Enum enumeration) {
        String valueType = enumeration.getType().getId();
        String code = String.format(GETID_TEMPLATE, valueType);
        MethodDescriptor methodDescriptor = new MethodDescriptor();
        methodDescriptor.setName("getId");
        methodDescriptor.setType(valueType);
        methodDescriptor.setModifiers("public");
        methodDescriptor.setParamNames(new String[]{});
        methodDescriptor.setSignature(new String[]{});

        return new MethodSpec(methodDescriptor, code);
    }

    /**
     * Inserts generated methods after the last field, and inserts nothing when there is no field.
     * Each method goes in at the same position followed by a blank line, so the list is reversed
     * first to keep getId before fromId; the reverse also changes the caller's list.
     */
    private void insertMethods(StringBuilder sb, List<String> methods) {
        List<AstNode> fields = getEnumBody(sb).findChildren(AstTokenType.ofType(10));
        if (fields.isEmpty()){
            return;
        }
        AstNode lastField = fields.get(fields.size() - 1);
        int position = findNodeEnd(sb, lastField);
        if (!methods.isEmpty()) {
            // add extra empty line
            sb.insert(position, '\n');
            position += 1;
        }
        Collections.reverse(methods);
        for (String method : methods) {
            sb.insert(position, method + "\n\n");
        }
    }

    /**
     * Returns the text of the first descendant of type 58, used as the name of constants, fields
     * and methods alike.
     */
    private static String getNodeName(AstNode node) {
        final AstNode name = node.findDescendant(AstTokenType.ofType(58));
        return name.getText();
    }

    /**
     * Ensures the enum implements EnumClass with the model type as argument. An existing
     * type-argument node of type 163 has its argument replaced when the trimmed text differs, and
     * a bare EnumClass gets the argument appended. Without EnumClass, the interface is added along
     * with its import.
     */
    private void updateEnumInterface(StringBuilder sb, Enum enumeration) {
        AstNode clazz = parseSource(sb).findChild(AstTokenType.ofType(154)).findChild(AstTokenType.ofType(19));
        AstNode implements_ = clazz.findChild(AstTokenType.ofText(ENUM_CLASS));
        if (implements_ != AstNode.EMPTY){
            // The type arguments of this interface are the node that follows its name directly.
            AstNode typeArgs = implements_.getNextSibling();
            if (typeArgs.getType() == 163) {
                AstNode typeArg = typeArgs.findDescendant(AstTokenType.ofType(164)).getFirstChild();
                if (!enumeration.getType().getId().equals(typeArg.getText().trim())) {
                    TextRange textRange = typeArg.getRange(sb);
                    sb.replace(textRange.getStart(), textRange.getEnd(), enumeration.getType().getId());
                }
            } else {
                TextRange enumClassType = implements_.getRange(sb);
                sb.insert(enumClassType.getEnd(),'<' + enumeration.getType().getId() + '>');
            }
        } else {
            addInterface(sb, "com.telsaria.chile.core.datatypes.impl.EnumClass",
                    ENUM_CLASS + '<'+ enumeration.getType().getId() + '>', clazz);
        }
    }

    /**
     * A node of type 19 with no children has its range replaced with a full implements clause;
     * otherwise ", name" is appended after its last child. The import is added after the text
     * edit.
     */
    private void addInterface(StringBuilder sb, String interfaceFqn, String interfaceName, AstNode clazz) {
        TextRange clazzDeclaration = clazz.getRange(sb);
        if (clazz.getChildren().size() == 0) {
            sb.replace(clazzDeclaration.getStart(), clazzDeclaration.getEnd(), "implements " + interfaceName + " ");
        } else {
            TextRange declaration = clazz.getLastChild().getRange(sb);
            int insert = declaration.getEnd();
            sb.insert(insert, ", " + interfaceName);
        }
        sourceParser.addImport(sb, "", interfaceFqn);
    }

    /**
     * Always replaces the enum's name token with the model class name, even when equal. An enum
     * without a parsable name throws IllegalStateException, which aborts updateSource.
     */
    private void updateEnumClassName(StringBuilder sb, Enum enumeration) {
        AstNode enumNode = parseSource(sb).findChild(AstTokenType.ofType(154));
        if (enumNode != AstNode.EMPTY) {
            AstNode enumName = enumNode.findChild(AstTokenType.ofType(58));
            if (enumName != AstNode.EMPTY) {
                TextRange textRange = enumName.getRange(sb);
                sb.replace(textRange.getStart(), textRange.getEnd(), enumeration.getClassName());
                return;
            }
        }
        throw new IllegalStateException("Unable to parse enum class name from source");
    }

    /**
     * Handles three cases: no declaration plus a model package inserts one with a blank line at
     * the top; an existing declaration plus an empty model package deletes it; otherwise the
     * declaration is replaced with the model package.
     */
    private void updatePackage(StringBuilder sb, Enum enumeration) {
        AstNode packageNode = parseSource(sb).findDescendant(AstTokenType.ofType(16));
        if (packageNode == AstNode.EMPTY) {
            if (!Strings.isNullOrEmpty(enumeration.getPackageName())){
                sb.insert(0, "package " + enumeration.getPackageName() + ";\n\n");
            }
        } else {
            TextRange textRange = packageNode.getRange(sb);
            if (Strings.isNullOrEmpty(enumeration.getPackageName())) {
                sb.delete(textRange.getStart(), textRange.getEnd());
            } else {
                sb.replace(textRange.getStart(), textRange.getEnd(), "package " + enumeration.getPackageName() + ";\n\n");
            }
        }
    }

    /**
     * Parses a snapshot of the current buffer, so every caller gets ranges that match the edits
     * already made.
     */
    private AstNode parseSource(StringBuilder sb) {
        return sourceParser.findNode(sb.toString(), "");
    }

    /**
     * Returns the node of type 6 under the node of type 154, which the constant, field,
     * constructor and method lookups all search.
     */
    private AstNode getEnumBody(StringBuilder builder) {
        AstNode enumDecl = parseSource(builder).findChild(AstTokenType.ofType(154));
        return enumDecl.findChild(AstTokenType.ofType(6));
    }

    /**
     * Returns the offset just past a node: the end of its deepest last descendant, then any
     * spaces, then at most one newline or comma. For A(1),\n this lands after the comma, so
     * removing the node also removes its trailing separator.
     */
    private int findNodeEnd(StringBuilder sb, AstNode node) {
        // the deepest last descendant ends where the node ends
        while (node.getLastChild() != AstNode.EMPTY) {
            node = node.getLastChild();
        }
        int i = node.getRange(sb).getEnd();
        while (sb.charAt(i) == ' ') {
            i++;
        }
        if (sb.charAt(i) == '\n' || sb.charAt(i) == ',') {
            i++;
        }
        return i;
    }

    /**
     * Returns where a node's line begins: from the node's start it steps back over at most
     * maxIndentSpaces spaces, then one newline and one carriage return, so a CRLF break is taken
     * whole. Nodes with children start from findNonEmptyNode.
     */
    private int findNodeStart(StringBuilder sb, AstNode node) {
        if (node.getFirstChild() != AstNode.EMPTY) {
            node = findNonEmptyNode(sb, node);
        }
        int i = node.getRange(sb).getStart();
        for (int j = 1; j <= maxIndentSpaces; j ++) {
            if (i - 1 >= 0 && sb.charAt(i - 1) == ' ') {
                i--;
            } else {
                break;
            }
        }
        if (sb.charAt(i - 1) == '\n') {
            i--;
        }
        if (sb.charAt(i - 1) == '\r') {
            i--;
        }
        return i;
    }

    /**
     * Starting from a node whose range begins at offset 0, tries its first child and then its next
     * sibling, and returns the first node starting elsewhere, or the empty node.
     */
    private AstNode findNonEmptyNode(StringBuilder sb, AstNode node) {
        if (node == AstNode.EMPTY){
            return node;
        }
        if (node.getRange(sb).getStart() == 0) {
            AstNode result = findNonEmptyNode(sb, node.getFirstChild());
            if (result == AstNode.EMPTY){
                result = findNonEmptyNode(sb, node.getNextSibling());
            }
            return result;
        }
        return node;
    }

    /**
     * Wraps the text in double quotes without escaping its contents.
     */
    private String quote(String text) {
        return '"' + text + '"';
    }
}
