/*
 * Keeps an enum's Java source and its ClassDescriptor model in step, in both directions.
 * populateFromSource parses the source, fills the model's values, attributes, methods and
 * implemented interfaces through a node walker, and then infers the id type when none was found.
 * updateSource writes the model back into a StringBuilder copy of the source: package, class name,
 * EnumClass type argument, getId/fromId, type-8 members, the member named id, and finally the
 * value constants. Almost every step re-parses the current buffer before it edits, so node spans
 * always match the text left by the step before. The rewritten text replaces the model's source
 * only after every step has run.
 */
package com.telsaria.studio.backend.enumeration;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NodeSetWalker;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.AttributeTypeResolver;
import com.telsaria.studio.backend.entity.GeneratedMethod;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.StudioPatterns;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.NameValuePair;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ValueType;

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

/**
 * Instances hold only the collaborators passed to the constructor; all per-call state lives in the
 * ClassDescriptor and the local StringBuilder, while maxIndent is static and shared by every
 * instance.
 */
public class EnumSourceUpdater {

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Simple name that is compared with the parsed super-interface and with node text, and is used
     * to build the added implements clause together with the id type argument.
     */
    public static final String ENUM_CLASS_NAME = "EnumClass";

    /**
     * Public, mutable and static, so a change affects every instance: it caps how many leading
     * spaces findStartOffset takes in with a node.
     */
    public static int maxIndent = 4;

    /**
     * %s is the id type name, so "String" yields "public String getId()"; the four-space indent
     * matches a class-body member.
     */
    public static final String GET_ID_TEMPLATE = "    public %s getId() {\n" +
            "        return id;\n" +
            "    }";

    /**
     * %1$s is the id type and %2$s is the class name, used three times; with Integer and Color
     * this gives "public static Color fromId(Integer id)" looping over Color.values(), and it
     * returns null when no constant has an equal id.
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
     * Used only by populateFromSource; every later parse goes through treeUtils.
     */
    private AstParser parser;
    private ReservedWords treeUtils;
    private AttributeTypeResolver context;
    /**
     * Its GlobalModule is where detectEnumType looks for interface source files.
     */
    private Project enumType;

    public EnumSourceUpdater(AstParser parser, ReservedWords treeUtils, AttributeTypeResolver context, Project enumType) {
        this.parser = parser;
        this.treeUtils = treeUtils;
        this.context = context;
        this.enumType = enumType;
    }

    /**
     * The four lists are replaced with empty ones first, so repeated calls never pile up entries
     * from an earlier scan.
     */
    public void populateFromSource(ClassDescriptor enumModel) {
        enumModel.setValues(new ArrayList<>());
        enumModel.setAttributes(new ArrayList<>());
        enumModel.setMethods(new ArrayList<>());
        enumModel.setImplementz(new ArrayList<>());

        AST enumRootNode = parser.parse(new StringReader(enumModel.getSource()), "", Language.JAVA);
        AstNode root = parser.buildTree(enumRootNode, null);

        EnumScannerV1 scannerV1 = new EnumScannerV1(enumModel, false, null);
        new NodeSetWalker(scannerV1).walk(root);

        // Type detection runs only when the scanner left the type unset, so a type the scanner
        // found is never overridden.
        if (enumModel.getType() == null)
            detectEnumType(enumModel);
    }


    /**
     * For each implemented interface, the name is resolved against the enum's own source, and then
     * each super-interface is resolved against the source of the interface that names it. The
     * inner walk stops at the first of these: no source file, no pattern match or a group count
     * other than 4, no super-interface in group 3, or a super-interface equal to EnumClass. Only
     * that last case sets the type. The isEmpty and null checks are made once, before the loop, so
     * later interfaces are still walked after a type has been set.
     */
    public void detectEnumType(ClassDescriptor enumModel) {
        if (enumModel.getType() == null && !enumModel.getImplementz().isEmpty()) {
            for (String eachInterface : enumModel.getImplementz()) {
                String source = enumModel.getSource();
                String interfaceFQN = treeUtils.resolveClassName(eachInterface, source, "");

                // follow the interface hierarchy until EnumClass is reached
                while(StringUtils.isNotBlank(interfaceFQN)) {
                    // Interface sources are always read from the GlobalModule; a null result ends
                    // the walk for this interface.
                    String interfaceSource = readSourceOf(enumType.getModule(GlobalModule.class), interfaceFQN);
                    if (interfaceSource == null)
                        break;

                    Matcher matcher = StudioPatterns.PUBLIC_INTERFACE_PATTERN.matcher(interfaceSource);
                    boolean match = matcher.find();
                    if (match && matcher.groupCount() == 4) {
                        String superInterface = matcher.group(3);
                        if (superInterface != null) {
                            if (EnumSourceUpdater.ENUM_CLASS_NAME.equals(superInterface)) {
                                inferTypeFromIdMethod(enumModel);
                                break;
                            } else {
                                // The super-interface is resolved in the context of the interface
                                // that declares it, because its imports decide the fully qualified
                                // name.
                                interfaceFQN = treeUtils.resolveClassName(superInterface, interfaceSource, "");
                            }
                        } else {
                            interfaceFQN = null;
                        }
                    } else {
                        interfaceFQN = null;
                    }
                }
            }
        }
    }

