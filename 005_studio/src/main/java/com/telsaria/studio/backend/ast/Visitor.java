/*
 * Callback contract for walks over an AST, with one method per node kind. Each method takes the
 * node and a VisitType that says whether the call is the opening one, made before the node's
 * children, or the closing one, made after them. A walk such as PreOrderTraversal calls
 * openingVisit on a node, handles its children, then calls closingVisit, so an implementation can
 * start work on the opening call and finish it on the closing one. setUp and tearDown receive no
 * node, and push and pop carry a node stack alongside the visits.
 */
package com.telsaria.studio.backend.ast;

public interface Visitor {

    /**
     * Takes no node, unlike PreOrderTraversal.setUp(AstNode), so any per-walk state an
     * implementation prepares here cannot depend on the root.
     */
    void setUp();

    /**
     * Every visit method below shares this shape, so one method serves both ends of a node and
     * must branch on visitType when the two calls need different work.
     */
    void visitAbstract(AstNode t, VisitType visitType);

    void visitAnnotation(AstNode t, VisitType visitType);

    void visitAnnotationArrayInit(AstNode t, VisitType visitType);

    void visitAnnotationDef(AstNode t, VisitType visitType);

    void visitAnnotationFieldDef(AstNode t, VisitType visitType);

    void visitAnnotationMemberValuePair(AstNode t, VisitType visitType);

    void visitAnnotations(AstNode t, VisitType visitType);

    void visitArrayDeclarator(AstNode t, VisitType visitType);

    void visitArrayInit(AstNode t, VisitType visitType);

    void visitAssert(AstNode t, VisitType visitType);

    void visitAssign(AstNode t, VisitType visitType);

    void visitAt(AstNode t, VisitType visitType);

    /**
     * Each operator and its Assign form are separate callbacks, so code written for one is not
     * reached for the other; the same holds for Bor, Bsr, Bxor, Div, Minus, Mod, Plus, Sl, Sr and
     * Star.
     */
    void visitBand(AstNode t, VisitType visitType);

    void visitBandAssign(AstNode t, VisitType visitType);

    void visitBinaryDigit(AstNode t, VisitType visitType);

    void visitBinaryExponent(AstNode t, VisitType visitType);

    void visitBlock(AstNode t, VisitType visitType);

    void visitBnot(AstNode t, VisitType visitType);

    void visitBor(AstNode t, VisitType visitType);

    void visitBorAssign(AstNode t, VisitType visitType);

    void visitBsr(AstNode t, VisitType visitType);

    void visitBsrAssign(AstNode t, VisitType visitType);

    void visitBxor(AstNode t, VisitType visitType);

    void visitBxorAssign(AstNode t, VisitType visitType);

    void visitCaseGroup(AstNode t, VisitType visitType);

    void visitCharLiteral(AstNode t, VisitType visitType);

    /**
     * visitClassDef, visitInterfaceDef, visitEnumDef and visitAnnotationDef are four separate
     * callbacks, and visitEnum is separate from visitEnumDef, so logic meant for all of these must
     * be placed in each.
     */
    void visitClassDef(AstNode t, VisitType visitType);

    void visitColon(AstNode t, VisitType visitType);

    void visitComma(AstNode t, VisitType visitType);

    void visitCtorCall(AstNode t, VisitType visitType);

    /**
     * Ctor definitions and calls have callbacks of their own, apart from visitMethodDef and
     * visitMethodCall, and visitSuperCtorCall is separate from visitCtorCall.
     */
    void visitCtorDef(AstNode t, VisitType visitType);

    void visitDec(AstNode t, VisitType visitType);

    void visitDiv(AstNode t, VisitType visitType);

    void visitDivAssign(AstNode t, VisitType visitType);

    void visitDoWhile(AstNode t, VisitType visitType);

    void visitDot(AstNode t, VisitType visitType);

    void visitDoubleLiteral(AstNode t, VisitType visitType);

    void visitElist(AstNode t, VisitType visitType);

