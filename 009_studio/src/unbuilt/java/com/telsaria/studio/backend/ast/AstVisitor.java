/*
 * Declares the callbacks for walking an AST. There is one void method per node or token kind, and
 * each receives the AstNode and its Token. A setUp and tearDown pair take no arguments, and a push
 * and pop pair work over AstNode values. Every method except pop returns void, so whatever an
 * implementation works out during a visit has to be kept in its own fields. The interface has no
 * default bodies, so each concrete class implementing it must supply every method. Adding a method
 * here makes each such class fail to compile until it adds one too.
 */
package com.telsaria.studio.backend.ast;

/**
 * Visitor for AST (Abstract Syntax Tree).
 * Implements visitor pattern.
 */
public interface AstVisitor {

    /**
     * Takes nothing and returns nothing, so any state it prepares for later visits must live in
     * the implementing object.
     */
    void setUp();

    /**
     * Each visit method has this shape: the AstNode being visited and a Token, with a void result.
     * An implementer that only cares about a few kinds still has to write empty bodies for the
     * rest, since the interface gives no defaults.
     */
    void visitAbstract(AstNode node, Token token);

    void visitAnnotation(AstNode node, Token token);

    void visitAnnotationArrayInit(AstNode node, Token token);

    void visitAnnotationDef(AstNode node, Token token);

    void visitAnnotationFieldDef(AstNode node, Token token);

    void visitAnnotationMemberValuePair(AstNode node, Token token);

    void visitAnnotations(AstNode node, Token token);

    void visitArrayDeclarator(AstNode node, Token token);

    void visitArrayInit(AstNode node, Token token);

    void visitAssert(AstNode node, Token token);

    void visitAssign(AstNode node, Token token);

    void visitAt(AstNode node, Token token);

    void visitBand(AstNode node, Token token);

    void visitBandAssign(AstNode node, Token token);

    /**
     * Digit, exponent, suffix and identifier-part methods like this one take the same node and
     * token parameters as the statement and expression kinds. Implementations therefore handle
     * them through the same callback shape.
     */
    void visitBinaryDigit(AstNode node, Token token);

    void visitBinaryExponent(AstNode node, Token token);

    void visitBlock(AstNode node, Token token);

    void visitBnot(AstNode node, Token token);

    void visitBor(AstNode node, Token token);

    void visitBorAssign(AstNode node, Token token);

    void visitBsr(AstNode node, Token token);

    void visitBsrAssign(AstNode node, Token token);

    void visitBxor(AstNode node, Token token);

    void visitBxorAssign(AstNode node, Token token);

    void visitCaseGroup(AstNode node, Token token);

    void visitCharLiteral(AstNode node, Token token);

    void visitClassDef(AstNode node, Token token);

    void visitColon(AstNode node, Token token);

    void visitComma(AstNode node, Token token);

    void visitCtorCall(AstNode node, Token token);

    void visitCtorDef(AstNode node, Token token);

    void visitDec(AstNode node, Token token);

    void visitDiv(AstNode node, Token token);

    void visitDivAssign(AstNode node, Token token);

    void visitDoWhile(AstNode node, Token token);

    void visitDot(AstNode node, Token token);

    void visitDoubleLiteral(AstNode node, Token token);

    void visitElist(AstNode node, Token token);

    void visitEllipsis(AstNode node, Token token);

    void visitEmptyStat(AstNode node, Token token);

    void visitEnum(AstNode node, Token token);

    void visitEnumConstantDef(AstNode node, Token token);

    void visitEnumDef(AstNode node, Token token);

    void visitEof(AstNode node, Token token);

    void visitEqual(AstNode node, Token token);

    void visitEsc(AstNode node, Token token);

    void visitExponent(AstNode node, Token token);

    void visitExpr(AstNode node, Token token);

    void visitExtendsClause(AstNode node, Token token);

    void visitFinal(AstNode node, Token token);

    void visitFloatLiteral(AstNode node, Token token);

    void visitFloatSuffix(AstNode node, Token token);

    void visitForCondition(AstNode node, Token token);

    void visitForEachClause(AstNode node, Token token);

    void visitForInit(AstNode node, Token token);

    void visitForIterator(AstNode node, Token token);

    void visitGe(AstNode node, Token token);

    void visitGenericEnd(AstNode node, Token token);

    void visitGenericStart(AstNode node, Token token);

    void visitGt(AstNode node, Token token);

    void visitHexDigit(AstNode node, Token token);

