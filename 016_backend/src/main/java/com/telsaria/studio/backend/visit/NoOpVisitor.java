package com.telsaria.studio.backend.visit;

/**
 * Base class that implements every Visitor method, so subclasses override only the callbacks they
 * need. Steps 1 to 196 all forward to visitStep197, whose body is empty. On a plain NoOpVisitor,
 * every call therefore ends without effect. Because of this chain, overriding visitStep197 alone
 * gives one catch-all hook for every step that is not overridden separately. Overriding a single
 * step replaces its forward, so that step no longer reaches visitStep197 unless the override calls
 * super. When a step is added to Visitor, it must also be added here, because this class is
 * concrete and will not compile otherwise. It should forward to visitStep197 like the others to
 * keep the catch-all complete.
 */
public class NoOpVisitor implements Visitor {

    /**
     * Empty, so subclasses need not call super.begin().
     */
    @Override
    public void begin() {

    }

    /**
     * Node and visitType pass on unchanged, so a catch-all override of visitStep197 sees the same
     * arguments a direct override of this step would. There is no null check: a null node or
     * visitType travels to visitStep197, and the empty body there accepts it.
     */
    @Override
    public void visitStep1(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Same forward as every other numbered step below 197. An override that still wants the
     * catch-all to run must call super.
     */
    @Override
    public void visitStep2(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Declarations below are not in numeric order; for example, 7 comes before 3, 35 after 37, 66
     * before 64, and 183 before 176. Order has no effect in Java. When checking that a step
     * forwards, search by method name instead of reading in sequence.
     */
    @Override
    public void visitStep7(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Forwards like its neighbours, even though it is declared after step 7.
     */
    @Override
    public void visitStep3(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep4(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep5(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep6(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep8(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep9(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep10(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep11(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep12(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep13(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep14(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep15(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep16(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep17(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep18(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep19(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep20(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep21(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep22(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep23(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep24(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep25(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep26(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep27(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep28(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep29(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep30(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep31(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep32(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep33(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep34(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 36 and 37 are declared before 35; all three forward the same way.
     */
    @Override
    public void visitStep36(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep37(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep35(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep38(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep39(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep40(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep41(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep42(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep43(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep44(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep45(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep46(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep47(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep48(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep49(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep50(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep51(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep52(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep53(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep54(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep55(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep56(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep57(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep58(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep59(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep60(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep61(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep62(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep63(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 66 is declared before 64 and 65; all three forward the same way.
     */
    @Override
    public void visitStep66(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep64(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep65(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep67(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep68(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep69(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep70(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep71(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 73 is declared before 72; both forward the same way.
     */
    @Override
    public void visitStep73(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep72(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep74(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep75(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep76(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep77(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep78(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep79(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep80(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep81(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep82(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep83(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep84(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep85(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep86(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep87(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep88(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep89(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep90(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep91(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep92(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep93(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep94(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep95(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep96(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep97(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep98(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep99(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep100(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep101(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep102(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep103(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep104(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep105(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep106(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep107(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep108(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep109(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep110(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep111(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep112(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep113(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep114(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep115(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep116(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep117(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep118(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep119(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep120(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep121(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep122(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep123(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep124(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep125(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep126(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep127(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep128(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep129(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep130(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep131(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep132(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep133(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep134(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep135(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 137 is declared before 136; both forward the same way.
     */
    @Override
    public void visitStep137(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep136(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep138(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep139(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep140(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep141(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep142(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep143(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep144(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep145(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 147 is declared before 146; both forward the same way.
     */
    @Override
    public void visitStep147(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep146(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep148(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep149(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep150(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep151(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep152(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep153(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep154(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep155(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep156(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep157(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep158(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep159(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep160(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep161(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 164 is declared before 162 and 163; all three forward the same way.
     */
    @Override
    public void visitStep164(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep162(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep163(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep165(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep166(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep167(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep168(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep169(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep170(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep171(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep172(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep173(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep174(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep175(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * 183 is declared among 175 and 176, away from 182 and 184; it forwards the same way.
     */
    @Override
    public void visitStep183(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep176(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep177(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep178(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep179(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep180(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep181(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep182(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep184(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep185(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep186(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep187(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep188(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep189(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep190(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep191(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep192(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep193(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep194(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    @Override
    public void visitStep195(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Last forwarding step. Every step from 1 to 196 now ends in visitStep197.
     */
    @Override
    public void visitStep196(Node node, VisitType visitType) {
        visitStep197(node, visitType);
    }

    /**
     * Sink for all other steps, and empty here. An override that calls one of visitStep1 to
     * visitStep196 which is still inherited would loop back here without end, ending in
     * StackOverflowError. To reuse another step's logic, call a helper method instead of the step.
     */
    @Override
    public void visitStep197(Node node, VisitType visitType) {

    }

    /**
     * Empty, so subclasses need not call super.end().
     */
    @Override
    public void end() {

    }

    /**
     * The node is discarded; getRoot below does not return it. A subclass that wants the two to
     * agree must override both.
     */
    @Override
    public void visitRoot(Node node) {

    }

    @Override
    public Node getRoot() {
        // Always null here, even after visitRoot was called. Callers of getRoot on a NoOpVisitor
        // must not dereference the result.
        return null;
    }
}