    void visitEllipsis(AstNode t, VisitType visitType);

    void visitEmptyStat(AstNode t, VisitType visitType);

    void visitEnum(AstNode t, VisitType visitType);

    void visitEnumConstantDef(AstNode t, VisitType visitType);

    void visitEnumDef(AstNode t, VisitType visitType);

    void visitEof(AstNode t, VisitType visitType);

    void visitEqual(AstNode t, VisitType visitType);

    void visitEsc(AstNode t, VisitType visitType);

    void visitExponent(AstNode t, VisitType visitType);

    void visitExpr(AstNode t, VisitType visitType);

    void visitExtendsClause(AstNode t, VisitType visitType);

    void visitFinal(AstNode t, VisitType visitType);

    void visitFloatLiteral(AstNode t, VisitType visitType);

    void visitFloatSuffix(AstNode t, VisitType visitType);

    /**
     * ForCondition, ForEachClause, ForInit and ForIterator each have their own callback, separate
     * from visitLiteralfor.
     */
    void visitForCondition(AstNode t, VisitType visitType);

    void visitForEachClause(AstNode t, VisitType visitType);

    void visitForInit(AstNode t, VisitType visitType);

    void visitForIterator(AstNode t, VisitType visitType);

    void visitGe(AstNode t, VisitType visitType);

    void visitGenericEnd(AstNode t, VisitType visitType);

    void visitGenericStart(AstNode t, VisitType visitType);

    void visitGt(AstNode t, VisitType visitType);

    void visitHexDigit(AstNode t, VisitType visitType);

    void visitHexDoubleLiteral(AstNode t, VisitType visitType);

    void visitHexFloatLiteral(AstNode t, VisitType visitType);

    void visitIdPart(AstNode t, VisitType visitType);

    void visitIdStart(AstNode t, VisitType visitType);

    void visitIdent(AstNode t, VisitType visitType);

    void visitImplementsClause(AstNode t, VisitType visitType);

    void visitImport(AstNode t, VisitType visitType);

    void visitInc(AstNode t, VisitType visitType);

    void visitIndexOp(AstNode t, VisitType visitType);

    void visitInstanceInit(AstNode t, VisitType visitType);

    void visitIntLiteral(AstNode t, VisitType visitType);

    void visitInterfaceDef(AstNode t, VisitType visitType);

    void visitLabeledStat(AstNode t, VisitType visitType);

    void visitLand(AstNode t, VisitType visitType);

    void visitLbrack(AstNode t, VisitType visitType);

    void visitLcurly(AstNode t, VisitType visitType);

    void visitLe(AstNode t, VisitType visitType);

    /**
     * From here to visitLiteralwhile, each callback is named Literal plus a keyword in lower case,
     * one per keyword.
     */
    void visitLiteralboolean(AstNode t, VisitType visitType);

    void visitLiteralbreak(AstNode t, VisitType visitType);

    void visitLiteralbyte(AstNode t, VisitType visitType);

    void visitLiteralcase(AstNode t, VisitType visitType);

    void visitLiteralcatch(AstNode t, VisitType visitType);

    void visitLiteralchar(AstNode t, VisitType visitType);

    void visitLiteralclass(AstNode t, VisitType visitType);

    void visitLiteralcontinue(AstNode t, VisitType visitType);

    void visitLiteraldefault(AstNode t, VisitType visitType);

    void visitLiteraldo(AstNode t, VisitType visitType);

    void visitLiteraldouble(AstNode t, VisitType visitType);

    void visitLiteralelse(AstNode t, VisitType visitType);

    void visitLiteralextends(AstNode t, VisitType visitType);

    void visitLiteralfalse(AstNode t, VisitType visitType);

    void visitLiteralfinally(AstNode t, VisitType visitType);

    void visitLiteralfloat(AstNode t, VisitType visitType);

    void visitLiteralfor(AstNode t, VisitType visitType);

    void visitLiteralif(AstNode t, VisitType visitType);

