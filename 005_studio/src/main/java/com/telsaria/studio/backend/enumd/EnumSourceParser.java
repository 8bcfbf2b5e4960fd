/*
 * Keeps an enum's Java source and its Enum model in step in both directions. sourceToModel parses
 * the source into an AST and lets EnumLoadVisitor fill the model's values, attributes, methods and
 * implemented interfaces; loadType then walks the interface hierarchy to decide the id type.
 * modelToSource runs a fixed sequence of check steps over a StringBuilder. Each step reparses the
 * current text and edits it in place by character offsets taken from that fresh AST. Several steps
 * handle nodes from last to first so that an edit never shifts the offsets of nodes still waiting
 * to be handled.
 */
package com.telsaria.studio.backend.enumd;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.MethodImpl;
import com.telsaria.studio.backend.ed.TypeHandler;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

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

public class EnumSourceParser {

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Simple name of the interface whose type argument fixes the id type; both the hierarchy walk
     * in loadType and checkEnumType look for it.
     */
    public static final String ENUM_CLASS = "EnumClass";
    /**
     * Mutable static limit on how many leading spaces getDeepBeginIndex strips in front of a node,
     * so changing it changes how much indentation value deletions and moves take with them.
     */
    public static int INDENT = 4;
    /**
     * One positional argument, the id type id; the generated method returns the id field
     * unchanged.
     */
    public static final String GET_ID_TEMPLATE = "" +
            "    public %s getId() {\n" +
            "        return id;\n" +
            "    }";
    /**
     * Argument 1 is the id type and argument 2 the enum class name, so argument 2 is reused for
     * the return type, the loop variable and the values() call.
     */
    public static final String FROM_ID_TEMPLATE = "" +
            "    public static %2$s fromId(%1$s id) {\n" +
            "        for (%2$s at : %2$s.values()) {\n" +
            "            if (at.getId().equals(id)) {\n" +
            "                return at;\n" +
            "            }\n" +
            "        }\n" +
            "        return null;\n" +
            "    }";

    private AstGenerator astGenerator;
    private JavaParser javaParser;
    private TypeHandler typeHandler;
    private Project project;

    public EnumSourceParser(AstGenerator astGenerator, JavaParser javaParser, TypeHandler typeHandler, Project project) {
        this.astGenerator = astGenerator;
        this.javaParser = javaParser;
        this.typeHandler = typeHandler;
        this.project = project;
    }

    /**
     * The four lists are replaced before parsing so the visitor appends into empty lists and
     * nothing from an earlier load survives. Type detection runs last because loadType reads the
     * implemented interfaces and methods the traversal has just filled.
     */
    public void sourceToModel(Enum anEnum) {
        anEnum.setValues(new ArrayList<>());
        anEnum.setAttributes(new ArrayList<>());
        anEnum.setMethods(new ArrayList<>());
        anEnum.setImplementz(new ArrayList<>());

        AST ast = astGenerator.generate(new StringReader(anEnum.getSource()), "", SourceType.JAVA);
        AstNode root = astGenerator.wrap(ast, null);

        EnumLoadVisitor visitor = new EnumLoadVisitor(anEnum, false, null);
        PreOrderTraversal traversal = new PreOrderTraversal(visitor);

        traversal.process(root);

        if (anEnum.getType() == null)
            loadType(anEnum);
    }