    @Nullable
    private String readSourceOf(Module module, String FQN) {
        // Returns null when the resolved .java path does not exist; otherwise the whole file is
        // returned as text.
        Path srcPath = module.resolveSrcPath(QualifiedName.ofQualified(FQN).toResourcePath(".java"));
        return Files.exists(srcPath) ? FileUtils2.readText(srcPath) : null;
    }

    /**
     * Takes the first method named getId that has an empty signature and whose return type text
     * equals the id of ValueType.Integer or ValueType.String. The type is set through
     * ValueType.valueOf on that same text. If no method matches, the type stays unset.
     */
    private void inferTypeFromIdMethod(ClassDescriptor enumModel) {
        for (MethodInfo eachMethod : enumModel.getMethods()) {
            String bareReturnType = eachMethod.getType();
            boolean isSuitableReturnType = ValueType.Integer.getId().equals(bareReturnType)
                    || ValueType.String.getId().equals(bareReturnType);
            if (isSuitableReturnType && eachMethod.getName().equals("getId")
                    && eachMethod.getSignature().length == 0) {
                enumModel.setType(ValueType.valueOf(eachMethod.getType()));

                break;
            }
        }
    }

    /**
     * Works only when the model has exactly one attribute; otherwise the source is left untouched.
     * Most steps call enumModel.getType().getId(), so the type must already be set. Because all
     * edits go to a local buffer, an exception in any step leaves the model's source as it was.
     */
    public void updateSource(ClassDescriptor enumModel) {
        if (enumModel.getAttributes().size() != 1)
            return;

        StringBuilder sb = new StringBuilder(enumModel.getSource());

        updatePackageDeclaration(sb, enumModel);
        updateEnumClassName(sb, enumModel);
        updateEnumSuperType(sb, enumModel);
        // This can also append generated getId/fromId MethodInfo entries to the model's method
        // list.
        updateIdAndFromIdMethods(sb, enumModel);

        updateMethodClassNames(sb, enumModel);
        updateIdType(sb, enumModel);

        // Value constants are handled last, after every other part of the text has been rewritten.
        rewriteMembers(sb, enumModel);


        enumModel.setSource(sb.toString());
    }

    /**
     * The order matters. Stale constants are deleted first, so the name-to-node map sees only
     * constants the model still has. The kept literals are then updated, and missing values are
     * appended. Reordering runs last, when every model value has a constant in the source.
     */
    private void rewriteMembers(StringBuilder sb, ClassDescriptor enumModel) {
        removeStaleValues(sb, enumModel);
        // The map's keys are the model's own NameValuePair instances, so findMissingValues can
        // look them up directly.
        LinkedHashMap<NameValuePair, AstNode> sourceValues = mapValueNodes(sb, enumModel);
        for(Map.Entry<NameValuePair, AstNode> eachEntry : sourceValues.entrySet())
            updateValueLiteral(sb, enumModel, eachEntry.getKey(), eachEntry.getValue() );

        List<NameValuePair> missingValues = findMissingValues(enumModel, sourceValues);
        List<String> missingValuesSources = new ArrayList<>();
        for (NameValuePair eachNew : missingValues)
            missingValuesSources.add(formatValue(eachNew, enumModel));

        insertNewValues(sb, sourceValues, missingValuesSources);

        reorderValues(sb, enumModel);
    }

