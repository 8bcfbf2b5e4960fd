/*
 * Builds the enum model by mutating the given Enum while a tree traversal calls these handlers on
 * opening and closing visits. Each handler acts only on the opening visit. The first enum
 * definition is recorded in mainEnumDef and its object block in mainEnumObjblock. Every member
 * handler stays idle while those are null and ignores any node whose parent is not them. The
 * handlers therefore depend on the enum definition being opened before its children. Values and
 * attributes are appended on every run, so reusing an Enum adds duplicates; only methods are
 * checked with contains.
 */
package com.telsaria.studio.backend.enumd;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.VisitorAdapter;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.SimpleDatatype;

import javax.annotation.Nullable;

/**
 * Fills an Enum from the tree of its Java source: package, class name, id type (from
 * EnumClass&lt;Type&gt;), implemented interfaces, values, fields and methods. Only members declared
 * directly in the first enum definition visited are read, so enums nested in it are skipped. The
 * enum's source must already be set, because method modifiers, parameters and values are sliced
 * from it by node location.
 */
public class EnumLoadVisitor extends VisitorAdapter {

    private final Enum anEnum;
    /**
     * When true, the package is left as already set on the enum.
     */
    private final boolean nested;
    @Nullable
    private final Datatype parent;

    /**
     * Null until the first enum definition is opened; it keeps the member handlers inactive until
     * then.
     */
    private AstNode mainEnumDef;
    /**
     * The child of the enum definition with node type 6. Constants, fields and methods must have
     * it as their direct parent to be read.
     */
    private AstNode mainEnumObjblock;

    public EnumLoadVisitor(Enum anEnum, boolean nested, @Nullable Datatype parent) {
        this.anEnum = anEnum;
        this.nested = nested;
        this.parent = parent;
    }

    @Override
    public void visitPackageDef(AstNode node, Visitor.VisitType visit) {
        // A nested enum keeps the package its loader set from the parent's FQN.
        if (nested || visit != Visitor.VisitType.OPENING_VISIT)
            return;
        StringBuilder sb = new StringBuilder();
        // The name is whatever NameBuilder collects from the package node's child at index 1.
        JavaParserHelper.inOrderTraverse(JavaParserHelper.getChild(node, 1), new JavaParser.NameBuilder(sb));
        anEnum.setPackageName(sb.toString());
    }

    @Override
    public void visitEnumDef(AstNode node, Visitor.VisitType visit) {
        // The null check makes only the first enum definition count, so enums nested later do not
        // overwrite the class name.
        if (visit != Visitor.VisitType.OPENING_VISIT || mainEnumDef != null)
            return;
        mainEnumDef = node;
        mainEnumObjblock = node.findChild(AstNodePredicates.type(6));
        anEnum.setClassName(JavaParserHelper.getIdentifierFindChild(node));
    }