    void visitHexDoubleLiteral(AstNode node, Token token);

    void visitHexFloatLiteral(AstNode node, Token token);

    void visitIdPart(AstNode node, Token token);

    void visitIdStart(AstNode node, Token token);

    void visitIdent(AstNode node, Token token);

    void visitImplementsClause(AstNode node, Token token);

    void visitImport(AstNode node, Token token);

    void visitInc(AstNode node, Token token);

    void visitIndexOp(AstNode node, Token token);

    void visitInstanceInit(AstNode node, Token token);

    void visitIntLiteral(AstNode node, Token token);

    void visitInterfaceDef(AstNode node, Token token);

    void visitLabeledStat(AstNode node, Token token);

    void visitLand(AstNode node, Token token);

    void visitLbrack(AstNode node, Token token);

    void visitLcurly(AstNode node, Token token);

    void visitLe(AstNode node, Token token);

    /**
     * The keyword methods from here on are named visitLiteral followed by the keyword in lower
     * case, for example visitLiteralboolean. They are separate methods from value ones like
     * visitCharLiteral and visitIntLiteral, so an implementation that wants to treat them alike
     * must route both to shared code itself.
     */
    void visitLiteralboolean(AstNode node, Token token);

    void visitLiteralbreak(AstNode node, Token token);

    void visitLiteralbyte(AstNode node, Token token);

    void visitLiteralcase(AstNode node, Token token);

    void visitLiteralcatch(AstNode node, Token token);

    void visitLiteralchar(AstNode node, Token token);

    void visitLiteralclass(AstNode node, Token token);

    void visitLiteralcontinue(AstNode node, Token token);

    void visitLiteraldefault(AstNode node, Token token);

    void visitLiteraldo(AstNode node, Token token);

    void visitLiteraldouble(AstNode node, Token token);

    void visitLiteralelse(AstNode node, Token token);

    void visitLiteralextends(AstNode node, Token token);

    void visitLiteralfalse(AstNode node, Token token);

    void visitLiteralfinally(AstNode node, Token token);

    void visitLiteralfloat(AstNode node, Token token);

    void visitLiteralfor(AstNode node, Token token);

    void visitLiteralif(AstNode node, Token token);

    void visitLiteralimplements(AstNode node, Token token);

    void visitLiteralimport(AstNode node, Token token);

    void visitLiteralinstanceof(AstNode node, Token token);

    void visitLiteralint(AstNode node, Token token);

    void visitLiteralinterface(AstNode node, Token token);

    void visitLiterallong(AstNode node, Token token);

    void visitLiteralnative(AstNode node, Token token);

    void visitLiteralnew(AstNode node, Token token);

    void visitLiteralnull(AstNode node, Token token);

    void visitLiteralpackage(AstNode node, Token token);

    void visitLiteralprivate(AstNode node, Token token);

    void visitLiteralprotected(AstNode node, Token token);

    void visitLiteralpublic(AstNode node, Token token);

    void visitLiteralreturn(AstNode node, Token token);

    void visitLiteralshort(AstNode node, Token token);

    void visitLiteralstatic(AstNode node, Token token);

    void visitLiteralsuper(AstNode node, Token token);

    void visitLiteralswitch(AstNode node, Token token);

    void visitLiteralsynchronized(AstNode node, Token token);

    void visitLiteralthis(AstNode node, Token token);

    void visitLiteralthrow(AstNode node, Token token);

    void visitLiteralthrows(AstNode node, Token token);

    void visitLiteraltransient(AstNode node, Token token);

    void visitLiteraltrue(AstNode node, Token token);

    void visitLiteraltry(AstNode node, Token token);

    void visitLiteralvoid(AstNode node, Token token);

    void visitLiteralvolatile(AstNode node, Token token);

    void visitLiteralwhile(AstNode node, Token token);

    void visitLnot(AstNode node, Token token);

    void visitLongLiteral(AstNode node, Token token);

    void visitLor(AstNode node, Token token);

    void visitLparen(AstNode node, Token token);

    void visitLt(AstNode node, Token token);

    void visitMethodCall(AstNode node, Token token);

    void visitMethodDef(AstNode node, Token token);

    void visitMinus(AstNode node, Token token);

    void visitMinusAssign(AstNode node, Token token);

    /**
     * visitBlockComment sits among the M names rather than in alphabetical order. Declaration
     * order in a Java interface has no effect on implementers or callers, so this placement
     * changes nothing.
     */
    void visitBlockComment(AstNode node, Token token);