    /**
     * Sorts the constants into model order. At each position i, the constant with the model's name
     * is moved in front of the one now at i, and the nodes are re-parsed. Positions before i are
     * already fixed, so a moved constant always comes from further down. Example: source B, A with
     * model A, B moves A before B at i=0, and i=1 then matches. A model name with no constant
     * makes indexOfValueNode throw.
     */
    private void reorderValues(StringBuilder sb, ClassDescriptor enumModel) {
        List<NameValuePair> modelValues = enumModel.getValues();
        List<AstNode> sourceNodes = valueNodesOf(sb);
        for (int i=0; i<modelValues.size(); i++) {
            String modelValueName = modelValues.get(i).getName();
            int indexOfSourceValue = indexOfValueNode(sourceNodes, modelValueName);
            if (indexOfSourceValue != i) {
                AstNode movedValueNode = sourceNodes.get(indexOfSourceValue);
                AstNode targetNode = sourceNodes.get(i);
                moveValueNode(sb, movedValueNode, targetNode);

                sourceNodes = valueNodesOf(sb);
            }
        }
    }

    /**
     * Example: "B(2),\n    A(1),\n    C(3)" with target B. Start moves back over the line break
     * and comma to just after "B(2)", and end steps back before A's own comma. Deleting ",\n
     * A(1)" leaves "B(2),\n    C(3)". The saved text "\n    A(1)," becomes "    A(1),\n", which is
     * inserted at the start of B's indentation. Deleting first is safe because the moved constant
     * lies after the target, so the target's span does not shift.
     */
    private void moveValueNode(StringBuilder sb, AstNode movedValueNode, AstNode targetNode) {
        int movedStart = findStartOffset(sb, movedValueNode);
        int movedEnd = findEndOffset(sb, movedValueNode);
        String movedValueSource = sb.substring(movedStart, movedEnd);


        // The loop stops on the last character of the previous token, and the increment that
        // follows keeps that character.
        while (sb.charAt(movedStart) == ' ' || sb.charAt(movedStart) == '\n' || sb.charAt(movedStart) == '\r' || sb.charAt(movedStart) == ',')
            movedStart--;
        movedStart++;


        // When findEndOffset took in a trailing comma, it stays in the text to separate the
        // constants that are now next to each other; a constant followed by ';' keeps that ';' as
        // is.
        if (sb.charAt(movedEnd - 1) == ',')
            movedEnd--;

        sb.delete(movedStart, movedEnd);

        StringBuilder sbSrc = new StringBuilder();
        for (char eachChar : movedValueSource.toCharArray())
            if (eachChar != '\n' && eachChar != '\r' && eachChar != ',')
                sbSrc.append(eachChar);
        sbSrc.append(",\n");

        // Stepping back over spaces puts the moved text before the target's indentation, so the
        // target keeps its own indent on the next line.
        int targetLeftBound = SourceEditor.combinedRange(targetNode, sb).start();
        while (targetLeftBound > 0 && sb.charAt(targetLeftBound - 1) == ' ')
            targetLeftBound--;

        sb.insert(targetLeftBound, sbSrc);
    }

    /**
     * Returns the position in the list, not a text offset; a missing name throws
     * IllegalArgumentException rather than returning -1.
     */
    private int indexOfValueNode(List<AstNode> sourceNodes, String modelValueName) {
        int i=0;
        for (AstNode enumConst : sourceNodes) {
            if (modelValueName.equals(GroovyAstUtils.childIdentifier(enumConst)))
                return i;
            i++;
        }
        throw new IllegalArgumentException("Cannot find specified value node: " + modelValueName);
    }

    /**
     * Only the list of formatted strings is used for insertion. When there are no type-155
     * children, the values go in front of the first type-45 child of the body. Otherwise they go
     * after the end offset of the last existing constant.
     */
    private void insertNewValues(StringBuilder sb, LinkedHashMap<NameValuePair, AstNode> sourceValueMap, List<String> missingValuesSources) {
        if (missingValuesSources.isEmpty())
            return;

        AstNode classOrInterfaceBodyNode = findClassBody(sb);

        List<AstNode> sourceNodes = classOrInterfaceBodyNode.findChildren(NodePredicates.ofType(155));
        if (sourceNodes.size() == 0) {

            int insertMarker = classOrInterfaceBodyNode.findChild(NodePredicates.ofType(45)).getSpan(sb).start();
            String lastValue = missingValuesSources.get(missingValuesSources.size() - 1);
            for (String eachNew : missingValuesSources) {
                // Every value but the last gets ",\n    " (6 characters) after it. Adding 6 plus
                // its length moves the marker past it: "A(1)" moves it 10. The last element is
                // found by reference comparison.
                if (eachNew != lastValue) {
                    sb.insert(insertMarker, eachNew + ",\n" +
                            "    ");
                    insertMarker += 6 + eachNew.length();
                } else {
                    sb.insert(insertMarker, eachNew);
                }
            }

        } else {

            AstNode lastOldValue = sourceNodes.get(sourceNodes.size() - 1);
            int findEndOffset = findEndOffset(sb, lastOldValue);
            int insertMarker = findEndOffset;

            for (String eachNew : missingValuesSources) {
                // Each value is prefixed with the same 6-character separator. Example: "A(1);"
                // with B(2) added becomes "A(1),\n    B(2);".
                sb.insert(insertMarker, ",\n    " + eachNew);
                insertMarker += 6 + eachNew.length();
            }

        }
    }


