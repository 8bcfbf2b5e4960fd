/*
 * Implements every Visitor callback so that it does nothing. Each of visitStep1 through
 * visitStep196 hands its node and visit type, unchanged, to visitStep197, whose body is empty. The
 * begin, end and visitRoot methods are empty as well, and getRoot returns null. A subclass can
 * override only the steps it needs and inherit silence for the rest. It can also override
 * visitStep197 alone to receive every numbered step it does not override itself, because each
 * forwarding call dispatches on the runtime object. The class has no fields, so the order or
 * number of calls leaves nothing behind between them.
 */
package com.telsaria.studio.backend.visit;

import com.telsaria.studio.backend.ast.AstNode;

/**
 * Declares no constructor and no fields, so the implicit no-argument constructor is all a subclass
 * inherits, and two instances always behave identically.
 */
public class NoOpVisitor implements Visitor {

    /**
     * Empty, so a walk started with this visitor prepares nothing; a subclass that needs setup
     * before its first step call must override begin itself.
     */
    @Override
    public void begin() {

    }

    /**
     * Forwards rather than returning at once, so a subclass that overrides only visitStep197 still
     * sees this step; for example visitStep1(n, OPENING_VISIT) becomes visitStep197(n,
     * OPENING_VISIT) and then returns with nothing changed.
     */
    @Override
    public void visitStep1(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The visit type passes through untouched, so a CLOSING_VISIT arriving here reaches
     * visitStep197 as CLOSING_VISIT and is never turned into an opening call.
     */
    @Override
    public void visitStep2(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Sits between steps 2 and 3 in the source; Java matches overrides by name and signature, so
     * this position has no effect on which call reaches which method.
     */
    @Override
    public void visitStep7(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * If a subclass overrides this method, step 3 no longer reaches visitStep197 unless the
     * override calls super.visitStep3, which then dispatches to the subclass's own visitStep197.
     */
    @Override
    public void visitStep3(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The node is not checked for null; it is handed on as is, and the empty visitStep197 of this
     * class ignores it, so a null node raises nothing here.
     */
    @Override
    public void visitStep4(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Returns nothing and touches no state, so calling step 5 any number of times, interleaved
     * with other steps, leaves this visitor exactly as it was.
     */
    @Override
    public void visitStep5(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep6(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 8 follows step 7 only by number; the out-of-place step 7 above does not change the
     * order of execution, which callers alone decide.
     */
    @Override
    public void visitStep8(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep9(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The same one-line body as every other numbered step, so in this class a step-10 call cannot
     * be told apart from any other step once it reaches visitStep197.
     */
    @Override
    public void visitStep10(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep11(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep12(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep13(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep14(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep15(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep16(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep17(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep18(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Any code added here in this class would run before visitStep197 for step 19 only, since each
     * step reaches the sink through its own separate method.
     */
    @Override
    public void visitStep19(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep20(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep21(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep22(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep23(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep24(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep25(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep26(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep27(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep28(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Overriding visitStep197 in a subclass makes it receive step 29 together with every other
     * step not overridden, but with no indication of which step number sent the call.
     */
    @Override
    public void visitStep29(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep30(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep31(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep32(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep33(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep34(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Steps 36 and 37 are declared before step 35; because dispatch goes by method name, the
     * placement matters only to readers of the source.
     */
    @Override
    public void visitStep36(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep37(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 35 forwards exactly like its neighbours; moving it back into numeric order would change
     * nothing at run time.
     */
    @Override
    public void visitStep35(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep38(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep39(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep40(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep41(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep42(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep43(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Forwarding adds one extra call per step, so a deep chain of overrides in a subclass still
     * ends at a single empty method, with no recursion back into the numbered steps.
     */
    @Override
    public void visitStep44(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep45(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep46(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep47(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep48(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep49(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep50(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep51(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep52(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep53(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep54(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Both arguments go on in the same order they arrive, so node and visitType are never swapped
     * between the numbered step and visitStep197.
     */
    @Override
    public void visitStep55(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep56(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep57(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep58(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep59(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep60(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep61(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep62(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep63(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 66 is declared ahead of steps 64 and 65; each of the three still forwards to
     * visitStep197 on its own.
     */
    @Override
    public void visitStep66(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep64(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep65(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep67(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep68(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep69(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep70(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep71(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 73 appears before step 72, an ordering in the source only; both methods hand the same
     * arguments to visitStep197.
     */
    @Override
    public void visitStep73(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep72(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep74(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep75(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep76(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep77(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep78(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep79(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep80(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep81(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep82(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep83(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep84(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * A subclass wanting step 85 to do work and still reach its own visitStep197 can call
     * super.visitStep85, which forwards to that override through dynamic dispatch.
     */
    @Override
    public void visitStep85(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep86(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep87(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep88(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep89(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep90(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep91(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep92(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep93(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep94(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep95(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep96(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep97(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep98(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep99(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The numbering has no gaps from 1 to 197, so every numbered callback of Visitor is overridden
     * here and this class is not abstract.
     */
    @Override
    public void visitStep100(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep101(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep102(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep103(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep104(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep105(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep106(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep107(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep108(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep109(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep110(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep111(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep112(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep113(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep114(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Nothing is recorded about the node, so a later getRoot call cannot return anything learned
     * from step 115.
     */
    @Override
    public void visitStep115(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep116(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep117(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep118(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep119(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep120(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep121(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep122(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep123(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep124(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * An exception thrown by a subclass's visitStep197 would propagate out through this method
     * unchanged, because the forwarding call has no try or catch around it.
     */
    @Override
    public void visitStep125(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep126(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep127(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep128(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep129(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep130(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep131(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep132(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep133(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep134(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep135(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 137 is declared before step 136; both forward identically, so swapping them back into
     * numeric order is harmless.
     */
    @Override
    public void visitStep137(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep136(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep138(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep139(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep140(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep141(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep142(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep143(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep144(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep145(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 147 precedes step 146 in the source, with no effect on behaviour since each method body
     * is the same single forwarding call.
     */
    @Override
    public void visitStep147(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep146(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep148(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep149(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep150(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep151(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep152(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep153(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep154(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep155(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep156(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep157(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep158(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep159(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep160(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep161(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 164 is declared before steps 162 and 163, and step 183 further down sits between 175
     * and 176; neither placement affects dispatch.
     */
    @Override
    public void visitStep164(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep162(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep163(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep165(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep166(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep167(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep168(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep169(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep170(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep171(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep172(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep173(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep174(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep175(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Step 183 forwards like the rest, so a subclass overriding visitStep197 receives it while the
     * steps around it are also forwarded.
     */
    @Override
    public void visitStep183(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep176(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep177(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep178(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep179(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep180(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep181(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep182(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Because no shared state exists, concurrent calls on one instance of this class cannot
     * interfere with each other through these methods.
     */
    @Override
    public void visitStep184(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep185(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep186(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep187(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep188(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep189(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Like every numbered step, step 190 passes OPENING_VISIT and CLOSING_VISIT on alike, so a
     * subclass sink must check visitType itself if it needs to separate them.
     */
    @Override
    public void visitStep190(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep191(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep192(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep193(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep194(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep195(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The last forwarding step; after it only visitStep197 remains, which forwards nowhere.
     */
    @Override
    public void visitStep196(AstNode node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * The sink for visitStep1 through visitStep196 in this class. It is left empty so that an
     * unhandled step does nothing, and so that overriding it gives a subclass one place to catch
     * all the steps it does not handle.
     */
    @Override
    public void visitStep197(AstNode node, VisitType visitType) {

    }

    /**
     * Empty, so finishing a walk flushes and releases nothing; a subclass that builds output
     * during steps must override end to complete it.
     */
    @Override
    public void end() {

    }

    /**
     * Takes no visit type and does not forward to visitStep197, so overriding the sink does not
     * capture root visits; a subclass must override visitRoot separately.
     */
    @Override
    public void visitRoot(AstNode node) {

    }

    /**
     * The node given to visitRoot is never stored, so this method has nothing to return.
     */
    @Override
    public AstNode getRoot() {
        // Always null in this class, so any caller of getRoot on a NoOpVisitor, or on a subclass
        // that does not override it, must handle a null result.
        return null;
    }
}