    @Override
    public void visitImplementsClause(AstNode node, Visitor.VisitType visit) {
        // Only the clause directly under the main enum counts; the clauses of nested enums are
        // ignored.
        if (visit != Visitor.VisitType.OPENING_VISIT || mainEnumDef == null || node.getParent() != mainEnumDef)
            return;
        for (AstNode interfaceNode : node.findChildren(AstNodePredicates.type(58))) {
            String interfaceName = interfaceNode.getText();
            anEnum.getImplementz().add(interfaceName);
            if (EnumSourceParser.ENUM_CLASS.equals(interfaceName)) {
                // The type arguments of this interface are the node that follows its name directly.
                AstNode typeArgs = interfaceNode.getNextSibling();
                // If the following sibling is not node type 163, the enum's type is left
                // unchanged.
                if (typeArgs.getType() == 163) {
                    AstNode typeArg = typeArgs.find(AstNodePredicates.type(164)).getFirstChild();
                    if (typeArg != AstNode.NOT_FOUND) {
                        String typeId = typeArg.getText().trim();
                        // Each Type whose id equals the argument text sets the type; when none
                        // matches, the previous type remains.
                        for (Enum.Type type : Enum.Type.values()) {
                            if (type.getId().equals(typeId)) {
                                anEnum.setType(type);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void visitEnumConstantDef(AstNode node, Visitor.VisitType visit) {
        if (visit != Visitor.VisitType.OPENING_VISIT || mainEnumObjblock == null || node.getParent() != mainEnumObjblock)
            return;
        Enum.Value value = new Enum.Value();
        value.setName(JavaParserHelper.getIdentifierFindChild(node));

        // The id is the text between the constant's parentheses, unquoted: RED("r") gives r and
        // RED(10) gives 10. A constant without arguments has no id.
        AstNode lparen = node.find(AstNodePredicates.type(76));
        AstNode rparen = node.find(AstNodePredicates.type(77));
        if (lparen != AstNode.NOT_FOUND && rparen != AstNode.NOT_FOUND) {
            String source = anEnum.getSource();
            // The id text runs from the end of the left bracket node to the start of the right
            // one. An empty pair gives begin equal to end, so an empty string goes to trimQuotes.
            int begin = lparen.getLocationIn(source).getEnd();
            int end = rparen.getLocationIn(source).getStart();
            if (begin <= end) {
                value.setValue(JavaParserHelper.trimQuotes(source.substring(begin, end).trim()));
            }
        }
        // Values are added in the order the traversal opens the constants.
        anEnum.getValues().add(value);
    }

    @Override
    public void visitVariableDef(AstNode node, Visitor.VisitType visit) {
        if (visit != Visitor.VisitType.OPENING_VISIT || mainEnumObjblock == null || node.getParent() != mainEnumObjblock)
            return;
        if (JavaParserHelper.hasModifier(node, 64)) {
            return;
        }
        StringBuilder type = new StringBuilder();
        // The declared type text is taken from the child of node type 13.
        JavaParserHelper.inOrderTraverse(node.findChild(AstNodePredicates.type(13)), new JavaParser.NameBuilder(type));
        String typeStr = type.toString();

        Attribute attr = new Attribute();
        attr.setName(JavaParserHelper.getIdentifierFindChild(node));
        Datatypes.BasicDatatype basicDatatype = Datatypes.BasicDatatype.getByClassname(typeStr);
        // A class name that BasicDatatype knows maps to that datatype. Any other becomes a
        // SimpleDatatype holding the text as its middle argument, with empty strings for the other
        // two.
        attr.setType(basicDatatype != null ? basicDatatype : new SimpleDatatype("", typeStr, ""));
        attr.setReadOnly(JavaParserHelper.hasModifier(node, 39));
        anEnum.getAttributes().add(attr);
    }

    @Override
    public void visitMethodDef(AstNode node, Visitor.VisitType visit) {
        if (visit != Visitor.VisitType.OPENING_VISIT || mainEnumObjblock == null || node.getParent() != mainEnumObjblock)
            return;
        String source = anEnum.getSource();
        Method method = new Method();
        method.setName(JavaParserHelper.getIdentifierFindChild(node));

        StringBuilder type = new StringBuilder();
        JavaParserHelper.inOrderTraverse(node.findChild(AstNodePredicates.type(13)), new JavaParser.NameBuilder(type));
        String typeStr = type.toString();
        // A qualified return type keeps only the part after the last dot: "java.util.Date" gives
        // "Date".
        method.setType(typeStr.contains(".") ? typeStr.substring(typeStr.lastIndexOf('.') + 1) : typeStr);

        AstNode modsNode = node.findChild(AstNodePredicates.type(5));
        Location mods = modsNode.getLocationIn(source);
        // Modifiers are stored as the raw source text of the modifier node, spacing included.
        method.setModifiers(source.substring(mods.getStart(), mods.getEnd()));

        // Parameters are split as EntityLoadVisitor splits them: the last space separates type
        // from name.
        AstNode parametersNode = node.findChild(AstNodePredicates.type(20));
        Location loc = parametersNode.getLocationIn(source);
        String parameters = source.substring(loc.getStart(), loc.getEnd());
        if (!Strings.isNullOrEmpty(parameters.trim())) {
            String[] params = JavaParserHelper.splitParameters(parameters);
            String[] signature = new String[params.length];
            String[] paramNames = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                String param = params[i].trim();
                // "final String name" gives signature "final String" and name "name". A parameter
                // with no space gives an empty string for both.
                int idx = param.lastIndexOf(' ');
                signature[i] = idx == -1 ? "" : param.substring(0, idx);
                paramNames[i] = idx == -1 ? "" : param.substring(idx + 1);
            }
            method.setSignature(signature);
            method.setParamNames(paramNames);
        } else {
            // Blank parameter text yields empty arrays, not null.
            method.setSignature(new String[0]);
            method.setParamNames(new String[0]);
        }

        // Uses Method's equals, so a method equal to one already listed is added only once.
        if (!anEnum.getMethods().contains(method)) {
            anEnum.getMethods().add(method);
        }
    }
}