    /**
     * Only the String type gets quotes: RED with value r gives RED("r"), while an Integer value 5
     * gives RED(5).
     */
    private String formatValue(NameValuePair nameValuePair, ClassDescriptor enumModel) {
        String valueId = enumModel.getType() == ValueType.String ? quote(nameValuePair.getValue()) : nameValuePair.getValue();
        return String.format("%1$s(%2$s)", nameValuePair.getName(), valueId);
    }

    /**
     * Keeps model order, so appended values follow the order of the model's list.
     */
    private List<NameValuePair> findMissingValues(ClassDescriptor enumModel, LinkedHashMap<NameValuePair, AstNode> valuePairNodeMap) {
        List<NameValuePair> missingPairs = new ArrayList<>();

        List<NameValuePair> values2 = enumModel.getValues();
        for (NameValuePair eachValuePair : values2) {
            if (!valuePairNodeMap.containsKey(eachValuePair))
                missingPairs.add(eachValuePair);
        }

        return missingPairs;
    }

    /**
     * The replaced text is everything between the end of the first type-76 node and the start of
     * the first type-77 node. It is compared as exact text, so "( 4 )" against a model value of 4
     * is still rewritten to "(4)".
     */
    private void updateValueLiteral(StringBuilder sb, ClassDescriptor enumModel, NameValuePair nameValuePair, AstNode enumValueNode) {
        enumValueNode.findFirst(NodePredicates.ofType(43));

        int start = enumValueNode.findFirst(NodePredicates.ofType(76)).getSpan(sb).end();
        int end = enumValueNode.findFirst(NodePredicates.ofType(77)).getSpan(sb).start();
        String literalSourceChunk = sb.substring(start, end);

        String guid;
        if (enumModel.getType() == ValueType.String)
            guid = quote(nameValuePair.getValue());
        else
            guid = nameValuePair.getValue();


        if (!guid.equals(literalSourceChunk))
            sb.replace(start, end, guid);
    }

    /**
     * Walks the nodes from last to first, so the LinkedHashMap, and the update loop in
     * rewriteMembers, edit later constants first. A length change there leaves the positions of
     * earlier nodes valid. Constants with no model value of the same name are left out.
     */
    private LinkedHashMap<NameValuePair, AstNode> mapValueNodes(StringBuilder sb, ClassDescriptor enumModel) {
        List<AstNode> valueNodes = valueNodesOf(sb);
        LinkedHashMap<NameValuePair, AstNode> pairNodeMap = new LinkedHashMap<>(valueNodes.size());

        for (int i = valueNodes.size() - 1; i >= 0; i--) {
            AstNode eachNode = valueNodes.get(i);
            String identText = identifierOf(eachNode);
            NameValuePair nameValuePair = findValueByName(enumModel, identText);
            if (nameValuePair != null)
                pairNodeMap.put(nameValuePair, eachNode);
        }
        return pairNodeMap;
    }

    /**
     * Re-parses the buffer on every call, so the returned nodes match the current text.
     */
    private List<AstNode> valueNodesOf(StringBuilder sb) {
        AstNode classOrInterfaceBodyNode = findClassBody(sb);

        return classOrInterfaceBodyNode.findChildren(NodePredicates.ofType(155));
    }

    /**
     * On a duplicate name, the first model value wins; null means no value with that name.
     */
    private NameValuePair findValueByName(ClassDescriptor enumModel, String text) {
        List<NameValuePair> values2 = enumModel.getValues();
        for (NameValuePair eachModelValue : values2)
            if (text.equals(eachModelValue.getName()))
                return eachModelValue;

        return null;
    }