    void visitMod(AstNode node, Token token);

    void visitModAssign(AstNode node, Token token);

    void visitModifiers(AstNode node, Token token);

    void visitNotEqual(AstNode node, Token token);

    void visitNullTreeLookahead(AstNode node, Token token);

    void visitNumDouble(AstNode node, Token token);

    void visitNumFloat(AstNode node, Token token);

    void visitNumInt(AstNode node, Token token);

    void visitNumLong(AstNode node, Token token);

    void visitObjblock(AstNode node, Token token);

    void visitPackageDef(AstNode node, Token token);

    void visitParameterDef(AstNode node, Token token);

    void visitParameters(AstNode node, Token token);

    void visitPlus(AstNode node, Token token);

    void visitPlusAssign(AstNode node, Token token);

    void visitPostDec(AstNode node, Token token);

    void visitPostInc(AstNode node, Token token);

    void visitQuestion(AstNode node, Token token);

    void visitRbrack(AstNode node, Token token);

    void visitRcurly(AstNode node, Token token);

    void visitResource(AstNode node, Token token);

    void visitResourceSpecification(AstNode node, Token token);

    void visitResources(AstNode node, Token token);

    void visitRparen(AstNode node, Token token);

    void visitSemi(AstNode node, Token token);

    void visitSignedInteger(AstNode node, Token token);

    void visitSl(AstNode node, Token token);

    void visitSlAssign(AstNode node, Token token);

    /**
     * Comment callbacks take the same AstNode and Token pair as the syntax callbacks around them,
     * so one implementation can handle both with the same kind of code.
     */
    void visitSingleLineComment(AstNode node, Token token);

    void visitSlist(AstNode node, Token token);

    void visitSr(AstNode node, Token token);

    void visitSrAssign(AstNode node, Token token);

    void visitStar(AstNode node, Token token);

    void visitStarAssign(AstNode node, Token token);

    void visitStaticImport(AstNode node, Token token);

    void visitStaticInit(AstNode node, Token token);

    void visitStdEsc(AstNode node, Token token);

    void visitStrictfp(AstNode node, Token token);

    void visitStringLiteral(AstNode node, Token token);

    void visitSuperCtorCall(AstNode node, Token token);

    void visitType(AstNode node, Token token);

    void visitTypeArgument(AstNode node, Token token);

    void visitTypeArguments(AstNode node, Token token);

    void visitTypeExtensionAnd(AstNode node, Token token);

    void visitTypeLowerBounds(AstNode node, Token token);

    void visitTypeParameter(AstNode node, Token token);

    void visitTypeParameters(AstNode node, Token token);

    void visitTypeUpperBounds(AstNode node, Token token);

    void visitTypecast(AstNode node, Token token);

    void visitUnaryMinus(AstNode node, Token token);

    void visitUnaryPlus(AstNode node, Token token);

    void visitVariableDef(AstNode node, Token token);

    void visitVocab(AstNode node, Token token);

    void visitWildcardType(AstNode node, Token token);

    void visitWs(AstNode node, Token token);

    /**
     * These entries come after visitWs, out of alphabetical order, which is harmless in an
     * interface. Still, a new method added anywhere in this list has to be added to every
     * implementing class as well.
     */
    void visitDoubleColon(AstNode node, Token token);

    void visitMethodRef(AstNode node, Token token);

    void visitLambda(AstNode node, Token token);

    /**
     * The comment end and content methods below use the same node and token parameters as the
     * other visits. Comments therefore reach an implementation through the same callback shape as
     * code.
     */
    void visitBlockCommentEnd(AstNode node, Token token);

    void visitCommentContent(AstNode node, Token token);

    void visitSingleLineCommentContent(AstNode node, Token token);

    void visitBlockCommentContent(AstNode node, Token token);

    /**
     * Its signature matches the kind-specific methods, so an implementation can share one body
     * between it and any of them by delegating.
     */
    void visitDefault(AstNode node, Token token);

    /**
     * Counterpart to setUp by name, with no arguments and no result, so any cleanup acts only on
     * the implementing object's own state.
     */
    void tearDown();

    /**
     * Accepts an AstNode and returns nothing; what is done with the node is left to the
     * implementation.
     */
    void push(AstNode node);

    /**
     * Takes no argument, so the AstNode it returns can only come from state held in the
     * implementing object. The signature does not fix what happens when there is nothing to
     * return.
     */
    AstNode pop();

}