    /**
     * For each implemented name, resolves it to a fully qualified name and follows the extends
     * chain through sources found in the global module. If a parent is named EnumClass, the type
     * comes from the getId method. The inner walk stops when no source file exists, the extends
     * pattern does not match with exactly four groups, group 3 is null, or the parent name
     * resolves to a blank name. Each step resolves the parent against the source it was found in,
     * not the enum's own source.
     */
    public void loadType(Enum anEnum) {
        if (anEnum.getType() == null && !anEnum.getImplementz().isEmpty()) {
            for (String parentClassName: anEnum.getImplementz()) {
                String source = anEnum.getSource();
                String fqnParent = javaParser.getFQNType(parentClassName, source, "");
                while (StringUtils.isNotBlank(fqnParent)) {
                    String sourceParent = findSourceByFqn(project.getModule(Module.Global.class), fqnParent);
                    if (sourceParent == null) {
                        break;
                    }
                    Matcher matcher = StudioRegex.INTERFACE_EXTENDS.matcher(sourceParent);
                    if (!matcher.find() || matcher.groupCount() != 4) {
                        fqnParent = null;
                    } else {
                        parentClassName = matcher.group(3);
                        if (parentClassName != null) {
                            if (ENUM_CLASS.equals(parentClassName)) {
                                setEnumType(anEnum);
                                break;
                            } else {
                                // check parent class on next iteration
                                fqnParent = javaParser.getFQNType(parentClassName, sourceParent, "");
                            }
                        } else {
                            fqnParent = null;
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private String findSourceByFqn(Module module, String fqn) {
        ClassName className = ClassName.from(fqn);
        Path reference = module.getReferencePath(className.getReference(".java"));
        return Files.exists(reference) ? StudioFiles.readString(reference) : null;
    }

    /**
     * Takes the first method named getId with an empty signature whose return type equals the id
     * of Integer or String. The type is picked with Enum.Type.valueOf on that return text, so a
     * match also needs a constant whose name equals that text. If no method matches, the type
     * stays unset.
     */
    private void setEnumType(Enum anEnum) {
        for (Method method : anEnum.getMethods()) {
            String type = method.getType();
            if ((Enum.Type.Integer.getId().equals(type) || Enum.Type.String.getId().equals(type)) &&
                    method.getName().equals("getId") && method.getSignature().length == 0) {
                anEnum.setType(Enum.Type.valueOf(method.getType()));
                break;
            }
        }
    }

    /**
     * Only enums with exactly one attribute are rewritten; any other count leaves the source
     * untouched. The steps run in this order and each reparses the builder, so offsets from one
     * step's AST are never reused after another step has edited the text. Values come last, after
     * the enum type is set, because their literal form depends on it.
     */
    public void modelToSource(Enum anEnum) {
        if (anEnum.getAttributes().size() != 1)
            return;

        StringBuilder sb = new StringBuilder(anEnum.getSource());
        checkPackage(sb, anEnum);
        checkEnumName(sb, anEnum);
        checkEnumType(sb, anEnum);
        checkMethods(sb, anEnum);
        checkConstructors(sb, anEnum);
        checkId(sb, anEnum);
        checkValues(sb, anEnum);


        anEnum.setSource(sb.toString());
    }

    /**
     * Works in three passes: remove constants missing from the model, rewrite arguments of those
     * still present, then append new ones. Finally it reorders everything to match the model list.
     * Offsets for the rewrite pass come from the map built before any of those rewrites.
     */
    private void checkValues(StringBuilder sb, Enum anEnum) {
        deleteUnusedValues(sb, anEnum);
        LinkedHashMap<Enum.Value, AstNode> existingValues = getExistingValues(sb, anEnum);
        for (Map.Entry<Enum.Value, AstNode> entry : existingValues.entrySet()) {
            modifyValue(sb, anEnum, entry.getKey(), entry.getValue());
        }

        List<Enum.Value> valuesToInsert = getValuesToInsert(anEnum, existingValues);
        List<String> generatedValues = new ArrayList<>();
        for(Enum.Value valueToInsert : valuesToInsert) {
            generatedValues.add(generateNewValue(valueToInsert, anEnum));
        }

        insertValues(sb, existingValues, generatedValues);
        sortValues(sb, anEnum);
    }

    /**
     * For each model position i, finds the constant with that name among the source constants. If
     * it sits elsewhere, moves it in front of the one now at i and reparses. Example: model [A,B]
     * with source [B,A] gives i=0 a source index of 1, so A is moved before B. Every model value
     * must exist in the source by now, or valueNodeIndex throws.
     */
    private void sortValues(StringBuilder source, Enum anEnum) {
        List<Enum.Value> values = anEnum.getValues();
        List<AstNode> sourceValues = getValueNodes(source);

        for (int i = 0; i < values.size(); i++) {
            Enum.Value value = values.get(i);
            int sourceValueIndex = valueNodeIndex(sourceValues, value.getName());
            if (sourceValueIndex != i) {
                AstNode sourceValueNode = sourceValues.get(sourceValueIndex);
                AstNode nodeToInsertBefore = sourceValues.get(i);
                moveNodeSource(source, sourceValueNode, nodeToInsertBefore);
                sourceValues = getValueNodes(source);
            }
        }
    }

    /**
     * Cuts the node's full text and strips the newlines and commas from it. The delete range is
     * widened back over spaces, newlines and commas to one past the previous non-separator
     * character, which takes the preceding separator with it. A trailing comma is left in place.
     * The cleaned text plus ",\n" is inserted before the indentation of the target. Example:
     * moving C from "A(1),\n    C(3)" to the front leaves "A(1)" and inserts "    C(3),\n" before
     * A's indentation.
     */
    private void moveNodeSource(StringBuilder source, AstNode movingNode, AstNode nodeToInsertBefore) {
        int beginIdx = getDeepBeginIndex(source, movingNode);
        int endIdx = getDeepEndIndex(source, movingNode);
        String fieldDefinition = source.substring(beginIdx, endIdx);

        while (source.charAt(beginIdx) == ' ' || source.charAt(beginIdx) == '\n' || source.charAt(beginIdx) == '\r'
                || source.charAt(beginIdx) == ',') {
            beginIdx--;
        }
        beginIdx++;
        if (source.charAt(endIdx - 1) == ',') {
            endIdx--;
        }

        source.delete(beginIdx, endIdx);

        StringBuilder toInsertValue = new StringBuilder();
        for (char currChar: fieldDefinition.toCharArray()) {
            if (currChar != '\n' && currChar != '\r' && currChar != ',') {
                toInsertValue.append(currChar);
            }
        }
        toInsertValue.append(",\n");

        // Backing up over spaces puts the insertion before the target's indentation. The moved
        // text keeps its own leading spaces, so both lines stay indented.
        int insertPos = SourceParser.getLocationEx(nodeToInsertBefore, source).getStart();
        while (insertPos > 0 && source.charAt(insertPos - 1) == ' ') {
            insertPos--;
        }
        source.insert(insertPos, toInsertValue);
    }

    /**
     * Returns the position in the list of the first node whose identifier equals the name. An
     * absent name raises IllegalArgumentException instead of returning a sentinel.
     */
    private int valueNodeIndex(List<AstNode> values, String valueName) {
        int i = 0;
        for (AstNode valueNode : values) {
            if (valueName.equals(JavaParserHelper.getIdentifier(valueNode))) {
                return i;
            }
            i++;
        }
        throw new IllegalArgumentException("Cannot find specified value node: " + valueName);
    }

    /**
     * With existing constants, each new one goes after the last constant's end with a ",\n    "
     * prefix. That prefix is 6 characters, so the cursor advances by 6 plus the value length and
     * the next value lands after it. With no constants, values go before the type-45 child of the
     * class body, each followed by the separator except the last, which is matched by reference.
     */
    private void insertValues(StringBuilder sb, LinkedHashMap<Enum.Value, AstNode> existingValues, List<String> generatedValues) {
        if (generatedValues.isEmpty())
            return;

        AstNode objDef = getMainObjectDefNode(sb);
        List<AstNode> values = objDef.findChildren(AstNodePredicates.type(155));

        if (values.size() != 0) {
            AstNode lastValueNode = values.get(values.size() - 1);
            int insertFrom = getDeepEndIndex(sb, lastValueNode);

            for(String generatedValue : generatedValues) {
                sb.insert(insertFrom, ",\n    " + generatedValue);
                insertFrom += 6 + generatedValue.length();
            }

        } else {
            AstNode semicolonNode = objDef.findChild(AstNodePredicates.type(45));
            Location loc = semicolonNode.getLocationIn(sb);
            int insertFrom = loc.getStart();
            String last = generatedValues.get(generatedValues.size() - 1);
            for(String generatedValue : generatedValues) {
                if (generatedValue != last) {
                    sb.insert(insertFrom, generatedValue + ",\n    ");
                    insertFrom += 6 + generatedValue.length();
                } else {
                    sb.insert(insertFrom, generatedValue);
                }
            }
        }
    }

    /**
     * Builds "NAME(arg)". For a String-typed enum the argument is quoted, so name RED with value r
     * gives RED("r"); for other types it gives RED(r).
     */
    private String generateNewValue(Enum.Value valueToInsert, Enum anEnum) {
        String value = anEnum.getType() == Enum.Type.String ? wrapByQuotes(valueToInsert.getValue())
                : valueToInsert.getValue();
        return String.format("%1$s(%2$s)", valueToInsert.getName(), value);
    }

    /**
     * Model values with no entry in the map, in model order. The map keys are the same objects as
     * in getValues, because getValue returns them, so the lookup finds them.
     */
    private List<Enum.Value> getValuesToInsert(Enum anEnum, LinkedHashMap<Enum.Value, AstNode> fieldsToModify) {
        List<Enum.Value> values = new ArrayList<>();
        for(Enum.Value value : anEnum.getValues()) {
            if (!fieldsToModify.containsKey(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The current argument text is what lies between the end of the first type-76 node and the
     * start of the first type-77 node inside the constant. It is replaced only when it differs
     * from the expected literal, quoted for String-typed enums.
     */
    private void modifyValue(StringBuilder sb, Enum anEnum, Enum.Value value, AstNode valueNode) {
        valueNode.find(AstNodePredicates.type(43));
        int beginIdx = valueNode.find(AstNodePredicates.type(76)).getLocationIn(sb).getEnd();
        int endIdx = valueNode.find(AstNodePredicates.type(77)).getLocationIn(sb).getStart();
        String sourceValue = sb.substring(beginIdx, endIdx);

        String currentValue = anEnum.getType() == Enum.Type.String ? wrapByQuotes(value.getValue())
                        : value.getValue();
        if (!currentValue.equals(sourceValue)) {
            sb.replace(beginIdx, endIdx, currentValue);
        }
    }

    /**
     * Source constants whose names are not in the model get no entry. By this point
     * deleteUnusedValues has already removed them.
     */
    private LinkedHashMap<Enum.Value, AstNode> getExistingValues(StringBuilder sb, Enum anEnum) {
        List<AstNode> values = getValueNodes(sb);

        // collected from the last value to the first, so that edits keep earlier offsets valid
        LinkedHashMap<Enum.Value, AstNode> valueMap = new LinkedHashMap<>(values.size());
        for (int i = values.size() - 1; i >= 0; i--) {
            AstNode value = values.get(i);
            String valueIndentifier = EnumSourceParser.getIdentifier(value);

            Enum.Value enumValue = getValue(anEnum, valueIndentifier);
            if (enumValue != null) {
                valueMap.put(enumValue, value);
            }

        }

        return valueMap;
    }

    /**
     * Reparses the current builder text on each call, so the nodes it returns always carry offsets
     * that are valid for the text as it stands.
     */
    private List<AstNode> getValueNodes(StringBuilder sb) {
        AstNode objDef = getMainObjectDefNode(sb);
        return objDef.findChildren(AstNodePredicates.type(155));
    }

    /**
     * Linear lookup by name that returns the model's own Value object, or null when the name is
     * unknown.
     */
    private Enum.Value getValue(Enum anEnum, String name) {
        for(Enum.Value value : anEnum.getValues()) {
            if (name.equals(value.getName()))
                return value;
        }
        return null;
    }

    /**
     * Walks the source constants from last to first so each deletion leaves the offsets of those
     * still to check intact. lastValueIdx tracks whether the current node is the last constant
     * still left in the source. Only then is the range widened back over the previous comma and
     * whitespace, so no dangling comma remains. Example: deleting B from "A(1),\n    B(2),\n
     * C(3)" removes "\n    B(2)," and leaves "A(1),\n    C(3)". When every constant is deleted,
     * "\n    " is put back so the body keeps an indented line.
     */
    private void deleteUnusedValues(StringBuilder sb, Enum anEnum) {
        List<AstNode> enumValues = getValueNodes(sb);
        if (enumValues.isEmpty())
            return;

        Collections.reverse(enumValues);

        int lastValueIdx = 0;
        int deletedCount = 0;
        for (int i = 0; i < enumValues.size(); i++) {
            AstNode value = enumValues.get(i);
            String name = getIdentifier(value);
            if (!hasValue(anEnum, name)) {
                deletedCount++;
                int beginIdx = getDeepBeginIndex(sb, value);
                int endIdx = getDeepEndIndex(sb, value);

                if (i == lastValueIdx) {
                    while (sb.charAt(beginIdx) == ' ' || sb.charAt(beginIdx) == '\n' || sb.charAt(beginIdx) == '\r'
                            || sb.charAt(beginIdx) == ',') {
                        beginIdx--;
                    }
                    beginIdx ++;
                    lastValueIdx ++;
                }
                sb.delete(beginIdx, endIdx);

                if (enumValues.size() == deletedCount) {
                    sb.insert(beginIdx, "\n    ");
                }
            }
        }

    }

    private boolean hasValue(Enum anEnum, String name) {
        return getValue(anEnum, name) != null;
    }

    /**
     * Looks at the type-10 children of the class body and takes the first whose identifier is id.
     * If that field's type text differs from the enum's type id, the type text is replaced. The
     * enum type must be set here, since its id is read unconditionally once such a field exists.
     */
    private void checkId(StringBuilder sb, Enum anEnum) {
        AstNode objDef = getMainObjectDefNode(sb);
        List<AstNode> attrs = objDef.findChildren(AstNodePredicates.type(10));
        AstNode idNode = AstNode.NOT_FOUND;
        for (AstNode attr : attrs) {
            if ("id".equals(EnumSourceParser.getIdentifier(attr))) {
                idNode = attr;
                break;
            }
        }
        if (idNode != AstNode.NOT_FOUND) {
            AstNode typeIdentNode = idNode.find(AstNodePredicates.type(13)).getFirstChild();
            if (typeIdentNode != AstNode.NOT_FOUND) {
                if (!typeIdentNode.getText().equals(anEnum.getType().getId())) {
                    Location loc = typeIdentNode.getLocationIn(sb);
                    sb.replace(loc.getStart(), loc.getEnd(), anEnum.getType().getId());
                }
            }
        }
    }

    /**
     * Constructors are handled last to first so the rename of a later one cannot move an earlier
     * one's offsets. Each gets its single parameter typed as the id type, then its name set to the
     * model's class name.
     */
    private void checkConstructors(StringBuilder sb, Enum anEnum) {
        AstNode objBlock = getMainObjectDefNode(sb);
        List<AstNode> constructors = objBlock.findChildren(AstNodePredicates.type(8));
        Collections.reverse(constructors);
        for (AstNode ctorNode : constructors) {
            checkSingleArgumentType(sb, anEnum, ctorNode);

            AstNode ident = ctorNode.findChild(AstNodePredicates.type(58));
            if (!ident.getText().equals(anEnum.getClassName())) {
                Location loc = ident.getLocationIn(sb);
                sb.replace(loc.getStart(), loc.getEnd(), anEnum.getClassName());
            }
        }
    }

    /**
     * Scans the methods last to first for the same offset reason. An existing getId gets its
     * return type corrected, and an existing fromId gets its parameter type and return type
     * corrected, but only when the model also has that method. Whichever of the two is absent from
     * the source is generated, added to the model and inserted after the fields.
     */
    private void checkMethods(StringBuilder sb, Enum anEnum) {
        AstNode rootNode = getRootNode(sb);

        AstNode enumDef = rootNode.findChild(AstNodePredicates.type(154));
        AstNode objBlock = enumDef.findChild(AstNodePredicates.type(6));
        List<AstNode> methods = objBlock.findChildren(AstNodePredicates.type(9));

        List<String> newMethods = new ArrayList<>();
        List<String> unusedMethods = new ArrayList<>();

        boolean fromIdFound = false;
        boolean getIdFound = false;

        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            String ident = EnumSourceParser.getIdentifier(method);
            AstNode typeId = method.findChild(AstNodePredicates.type(13)).getFirstChild();

            // check if method is getId
            if ("getId".equals(ident)) {
                getIdFound = true;
                Method getId = anEnum.getMethod("getId");
                if (getId != null) {
                    if (!typeId.getText().equals(anEnum.getType().getId())) {
                        Location loc = typeId.getLocationIn(sb);
                        sb.replace(loc.getStart(), loc.getEnd(), anEnum.getType().getId());
                    }
                } else {
                    unusedMethods.add("getId");
                }
            } else

            // check if method is fromId
            if ("fromId".equals(ident)) {
                fromIdFound = true;
                Method fromId = anEnum.getMethod("fromId");
                if (fromId != null) {
                    checkSingleArgumentType(sb, anEnum, method);

                    if (!typeId.getText().equals(anEnum.getClassName())) {
                        Location loc = method.getLocationIn(sb);
                        String methodSource = sb.substring(loc.getStart(), loc.getEnd());
                        // The return type is rewritten by replacing every occurrence of the old
                        // type text inside the whole method text, including the loop and values()
                        // uses the template produces.
                        String sourceNewType = methodSource.replaceAll(typeId.getText(), anEnum.getClassName());
                        sb.replace(loc.getStart(), loc.getEnd(), sourceNewType);
                    }
                } else {
                    unusedMethods.add("fromId");
                }
            }
        }

        if (!getIdFound) {
            MethodImpl impl = generateGetIdMethod(anEnum);
            newMethods.add(impl.getImplementation());
            anEnum.getMethods().add(impl.getMethod());
        }
        if (!fromIdFound) {
            MethodImpl impl = generateFromIdMethod(anEnum);
            newMethods.add(impl.getImplementation());
            anEnum.getMethods().add(impl.getMethod());
        }
        insertMethods(sb, newMethods);
    }

    /**
     * Acts only when the node has exactly one type-21 parameter. It then replaces that parameter's
     * type text with the enum type id when the two differ. Example: a constructor taking (int id)
     * in an enum typed String is rewritten to take the String type's id.
     */
    private void checkSingleArgumentType(StringBuilder sb, Enum anEnum, AstNode method) {
        AstNode params = method.find(AstNodePredicates.type(20));
        List<AstNode> paramsDef = params.findChildren(AstNodePredicates.type(21));
        if (paramsDef.size() != 1)
            return;
        AstNode type = paramsDef.get(0).find(AstNodePredicates.type(13)).getFirstChild();
        if (type != AstNode.NOT_FOUND && !anEnum.getType().getId().equals(type.getText())) {
            Location loc = type.getLocationIn(sb);
            sb.replace(loc.getStart(), loc.getEnd(), anEnum.getType().getId());
        }
    }

    /**
     * Builds both the source text and the matching model method. With class name Color and type id
     * T the text starts "public static Color fromId(T id)", and the model records return type
     * Color and signature [T].
     */
    public MethodImpl generateFromIdMethod(Enum anEnum) {
        String type = anEnum.getType().getId();
        String name = anEnum.getClassName();
        String implementation = String.format(FROM_ID_TEMPLATE, type, name);
        Method method = new Method();
        method.setName("fromId");
        method.setType(name);
        method.setModifiers("public static");
        method.setParamNames(new String[]{"id"});
        method.setSignature(new String[]{type});
        return new MethodImpl(method, implementation);
    }

    /**
     * The model method has an empty signature and returns the type id, so it matches what
     * setEnumType looks for on a later load.
     */
    public MethodImpl generateGetIdMethod(Enum anEnum) {
        String type = anEnum.getType().getId();
        String implementation = String.format(GET_ID_TEMPLATE, type);
        Method method = new Method();
        method.setName("getId");
        method.setType(type);
        method.setModifiers("public");
        method.setParamNames(new String[]{});
        method.setSignature(new String[]{});
        return new MethodImpl(method, implementation);
    }

    /**
     * Inserts after the last type-10 child of the class body; with no such child nothing is
     * inserted. Every method goes in at the same index, so the list is reversed first and ends up
     * in its original order. The reverse happens in the caller's list. A leading "\n" separates
     * the new block from the last field only when there is something to insert.
     */
    private void insertMethods(StringBuilder source, List<String> methodsToInsert) {
        AstNode objDef = getMainObjectDefNode(source);
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));

        if (fields.isEmpty()) {
            return;
        }

        AstNode lastField = fields.get(fields.size() - 1);
        int indexToInsertFrom = getDeepEndIndex(source, lastField);

        if (!methodsToInsert.isEmpty()) {
            source.insert(indexToInsertFrom, "\n");
            indexToInsertFrom++;
        }

        Collections.reverse(methodsToInsert);
        for (String method : methodsToInsert) {
            source.insert(indexToInsertFrom, method + "\n\n");
        }
    }

    /**
     * Returns the text of the first type-58 node that find locates under the given node, which the
     * rest of this class uses as the node's name.
     */
    private static String getIdentifier(AstNode field) {
        return field.find(AstNodePredicates.type(58)).getText();
    }


    /**
     * Three cases: EnumClass is implemented with a type argument, which is corrected if it differs
     * from the enum type id; it is implemented without one, so "<type>" is appended to its name;
     * or it is absent, so it is added to the implements clause together with its import.
     */
    private void checkEnumType(StringBuilder sb, Enum anEnum) {
        AstNode rootNode = getRootNode(sb);

        AstNode enumDef = rootNode.findChild(AstNodePredicates.type(154));
        AstNode implementsNode = enumDef.findChild(AstNodePredicates.type(19));

        AstNode interfaceNode = implementsNode.findChild(AstNodePredicates.javaIdentifierName(ENUM_CLASS));
        if (interfaceNode != AstNode.NOT_FOUND) {
            // The type arguments of this interface are the node that follows its name directly.
            AstNode typeArgs = interfaceNode.getNextSibling();
            // Only a type-163 sibling is treated as the argument list; the text of the first child
            // of its type-164 node is compared after trimming.
            if (typeArgs.getType() == 163) {
                AstNode typeArgValue = typeArgs.find(AstNodePredicates.type(164)).getFirstChild();
                if (!anEnum.getType().getId().equals(typeArgValue.getText().trim())) {
                    Location loc = typeArgValue.getLocationIn(sb);
                    sb.replace(loc.getStart(), loc.getEnd(), anEnum.getType().getId());
                }
            } else {
                Location loc = interfaceNode.getLocationIn(sb);
                sb.insert(loc.getEnd(), '<' + anEnum.getType().getId() + '>');
            }
        } else {
            insertImplemented(sb, "com.telsaria.chile.core.datatypes.impl.EnumClass",
                    ENUM_CLASS + "<" + anEnum.getType().getId() + '>', implementsNode);
        }
    }

    /**
     * An empty implements node is replaced by the whole clause, with a trailing space so the text
     * that follows stays separated. Otherwise ", Name" is appended after the last listed
     * interface. Either way the fully qualified name is then passed to addImport.
     */
    private void insertImplemented(StringBuilder source, String FQN, String interfaceName, AstNode implementsNode) {
        Location loc = implementsNode.getLocationIn(source);
        if (implementsNode.getChildren().size() == 0) {
            source.replace(loc.getStart(), loc.getEnd(), "implements " + interfaceName + " ");
        } else {
            AstNode lastChild = implementsNode.getLastChild();
            int beginIndex = lastChild.getLocationIn(source).getEnd();
            source.insert(beginIndex, ", " + interfaceName);
        }

        javaParser.addImport(source, "", FQN);
    }

    /**
     * Always overwrites the declared enum name with the model's class name. A source with no enum
     * declaration or no name node fails with IllegalStateException rather than being left as is.
     */
    private void checkEnumName(StringBuilder sb, Enum anEnum) {
        AstNode rootNode = getRootNode(sb);

        AstNode enumNode = rootNode.findChild(AstNodePredicates.type(154));
        if (enumNode != AstNode.NOT_FOUND) {
            AstNode enumNameNode = enumNode.findChild(AstNodePredicates.type(58));
            if (enumNameNode != AstNode.NOT_FOUND) {
                Location loc = enumNameNode.getLocationIn(sb);
                sb.replace(loc.getStart(), loc.getEnd(), anEnum.getClassName());
                return;
            }
        }
        throw new IllegalStateException("Unable to parse enum class name from source");
    }

    /**
     * Covers three cases. With no package statement, one is prepended followed by a blank line,
     * but only if the model names a package. An empty or null model package deletes the existing
     * statement. Otherwise the statement is rewritten in full.
     */
    private void checkPackage(StringBuilder sb, Enum anEnum) {
        AstNode root = getRootNode(sb);
        AstNode packageNode = root.find(AstNodePredicates.type(16));
        if (packageNode == AstNode.NOT_FOUND) {
            if (!Strings.isNullOrEmpty(anEnum.getPackageName())) {
                sb.insert(0, "package " + anEnum.getPackageName() + ";\n\n");
            }
        } else {
            Location loc = packageNode.getLocationIn(sb);
            if (Strings.isNullOrEmpty(anEnum.getPackageName())) {
                sb.delete(loc.getStart(), loc.getEnd());
            } else {
                sb.replace(loc.getStart(), loc.getEnd(), "package " + anEnum.getPackageName() + ";");
            }
        }
    }

    private AstNode getRootNode(StringBuilder source) {
        return javaParser.getRootNode(source.toString(), "");
    }

    /**
     * Returns the type-6 child of the type-154 child of a freshly parsed root; getValueNodes,
     * checkId, checkConstructors, insertValues and insertMethods all search inside this node.
     */
    private AstNode getMainObjectDefNode(StringBuilder source) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(154));
        return classNode.findChild(AstNodePredicates.type(6));
    }

    /**
     * Descends to the deepest last child to get the true end of the node's text. It then skips
     * spaces and takes at most one following '\n' or ','. Example: in "B(2),\n" the result points
     * just after the comma, so the newline is not included.
     */
    private int getDeepEndIndex(StringBuilder source, AstNode node) {
        while (node.getLastChild() != AstNode.NOT_FOUND) {
            node = node.getLastChild();
        }
        int endIdx = node.getLocationIn(source).getEnd();
        while (source.charAt(endIdx) == ' ') {
            endIdx++;
        }

        if (source.charAt(endIdx) == '\n' || source.charAt(endIdx) == ',') {
            endIdx += 1;
        }

        return endIdx;
    }

    /**
     * Starts from the first descendant that has a usable position. It backs up over at most INDENT
     * spaces, then one '\n', then one '\r', so a CRLF line break before the node is taken as a
     * whole.
     */
    private int getDeepBeginIndex(StringBuilder source, AstNode node) {
        if (node.getFirstChild() != AstNode.NOT_FOUND) {
            node = getFirstLocatableNode(source, node);
        }

        int beginIndex = node.getLocationIn(source).getStart();
        int i = 1;
        while (i <= INDENT && beginIndex - 1 >= 0 && source.charAt(beginIndex - 1) == ' ') {
            beginIndex--;
            i++;
        }
        if (source.charAt(beginIndex - 1) == '\n') {
            beginIndex -= 1;
        }
        if (source.charAt(beginIndex - 1) == '\r') {
            beginIndex -= 1;
        }
        return beginIndex;
    }

    /**
     * A node whose start offset is 0 is treated as having no position. The search moves to its
     * first child, then to its next sibling, and returns NOT_FOUND when both branches run out.
     */
    private AstNode getFirstLocatableNode(StringBuilder source, AstNode startFrom) {
        if (startFrom == AstNode.NOT_FOUND)
            return startFrom;

        Location loc = startFrom.getLocationIn(source);
        if (loc.getStart() == 0) {
            AstNode node = getFirstLocatableNode(source, startFrom.getFirstChild());
            if (node == AstNode.NOT_FOUND)
                node = getFirstLocatableNode(source, startFrom.getNextSibling());
            return node;
        } else {
            return startFrom;
        }
    }

    /**
     * Surrounds the text with double quotes, so red becomes "red".
     */
    private String wrapByQuotes(String text) {
        return "\"" + text + "\"";
    }
}