    /**
     * Nodes are processed from last to first, so deletions never shift the constants still to be
     * handled. firstMarker counts the run of stale constants at the end of the list. For those,
     * the start is pulled back over whitespace and commas, so the separator before them goes too:
     * "A(1), B(2), C(3);" with C stale becomes "A(1), B(2);". A stale constant before a kept one
     * instead loses its own line and trailing comma through findStartOffset and findEndOffset.
     */
    private void removeStaleValues(StringBuilder sb, ClassDescriptor enumModel) {
        List<AstNode> nodes = valueNodesOf(sb);

        if (!nodes.isEmpty()) {
            Collections.reverse(nodes);

            int firstMarker = 0, marker = 0;
            for (int i = 0; i < nodes.size(); i++) {
                AstNode node = nodes.get(i);
                String identifier = identifierOf(node);

                if (!hasValue(enumModel, identifier)) {
                    marker++;

                    int start = findStartOffset(sb, node);
                    int end = findEndOffset(sb, node);
                    if (i == firstMarker) {
                        while (sb.charAt(start) == ' ' || sb.charAt(start) == '\n' || sb.charAt(start) == '\r' || sb.charAt(start) == ',')
                            start--;
                        start++;
                        firstMarker++;
                    }

                    sb.delete(start, end);

                    // When every constant has been removed, a line break and a four-space indent
                    // are left where the last one stood.
                    if (nodes.size() == marker) {
                        sb.insert(start, "\n" +
                                "    ");
                    }
                }
            }
        }
    }

    private boolean hasValue(ClassDescriptor enumModel, String id) {
        return findValueByName(enumModel, id) != null;
    }

    /**
     * Looks for the first type-10 child of the body whose identifier is "id" and rewrites the
     * first child of its first type-13 node to the model's id type. Example: Integer with a String
     * model becomes String. It returns without change when either node is missing.
     */
    private void updateIdType(StringBuilder sb, ClassDescriptor enumModel) {
        AstNode classBody = findClassBody(sb);

        List<AstNode> methods = classBody.findChildren(NodePredicates.ofType(10));
        AstNode getIdMethod = AstNode.notFound;
        for (AstNode eachMethod : methods)
            if ("id".equals(identifierOf(eachMethod))) {
                getIdMethod = eachMethod;
                break;
            }

        if (getIdMethod == AstNode.notFound)
            return;

        AstNode typeNode = getIdMethod.findFirst(NodePredicates.ofType(13)).getFirstChild();
        if (typeNode == AstNode.notFound)
            return;

        if (!typeNode.getText().equals(enumModel.getType().getId())) {
            TextRange typeSpan = typeNode.getSpan(sb);
            sb.replace(typeSpan.start(), typeSpan.end(), enumModel.getType().getId());
        }
    }

    /**
     * Nodes are edited from last to first, so a longer or shorter name never shifts the nodes
     * still to be edited. Each one gets its single parameter retyped and its name set to the
     * model's class name.
     */
    private void updateMethodClassNames(StringBuilder sb, ClassDescriptor enumModel) {
        AstNode classBody = findClassBody(sb);

        List<AstNode> ctorNodes = classBody.findChildren(NodePredicates.ofType(8));

        Collections.reverse(ctorNodes);

        for (AstNode ctor : ctorNodes) {
            updateReturnType(sb, enumModel, ctor);

            AstNode nameNode = ctor.findChild(NodePredicates.ofType(58));
            if (!nameNode.getText().equals(enumModel.getClassName())) {
                TextRange c = nameNode.getSpan(sb);
                sb.replace(c.start(), c.end(), enumModel.getClassName());
            }
        }
    }