    void visitLiteralimplements(AstNode t, VisitType visitType);

    void visitLiteralimport(AstNode t, VisitType visitType);

    void visitLiteralinstanceof(AstNode t, VisitType visitType);

    void visitLiteralint(AstNode t, VisitType visitType);

    void visitLiteralinterface(AstNode t, VisitType visitType);

    void visitLiterallong(AstNode t, VisitType visitType);

    void visitLiteralnative(AstNode t, VisitType visitType);

    void visitLiteralnew(AstNode t, VisitType visitType);

    void visitLiteralnull(AstNode t, VisitType visitType);

    void visitLiteralpackage(AstNode t, VisitType visitType);

    void visitLiteralprivate(AstNode t, VisitType visitType);

    void visitLiteralprotected(AstNode t, VisitType visitType);

    void visitLiteralpublic(AstNode t, VisitType visitType);

    void visitLiteralreturn(AstNode t, VisitType visitType);

    void visitLiteralshort(AstNode t, VisitType visitType);

    void visitLiteralstatic(AstNode t, VisitType visitType);

    void visitLiteralsuper(AstNode t, VisitType visitType);

    void visitLiteralswitch(AstNode t, VisitType visitType);

    void visitLiteralsynchronized(AstNode t, VisitType visitType);

    void visitLiteralthis(AstNode t, VisitType visitType);

    void visitLiteralthrow(AstNode t, VisitType visitType);

    void visitLiteralthrows(AstNode t, VisitType visitType);

    void visitLiteraltransient(AstNode t, VisitType visitType);

    void visitLiteraltrue(AstNode t, VisitType visitType);

    void visitLiteraltry(AstNode t, VisitType visitType);

    void visitLiteralvoid(AstNode t, VisitType visitType);

    void visitLiteralvolatile(AstNode t, VisitType visitType);

    void visitLiteralwhile(AstNode t, VisitType visitType);

    void visitLnot(AstNode t, VisitType visitType);

    void visitLongLiteral(AstNode t, VisitType visitType);

    void visitLor(AstNode t, VisitType visitType);

    void visitLparen(AstNode t, VisitType visitType);

    void visitLt(AstNode t, VisitType visitType);

    void visitMethodCall(AstNode t, VisitType visitType);

    void visitMethodDef(AstNode t, VisitType visitType);

    void visitMinus(AstNode t, VisitType visitType);

    void visitMinusAssign(AstNode t, VisitType visitType);

    /**
     * The comment callbacks are spread out: visitBlockComment sits here, while
     * visitSingleLineComment, visitBlockCommentEnd, visitCommentContent,
     * visitSingleLineCommentContent and visitBlockCommentContent sit elsewhere, so check all six
     * when changing comment handling.
     */
    void visitBlockComment(AstNode t, VisitType visitType);

    void visitMod(AstNode t, VisitType visitType);

    void visitModAssign(AstNode t, VisitType visitType);

    void visitModifiers(AstNode t, VisitType visitType);

    void visitNotEqual(AstNode t, VisitType visitType);

    void visitNullTreeLookahead(AstNode t, VisitType visitType);

    void visitNumDouble(AstNode t, VisitType visitType);

    void visitNumFloat(AstNode t, VisitType visitType);

    void visitNumInt(AstNode t, VisitType visitType);

    void visitNumLong(AstNode t, VisitType visitType);

    void visitObjblock(AstNode t, VisitType visitType);

    void visitPackageDef(AstNode t, VisitType visitType);

    void visitParameterDef(AstNode t, VisitType visitType);

    void visitParameters(AstNode t, VisitType visitType);

    void visitPlus(AstNode t, VisitType visitType);

    void visitPlusAssign(AstNode t, VisitType visitType);

    void visitPostDec(AstNode t, VisitType visitType);

    void visitPostInc(AstNode t, VisitType visitType);

    void visitQuestion(AstNode t, VisitType visitType);

    void visitRbrack(AstNode t, VisitType visitType);

