/*
 * Supplies a do-nothing base implementation of Visitor for AstNode trees, so a subclass can
 * override only the node kinds it cares about. Every node-specific visit method here hands its
 * node and VisitType, unchanged, to visitDefault, which itself does nothing. This gives a
 * two-level fallback: a subclass reacts to one kind by overriding that kind's method, or to all
 * remaining kinds at once by overriding visitDefault. setUp, tearDown and push have empty bodies
 * and pop yields null, so no state is kept between calls and calls may come in any order.
 */
package com.telsaria.studio.backend.ast;

/**
 * Not abstract, so it can be instantiated directly as a visitor that ignores every node.
 * Subclasses inherit every method and replace only what they need. The class declares no fields,
 * so an instance carries nothing from one visit to the next unless a subclass adds state.
 */
public class VisitorAdapter implements Visitor {
    /**
     * Empty hook, so a subclass that overrides setUp to prepare its own per-run state need not
     * call super.setUp(); skipping it loses nothing.
     */
    @Override
    public void setUp() {

    }

    /**
     * Forwards to visitDefault rather than having an empty body of its own, which is what lets a
     * subclass that overrides only visitDefault see this node kind too. The same pattern holds for
     * every node method below. The VisitType argument is passed through untouched, so the default
     * handler receives exactly what the caller gave.
     */
    @Override
    public void visitAbstract(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAnnotation(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Singular and plural kinds, as here and in visitAnnotation, are separate methods. Overriding
     * one leaves the other still routed to visitDefault.
     */
    @Override
    public void visitAnnotations(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAnnotationArrayInit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAnnotationDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAnnotationFieldDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAnnotationMemberValuePair(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitArrayDeclarator(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitArrayInit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAssert(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitAt(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBand(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBandAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Even narrow node kinds like this one forward to visitDefault. A visitor that cares only
     * about larger structure can leave them alone, and they will still reach its visitDefault
     * override if it has one.
     */
    @Override
    public void visitBinaryDigit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBinaryExponent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Example: a subclass that overrides visitDefault to count calls and also overrides visitBlock
     * counts every node except block nodes. Its visitBlock replaces this forwarding and never
     * reaches visitDefault unless it calls super.visitBlock(t, visit).
     */
    @Override
    public void visitBlock(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBnot(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBor(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBorAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBsr(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBsrAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBxor(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBxorAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitCaseGroup(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitCharLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * This method does nothing but forward and never touches the node's children. Whatever walks
     * the tree is responsible for reaching child nodes, and overriding this method does not change
     * which nodes are visited.
     */
    @Override
    public void visitClassDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitColon(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitComma(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitCtorCall(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * A subclass that collects declarations must override this as well as visitMethodDef. If it
     * does not, these nodes go to visitDefault, where the inherited empty body drops them without
     * any signal.
     */
    @Override
    public void visitCtorDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDec(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDiv(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDivAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDot(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDoubleLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDoWhile(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitElist(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEllipsis(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEmptyStat(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEnum(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEnumConstantDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEnumDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Gets no special treatment: this kind reaches visitDefault like any other, so a visitDefault
     * override must be ready to receive it as well.
     */
    @Override
    public void visitEof(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEqual(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitEsc(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitExponent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitExpr(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitExtendsClause(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitFinal(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitFloatLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitFloatSuffix(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitForCondition(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitForEachClause(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitForInit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitForIterator(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitGe(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitGenericEnd(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitGenericStart(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitGt(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitHexDigit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitHexDoubleLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitHexFloatLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * A null t reaches visitDefault unchanged, because no method here reads the node. With this
     * class's empty visitDefault that has no effect, but a subclass that dereferences t in
     * visitDefault must guard against null if its caller can pass one.
     */
    @Override
    public void visitIdent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitIdPart(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitIdStart(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitImplementsClause(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitImport(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitInc(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitIndexOp(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitInstanceInit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitInterfaceDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitIntLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLabeledStat(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLand(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLbrack(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLcurly(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLe(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralboolean(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralbreak(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralbyte(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralcase(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralcatch(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralchar(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralclass(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralcontinue(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraldefault(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraldo(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraldouble(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralelse(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralextends(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralfalse(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralfinally(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralfloat(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralfor(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralif(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralimplements(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralimport(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralinstanceof(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralint(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralinterface(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiterallong(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralnative(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralnew(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralnull(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralpackage(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralprivate(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralprotected(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralpublic(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralreturn(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralshort(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralstatic(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralsuper(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralswitch(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralsynchronized(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralthis(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralthrow(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralthrows(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraltransient(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraltrue(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteraltry(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralvoid(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralvolatile(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLiteralwhile(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLnot(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLongLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLor(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLparen(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLt(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * An override that calls super.visitMethodCall(t, visit) keeps the default path as well, so
     * the node is handled specifically and is also seen by visitDefault. Leaving out the super
     * call gives the override exclusive handling of this kind.
     */
    @Override
    public void visitMethodCall(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitMethodDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitMinus(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitMinusAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Comment nodes forward like code nodes, so a visitDefault override that counts or prints
     * nodes includes comments too. To exclude them, override this method and the other comment
     * methods.
     */
    @Override
    public void visitBlockComment(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitMod(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitModifiers(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitModAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitNotEqual(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Forwarded like every other kind. A visitDefault override cannot tell from the call alone
     * which method it came through, so it must inspect t itself if it needs the node kind.
     */
    @Override
    public void visitNullTreeLookahead(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitNumDouble(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitNumFloat(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitNumInt(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitNumLong(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitObjblock(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitPackageDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitParameters(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitParameterDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitPlus(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitPlusAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitPostDec(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitPostInc(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitQuestion(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitRbrack(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitRcurly(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitResource(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitResources(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitResourceSpecification(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitRparen(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSemi(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSignedInteger(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSl(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSlist(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSlAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSingleLineComment(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSr(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSrAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStar(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStarAssign(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStaticImport(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStaticInit(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStdEsc(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStrictfp(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitStringLiteral(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSuperCtorCall(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * Nothing here returns a value or reports an error. A subclass that must reject a node it does
     * not expect has to do so itself, for instance by throwing from its visitDefault override.
     */
    @Override
    public void visitType(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypecast(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeArgument(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeArguments(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeExtensionAnd(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeLowerBounds(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeParameter(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeParameters(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitTypeUpperBounds(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitUnaryMinus(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitUnaryPlus(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * The adapter keeps no fields, so a subclass overriding several methods that must share data,
     * such as this one and visitParameterDef, has to add its own fields. One instance reused
     * across runs keeps those values unless its setUp resets them.
     */
    @Override
    public void visitVariableDef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitVocab(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitWildcardType(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitWs(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitDoubleColon(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitMethodRef(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitLambda(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * The comment-content methods are separate from visitBlockComment and visitSingleLineComment.
     * Silencing comments in a subclass means overriding each of them; overriding only one still
     * lets the others through to visitDefault.
     */
    @Override
    public void visitBlockCommentEnd(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitCommentContent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitSingleLineCommentContent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    @Override
    public void visitBlockCommentContent(AstNode t, VisitType visit) {
        visitDefault(t, visit);
    }

    /**
     * The single sink for every node method in this class, and its empty body is what makes an
     * unmodified VisitorAdapter a no-op. Overriding it is the cheapest way to treat all kinds
     * alike, for example printing each node, while the specific overrides in a subclass take
     * precedence for their own kinds.
     */
    @Override
    public void visitDefault(AstNode t, VisitType visit) {

    }

    /**
     * Empty counterpart of setUp. Nothing is released or flushed here, so a subclass that gathers
     * results must publish them itself, for example from its own tearDown override.
     */
    @Override
    public void tearDown() {

    }

    /**
     * Discards its argument: nothing is stored, so a later pop cannot return it. A subclass that
     * relies on push and pop as a stack must override both together.
     */
    @Override
    public void push(AstNode t) {

    }

    /**
     * For example, push(a) followed by pop() yields null, not a, because no pushed node is stored.
     */
    @Override
    public AstNode pop() {
        // Callers using this adapter directly must treat the result as null, and a caller that
        // dereferences it without a check will fail.
        return null;
    }
}