    /**
     * The type-9 children of the body are scanned from last to first, so edits to later methods
     * leave earlier spans valid. A getId or fromId found in the source is never generated again.
     * It is only adjusted when the model also knows that method. The adjustment is the return type
     * for getId, and for fromId the parameter type plus every occurrence of the old return type
     * text in the method.
     */
    private void updateIdAndFromIdMethods(StringBuilder sb, ClassDescriptor enumModel) {
        AstNode root = parseRoot(sb);
        AstNode bodyNode = root.findChild(NodePredicates.ofType(154)).findChild(NodePredicates.ofType(6));

        List<AstNode> methods = bodyNode.findChildren(NodePredicates.ofType(9));

        List<String> methodsToInsert = new ArrayList<>();
        List<String> methodsToAdd = new ArrayList<>();

        boolean generateFromId = true, generateGetId = true;
        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode eachMethod = methods.get(i);

            String identifier = identifierOf(eachMethod);
            final AstNode returnTypeNode = eachMethod.findChild(NodePredicates.ofType(13)).getFirstChild();

            if ("getId".equals(identifier)) {
                generateGetId = false;

                MethodInfo methodInfo = enumModel.findMethod("getId");
                if (methodInfo != null) {
                    if (!returnTypeNode.getText().equals(enumModel.getType().getId())) {
                        TextRange returnTypeNodeSpan = returnTypeNode.getSpan(sb);
                        sb.replace(returnTypeNodeSpan.start(), returnTypeNodeSpan.end(), enumModel.getType().getId());
                    }


                } else {
                    methodsToAdd.add("getId");
                }

            } else if ("fromId".equals(identifier)) {
                generateFromId = false;

                MethodInfo methodInfo = enumModel.findMethod("fromId");
                if (methodInfo != null) {
                    updateReturnType(sb, enumModel, eachMethod);

                    if (!returnTypeNode.getText().equals(enumModel.getClassName())) {
                        TextRange methodTextRange = eachMethod.getSpan(sb);
                        String methodSource = sb.substring(methodTextRange.start(), methodTextRange.end());
                        // Example: a method returning OldName in a class now called NewName has
                        // every OldName in its text rewritten, including the loop variable type
                        // and the values() call.
                        methodSource = methodSource.replaceAll(returnTypeNode.getText(), enumModel.getClassName());
                        sb.replace(methodTextRange.start(), methodTextRange.end(), methodSource);
                    }

                } else {
                    methodsToAdd.add("fromId");
                }
            }
        }

        // Generated methods are also added to the model, so a following populateFromSource and
        // this model agree; getId is queued before fromId.
        if (generateGetId) {
            GeneratedMethod m = buildGetIdMethod(enumModel);
            methodsToInsert.add(m.getBody());
            enumModel.getMethods().add(m.getMethod());
        }
        if (generateFromId) {
            GeneratedMethod m = buildFromIdMethod(enumModel);
            methodsToInsert.add(m.getBody());
            enumModel.getMethods().add(m.getMethod());
        }