    void visitRcurly(AstNode t, VisitType visitType);

    void visitResource(AstNode t, VisitType visitType);

    void visitResourceSpecification(AstNode t, VisitType visitType);

    void visitResources(AstNode t, VisitType visitType);

    void visitRparen(AstNode t, VisitType visitType);

    void visitSemi(AstNode t, VisitType visitType);

    void visitSignedInteger(AstNode t, VisitType visitType);

    void visitSl(AstNode t, VisitType visitType);

    void visitSlAssign(AstNode t, VisitType visitType);

    void visitSingleLineComment(AstNode t, VisitType visitType);

    void visitSlist(AstNode t, VisitType visitType);

    void visitSr(AstNode t, VisitType visitType);

    void visitSrAssign(AstNode t, VisitType visitType);

    void visitStar(AstNode t, VisitType visitType);

    void visitStarAssign(AstNode t, VisitType visitType);

    void visitStaticImport(AstNode t, VisitType visitType);

    void visitStaticInit(AstNode t, VisitType visitType);

    void visitStdEsc(AstNode t, VisitType visitType);

    void visitStrictfp(AstNode t, VisitType visitType);

    void visitStringLiteral(AstNode t, VisitType visitType);

    void visitSuperCtorCall(AstNode t, VisitType visitType);

    void visitType(AstNode t, VisitType visitType);

    void visitTypeArgument(AstNode t, VisitType visitType);

    void visitTypeArguments(AstNode t, VisitType visitType);

    void visitTypeExtensionAnd(AstNode t, VisitType visitType);

    void visitTypeLowerBounds(AstNode t, VisitType visitType);

    void visitTypeParameter(AstNode t, VisitType visitType);

    void visitTypeParameters(AstNode t, VisitType visitType);

    void visitTypeUpperBounds(AstNode t, VisitType visitType);

    void visitTypecast(AstNode t, VisitType visitType);

    void visitUnaryMinus(AstNode t, VisitType visitType);

    void visitUnaryPlus(AstNode t, VisitType visitType);

    void visitVariableDef(AstNode t, VisitType visitType);

    void visitVocab(AstNode t, VisitType visitType);

    void visitWildcardType(AstNode t, VisitType visitType);

    void visitWs(AstNode t, VisitType visitType);

    /**
     * These three callbacks, and the comment callbacks after them, sit outside the alphabetical
     * order of the rest, so scan the whole interface when looking for a node kind.
     */
    void visitDoubleColon(AstNode t, VisitType visitType);

    void visitMethodRef(AstNode t, VisitType visitType);

    void visitLambda(AstNode t, VisitType visitType);

    void visitBlockCommentEnd(AstNode t, VisitType visitType);

    void visitCommentContent(AstNode t, VisitType visitType);

    void visitSingleLineCommentContent(AstNode t, VisitType visitType);

    void visitBlockCommentContent(AstNode t, VisitType visitType);

    void visitDefault(AstNode t, VisitType visitType);

    /**
     * Like setUp, tearDown takes no argument and returns nothing, so results of a walk must be
     * read from the implementation itself.
     */
    void tearDown();

    /**
     * PreOrderTraversal pushes a node before its opening visit and pops after its closing visit;
     * keeping that nesting here pairs each pop with the latest unmatched push.
     */
    void push(AstNode t);

    /**
     * pop returns an AstNode, which a caller can compare with the node it is leaving to catch
     * unbalanced calls.
     */
    AstNode pop();

    /**
     * The two values tell the opening call, before a node's children, from the closing call after
     * them, and each carries a lower-case label.
     */
    enum VisitType {
        OPENING_VISIT("opening"),
        CLOSING_VISIT("closing");

        /**
         * Assigned only in the constructor, so each constant keeps the label it was declared with.
         */
        private String id;

        VisitType(String id) {
            this.id = id;
        }

        /**
         * Returns "opening" or "closing", as given in the constant declarations.
         */
        public String getId() {
            return id;
        }
    }
}