        insertMethods(sb, methodsToInsert);
    }

    /**
     * Retypes the parameter, not the return type, and only when there is exactly one:
     * fromId(Integer id) with a String model becomes fromId(String id). Zero or several parameters
     * are left alone.
     */
    private void updateReturnType(StringBuilder sb, ClassDescriptor enumModel, AstNode eachMethod) {
        AstNode parameterList = eachMethod.findFirst(NodePredicates.ofType(20));
        List<AstNode> parameters = parameterList.findChildren(NodePredicates.ofType(21));
        if (parameters.size() != 1)
            return;

        AstNode paramTypeNode = parameters.get(0).findFirst(NodePredicates.ofType(13)).getFirstChild();
        if (paramTypeNode != AstNode.notFound && !enumModel.getType().getId().equals(paramTypeNode.getText())) {
            TextRange typeNodeSpan = paramTypeNode.getSpan(sb);
            sb.replace(typeNodeSpan.start(), typeNodeSpan.end(), enumModel.getType().getId());
        }
    }


    /**
     * The MethodInfo mirrors the template: return type is the class name, signature is the id
     * type, and the one parameter is named id.
     */
    public GeneratedMethod buildFromIdMethod(ClassDescriptor enumModel) {
        String idTypeName = enumModel.getType().getId();
        String className = enumModel.getClassName();
        String fromIdSource = String.format(EnumSourceUpdater.FROM_ID_TEMPLATE, idTypeName, className);

        MethodInfo fromIdMethod = new MethodInfo();
        fromIdMethod.setName("fromId");
        fromIdMethod.setType(className);

        fromIdMethod.setModifiers("public static");
        fromIdMethod.setParamNames(new String[] {"id"});
        fromIdMethod.setSignature(new String[] {idTypeName});

        return new GeneratedMethod(fromIdMethod, fromIdSource);
    }

    /**
     * The empty signature lets inferTypeFromIdMethod, whose check is a signature length of 0,
     * recognise this generated method later.
     */
    public GeneratedMethod buildGetIdMethod(ClassDescriptor enumModel) {
        String returnTypeId = enumModel.getType().getId();
        String getIdSource = String.format(EnumSourceUpdater.GET_ID_TEMPLATE, returnTypeId);

        MethodInfo fromIdMethod = new MethodInfo();
        fromIdMethod.setName("getId");
        fromIdMethod.setType(returnTypeId);

        fromIdMethod.setModifiers("public");
        fromIdMethod.setParamNames(new String[0]);
        fromIdMethod.setSignature(new String[0]);

        return new GeneratedMethod(fromIdMethod, getIdSource);
    }

    /**
     * New methods go after the end of the last type-10 child of the body; if the body has none,
     * nothing is inserted. The list is reversed because each string is inserted at the same
     * offset: inserting fromId and then getId leaves getId first, in the caller's order.
     */
    private void insertMethods(StringBuilder sb, List<String> methodsToInsert) {
        AstNode classBody = findClassBody(sb);

        List<AstNode> methods = classBody.findChildren(NodePredicates.ofType(10));
        if (methods.isEmpty())
            return;

        AstNode lastMethod = methods.get(methods.size() - 1);
        int endOffset = findEndOffset(sb, lastMethod);

        if (!methodsToInsert.isEmpty()) {
            sb.insert(endOffset, "\n");
            endOffset++;
        }

        Collections.reverse(methodsToInsert);
        for (String eachNew : methodsToInsert)
            sb.insert(endOffset, eachNew + "\n\n");


    }

    /**
     * Text of the first type-58 node found by findFirst anywhere under the given node.
     */
    private static String identifierOf(AstNode eachMethod) {
        return eachMethod.findFirst(NodePredicates.ofType(58)).getText();
    }


    /**
     * Handles three cases on the type-19 child of the root type. If EnumClass is there with type
     * arguments (next sibling of type 163), the first argument is replaced when its trimmed text
     * differs from the id type. If it is there without arguments, "<Type>" is inserted right after
     * the name, so "EnumClass" becomes "EnumClass<String>". If it is absent, an implements entry
     * is added.
     */
    private void updateEnumSuperType(StringBuilder sb, ClassDescriptor enumModel) {
        final AstNode root = parseRoot(sb);
        AstNode rootType = root.findChild(NodePredicates.ofType(154));
        AstNode rootTypeDecl = rootType.findChild(NodePredicates.ofType(19));

        AstNode techEnumClassNode = rootTypeDecl.findChild(NodePredicates.textEquals(ENUM_CLASS_NAME));

        if (techEnumClassNode != AstNode.notFound) {
            // The type arguments follow the interface name as its next sibling.
            AstNode concreteType = techEnumClassNode.getNextSibling();
            if (concreteType.getType() == 163) {
                AstNode firstTypeArgument = concreteType.findFirst(NodePredicates.ofType(164)).getFirstChild();
                if (!enumModel.getType().getId().equals(firstTypeArgument.getText().trim())) {
                    TextRange concreteTypeNode = firstTypeArgument.getSpan(sb);
                    sb.replace(concreteTypeNode.start(), concreteTypeNode.end(), enumModel.getType().getId());
                }
            } else {
                String typeParam = '<' + enumModel.getType().getId() + '>';
                sb.insert(techEnumClassNode.getSpan(sb).end(), typeParam);
            }
        } else
            addImplements(sb, "com.telsaria.chile.core.datatypes.impl.EnumClass", ENUM_CLASS_NAME + '<' + enumModel.getType().getId() + '>', rootTypeDecl );
    }

    /**
     * With no children, the whole span becomes "implements X "; otherwise ", X" is appended after
     * the last child, so "implements Serializable" becomes "implements Serializable,
     * EnumClass<Integer>". The import is added after the text edit, so the span taken beforehand
     * is still valid when it is used.
     */
    private void addImplements(StringBuilder sb, String importName, String implementsString, AstNode rootTypeDecl) {
        TextRange innerSpan = rootTypeDecl.getSpan(sb);
        if (rootTypeDecl.getChildren().size() == 0) {
            sb.replace(innerSpan.start(), innerSpan.end(), "implements " + implementsString + " ");
        } else {
            int insertAt = rootTypeDecl.getLastChild().getSpan(sb).end();
            implementsString = ", " + implementsString;
            sb.insert(insertAt, implementsString);
        }

        treeUtils.addImport(sb, "", importName);
    }

    /**
     * The name is always replaced, even when it already matches. If the type-154 node or its
     * type-58 child is missing, the method throws and updateSource stops.
     */
    private void updateEnumClassName(StringBuilder sb, ClassDescriptor enumModel) {
        final AstNode root = parseRoot(sb);
        AstNode rootdecl = root.findChild(NodePredicates.ofType(154));
        if (rootdecl != AstNode.notFound) {
            AstNode rootnode2 = rootdecl.findChild(NodePredicates.ofType(58));
            if (rootnode2 != AstNode.notFound) {
                TextRange nameSpan = rootnode2.getSpan(sb);
                sb.replace(nameSpan.start(), nameSpan.end(), enumModel.getClassName());
                return;
            }
        }

        throw new IllegalStateException("Unable to parse enum class name from source");
    }

    /**
     * Covers four cases. A missing declaration with a non-empty name adds "package x;" and a blank
     * line at the top; with an empty or null name nothing changes. An existing declaration is
     * deleted when the name is empty or null, and rewritten otherwise.
     */
    private void updatePackageDeclaration(StringBuilder sb, ClassDescriptor enumModel) {
        final AstNode root = parseRoot(sb);
        AstNode packageNode = root.findFirst(NodePredicates.ofType(16));
        if (packageNode == AstNode.notFound) {
            if (!Strings.isNullOrEmpty(enumModel.getPackageName())) {
                sb.insert(0, "package " + enumModel.getPackageName() + ";\n\n");
            }
        } else {
            TextRange rootPackage = packageNode.getSpan(sb);
            if (Strings.isNullOrEmpty(enumModel.getPackageName()))
                sb.delete(rootPackage.start(), rootPackage.end());
            else
                sb.replace(rootPackage.start(), rootPackage.end(), "package " + enumModel.getPackageName() + ";");
        }
    }

    /**
     * Parses the buffer's current text, so every caller gets spans that match all edits made so
     * far.
     */
    private AstNode parseRoot(StringBuilder sb) {
        return treeUtils.parseTree(sb.toString(), "");
    }

    /**
     * The body is the type-6 child of the type-154 child of the root.
     */
    private AstNode findClassBody(StringBuilder sb) {
        return parseRoot(sb).findChild(NodePredicates.ofType(154)).findChild(NodePredicates.ofType(6));
    }

    /**
     * Goes down to the last leaf, skips any spaces after it, and then takes in one '\n' or one ','
     * but not both. "B(2),\n" ends after the comma, "B(2)  \n" ends after the line break, and
     * "B(2);" ends at the ';'. The text must go on after the node, or charAt fails.
     */
    private int findEndOffset(StringBuilder sb, AstNode sourceNode) {
        AstNode lastToken = sourceNode;
        while (lastToken.getLastChild() != AstNode.notFound)
            lastToken = lastToken.getLastChild();

        int end = lastToken.getSpan(sb).end();

        while (sb.charAt(end) == ' ')
            end++;




        char endSpace = sb.charAt(end);


        if (endSpace == '\n')
            end++;
        else if (endSpace == ',')
            end++;
        return end;
    }

    // start of the node including up to maxIndent leading spaces and the preceding line break
    private int findStartOffset(StringBuilder sb, AstNode node) {
        // Nodes with children are measured from their first descendant that has a non-zero start.
        if (node.getFirstChild() != AstNode.notFound)
            node = findFirstNonEmptyNode(sb, node);

        int startPos = node.getSpan(sb).start();

        // Because indent starts at 1, at most maxIndent spaces are taken in. In "A(1),\n    B(2)"
        // the start moves back four spaces and over the '\n', landing just after the comma.
        int indent = 1;
        while (indent <= maxIndent && startPos - 1 >= 0) {
            if (sb.charAt(startPos - 1) == ' ') {
                indent++;
                startPos--;
            } else
                break;
        }

        if (sb.charAt(startPos - 1) == '\n')
            startPos--;

        // Checked after '\n', so a "\r\n" line break is taken in whole.
        if (sb.charAt(startPos - 1) == '\r')
            startPos--;

        return startPos;
    }

    /**
     * A start of 0 is treated as a node with no position. The search goes depth-first into the
     * first child, and then on to the next sibling. It returns notFound when nothing in that chain
     * has a non-zero start.
     */
    private AstNode findFirstNonEmptyNode(StringBuilder sb, AstNode node) {
        if (node == AstNode.notFound)
            return node;

        int childStart = node.getSpan(sb).start();
        if (childStart == 0) {
            AstNode n = findFirstNonEmptyNode(sb, node.getFirstChild());
            if (n == AstNode.notFound)
                n = findFirstNonEmptyNode(sb, node.getNextSibling());
            return n;
        } else
            return node;
    }

    /**
     * The value text is placed between double quotes exactly as it is.
     */
    private String quote(String s) {
        return '"' + s + '"';
    }


}
