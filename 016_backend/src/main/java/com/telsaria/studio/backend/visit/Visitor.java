/*
 * Declares the callbacks of a visitor over AstNode values. The begin and end methods bracket a
 * visit, visitRoot takes a root node and getRoot returns one. There are 197 numbered step methods,
 * and each takes a node plus a VisitType. VisitType has exactly an opening and a closing value, so
 * an implementation can tell two calls for the same node and step apart. The interface holds no
 * state and has no default methods, so every implementer, such as NoOpVisitor, must supply all 201
 * methods.
 */
package com.telsaria.studio.backend.visit;

import com.telsaria.studio.backend.ast.AstNode;

/**
 * Each numbered step is its own method rather than one method with a step parameter, so the step
 * is chosen by which method is called, not by an argument.
 */
public interface Visitor {
    /**
     * Takes no arguments, so any setup it does cannot depend on the tree; an implementer needing
     * the tree must obtain it through visitRoot or the step calls.
     */
    void begin();

    /**
     * Every numbered step shares this signature; only the method name identifies the step, and the
     * node may be visited with either VisitType value.
     */
    void visitStep1(AstNode node, VisitType visitType);

    void visitStep2(AstNode node, VisitType visitType);

    void visitStep3(AstNode node, VisitType visitType);

    void visitStep4(AstNode node, VisitType visitType);

    void visitStep5(AstNode node, VisitType visitType);

    void visitStep6(AstNode node, VisitType visitType);

    /**
     * Declared here in numeric order, while NoOpVisitor places its override between steps 2 and 3;
     * implementers may order their overrides freely.
     */
    void visitStep7(AstNode node, VisitType visitType);

    void visitStep8(AstNode node, VisitType visitType);

    void visitStep9(AstNode node, VisitType visitType);

    void visitStep10(AstNode node, VisitType visitType);

    void visitStep11(AstNode node, VisitType visitType);

    void visitStep12(AstNode node, VisitType visitType);

    void visitStep13(AstNode node, VisitType visitType);

    void visitStep14(AstNode node, VisitType visitType);

    void visitStep15(AstNode node, VisitType visitType);

    void visitStep16(AstNode node, VisitType visitType);

    void visitStep17(AstNode node, VisitType visitType);

    void visitStep18(AstNode node, VisitType visitType);

    void visitStep19(AstNode node, VisitType visitType);

    void visitStep20(AstNode node, VisitType visitType);

    void visitStep21(AstNode node, VisitType visitType);

    /**
     * Adding a numbered step to this interface forces every implementer, NoOpVisitor included, to
     * add a matching override, since no default body exists.
     */
    void visitStep22(AstNode node, VisitType visitType);

    void visitStep23(AstNode node, VisitType visitType);

    void visitStep24(AstNode node, VisitType visitType);

    void visitStep25(AstNode node, VisitType visitType);

    void visitStep26(AstNode node, VisitType visitType);

    void visitStep27(AstNode node, VisitType visitType);

    void visitStep28(AstNode node, VisitType visitType);

    void visitStep29(AstNode node, VisitType visitType);

    void visitStep30(AstNode node, VisitType visitType);

    void visitStep31(AstNode node, VisitType visitType);

    void visitStep32(AstNode node, VisitType visitType);

    void visitStep33(AstNode node, VisitType visitType);

    void visitStep34(AstNode node, VisitType visitType);

    /**
     * NoOpVisitor declares step 35 after steps 36 and 37; the interface order shown here is what
     * the numbering follows.
     */
    void visitStep35(AstNode node, VisitType visitType);

    void visitStep36(AstNode node, VisitType visitType);

    void visitStep37(AstNode node, VisitType visitType);

    void visitStep38(AstNode node, VisitType visitType);

    void visitStep39(AstNode node, VisitType visitType);

    void visitStep40(AstNode node, VisitType visitType);

    void visitStep41(AstNode node, VisitType visitType);

    void visitStep42(AstNode node, VisitType visitType);

    void visitStep43(AstNode node, VisitType visitType);

    void visitStep44(AstNode node, VisitType visitType);

    void visitStep45(AstNode node, VisitType visitType);

    void visitStep46(AstNode node, VisitType visitType);

    void visitStep47(AstNode node, VisitType visitType);

    void visitStep48(AstNode node, VisitType visitType);

    void visitStep49(AstNode node, VisitType visitType);

    /**
     * The void return means a step cannot report a result to its caller; an implementer must keep
     * any outcome in its own state.
     */
    void visitStep50(AstNode node, VisitType visitType);

    void visitStep51(AstNode node, VisitType visitType);

    void visitStep52(AstNode node, VisitType visitType);

    void visitStep53(AstNode node, VisitType visitType);

    void visitStep54(AstNode node, VisitType visitType);

    void visitStep55(AstNode node, VisitType visitType);

    void visitStep56(AstNode node, VisitType visitType);

    void visitStep57(AstNode node, VisitType visitType);

    void visitStep58(AstNode node, VisitType visitType);

    void visitStep59(AstNode node, VisitType visitType);

    void visitStep60(AstNode node, VisitType visitType);

    void visitStep61(AstNode node, VisitType visitType);

    void visitStep62(AstNode node, VisitType visitType);

    void visitStep63(AstNode node, VisitType visitType);

    void visitStep64(AstNode node, VisitType visitType);

    void visitStep65(AstNode node, VisitType visitType);

    /**
     * Steps 64, 65 and 66 appear in numeric order here, unlike in NoOpVisitor; the signatures are
     * identical, so either order satisfies the interface.
     */
    void visitStep66(AstNode node, VisitType visitType);

    void visitStep67(AstNode node, VisitType visitType);

    void visitStep68(AstNode node, VisitType visitType);

    void visitStep69(AstNode node, VisitType visitType);

    void visitStep70(AstNode node, VisitType visitType);

    void visitStep71(AstNode node, VisitType visitType);

    void visitStep72(AstNode node, VisitType visitType);

    /**
     * Step 73 takes the same parameters as step 72; NoOpVisitor lists them the other way round
     * without any change in behaviour.
     */
    void visitStep73(AstNode node, VisitType visitType);

    void visitStep74(AstNode node, VisitType visitType);

    void visitStep75(AstNode node, VisitType visitType);

    void visitStep76(AstNode node, VisitType visitType);

    void visitStep77(AstNode node, VisitType visitType);

    void visitStep78(AstNode node, VisitType visitType);

    void visitStep79(AstNode node, VisitType visitType);

    void visitStep80(AstNode node, VisitType visitType);

    void visitStep81(AstNode node, VisitType visitType);

    void visitStep82(AstNode node, VisitType visitType);

    void visitStep83(AstNode node, VisitType visitType);

    void visitStep84(AstNode node, VisitType visitType);

    void visitStep85(AstNode node, VisitType visitType);

    void visitStep86(AstNode node, VisitType visitType);

    void visitStep87(AstNode node, VisitType visitType);

    void visitStep88(AstNode node, VisitType visitType);

    void visitStep89(AstNode node, VisitType visitType);

    void visitStep90(AstNode node, VisitType visitType);

    void visitStep91(AstNode node, VisitType visitType);

    void visitStep92(AstNode node, VisitType visitType);

    void visitStep93(AstNode node, VisitType visitType);

    void visitStep94(AstNode node, VisitType visitType);

    void visitStep95(AstNode node, VisitType visitType);

    void visitStep96(AstNode node, VisitType visitType);

    void visitStep97(AstNode node, VisitType visitType);

    void visitStep98(AstNode node, VisitType visitType);

    void visitStep99(AstNode node, VisitType visitType);

    /**
     * The numbers simply count upward, from 1 to 197 without a gap, so an implementer can check
     * completeness by counting overrides.
     */
    void visitStep100(AstNode node, VisitType visitType);

    void visitStep101(AstNode node, VisitType visitType);

    void visitStep102(AstNode node, VisitType visitType);

    void visitStep103(AstNode node, VisitType visitType);

    void visitStep104(AstNode node, VisitType visitType);

    void visitStep105(AstNode node, VisitType visitType);

    void visitStep106(AstNode node, VisitType visitType);

    void visitStep107(AstNode node, VisitType visitType);

    void visitStep108(AstNode node, VisitType visitType);

    void visitStep109(AstNode node, VisitType visitType);

    void visitStep110(AstNode node, VisitType visitType);

    void visitStep111(AstNode node, VisitType visitType);

    void visitStep112(AstNode node, VisitType visitType);

    void visitStep113(AstNode node, VisitType visitType);

    void visitStep114(AstNode node, VisitType visitType);

    void visitStep115(AstNode node, VisitType visitType);

    void visitStep116(AstNode node, VisitType visitType);

    void visitStep117(AstNode node, VisitType visitType);

    void visitStep118(AstNode node, VisitType visitType);

    void visitStep119(AstNode node, VisitType visitType);

    void visitStep120(AstNode node, VisitType visitType);

    void visitStep121(AstNode node, VisitType visitType);

    void visitStep122(AstNode node, VisitType visitType);

    void visitStep123(AstNode node, VisitType visitType);

    void visitStep124(AstNode node, VisitType visitType);

    void visitStep125(AstNode node, VisitType visitType);

    void visitStep126(AstNode node, VisitType visitType);

    void visitStep127(AstNode node, VisitType visitType);

    void visitStep128(AstNode node, VisitType visitType);

    void visitStep129(AstNode node, VisitType visitType);

    void visitStep130(AstNode node, VisitType visitType);

    void visitStep131(AstNode node, VisitType visitType);

    void visitStep132(AstNode node, VisitType visitType);

    void visitStep133(AstNode node, VisitType visitType);

    void visitStep134(AstNode node, VisitType visitType);

    void visitStep135(AstNode node, VisitType visitType);

    void visitStep136(AstNode node, VisitType visitType);

    /**
     * Step 137 is declared after step 136 here, while NoOpVisitor swaps the two; dispatch is by
     * name, so the order is irrelevant.
     */
    void visitStep137(AstNode node, VisitType visitType);

    void visitStep138(AstNode node, VisitType visitType);

    void visitStep139(AstNode node, VisitType visitType);

    void visitStep140(AstNode node, VisitType visitType);

    void visitStep141(AstNode node, VisitType visitType);

    void visitStep142(AstNode node, VisitType visitType);

    void visitStep143(AstNode node, VisitType visitType);

    void visitStep144(AstNode node, VisitType visitType);

    void visitStep145(AstNode node, VisitType visitType);

    void visitStep146(AstNode node, VisitType visitType);

    /**
     * Step 147 follows step 146 here; NoOpVisitor declares them the other way round, again with no
     * effect on which method runs.
     */
    void visitStep147(AstNode node, VisitType visitType);

    void visitStep148(AstNode node, VisitType visitType);

    void visitStep149(AstNode node, VisitType visitType);

    void visitStep150(AstNode node, VisitType visitType);

    void visitStep151(AstNode node, VisitType visitType);

    void visitStep152(AstNode node, VisitType visitType);

    void visitStep153(AstNode node, VisitType visitType);

    void visitStep154(AstNode node, VisitType visitType);

    void visitStep155(AstNode node, VisitType visitType);

    void visitStep156(AstNode node, VisitType visitType);

    void visitStep157(AstNode node, VisitType visitType);

    void visitStep158(AstNode node, VisitType visitType);

    void visitStep159(AstNode node, VisitType visitType);

    void visitStep160(AstNode node, VisitType visitType);

    void visitStep161(AstNode node, VisitType visitType);

    void visitStep162(AstNode node, VisitType visitType);

    void visitStep163(AstNode node, VisitType visitType);

    /**
     * Step 164 sits after step 163 in this interface; NoOpVisitor declares it before step 162.
     */
    void visitStep164(AstNode node, VisitType visitType);

    void visitStep165(AstNode node, VisitType visitType);

    void visitStep166(AstNode node, VisitType visitType);

    void visitStep167(AstNode node, VisitType visitType);

    void visitStep168(AstNode node, VisitType visitType);

    void visitStep169(AstNode node, VisitType visitType);

    void visitStep170(AstNode node, VisitType visitType);

    void visitStep171(AstNode node, VisitType visitType);

    void visitStep172(AstNode node, VisitType visitType);

    void visitStep173(AstNode node, VisitType visitType);

    void visitStep174(AstNode node, VisitType visitType);

    void visitStep175(AstNode node, VisitType visitType);

    void visitStep176(AstNode node, VisitType visitType);

    void visitStep177(AstNode node, VisitType visitType);

    void visitStep178(AstNode node, VisitType visitType);

    void visitStep179(AstNode node, VisitType visitType);

    void visitStep180(AstNode node, VisitType visitType);

    void visitStep181(AstNode node, VisitType visitType);

    void visitStep182(AstNode node, VisitType visitType);

    /**
     * NoOpVisitor declares step 183 right after step 175, yet it still overrides this declaration,
     * since position never enters into overriding.
     */
    void visitStep183(AstNode node, VisitType visitType);

    void visitStep184(AstNode node, VisitType visitType);

    void visitStep185(AstNode node, VisitType visitType);

    void visitStep186(AstNode node, VisitType visitType);

    void visitStep187(AstNode node, VisitType visitType);

    void visitStep188(AstNode node, VisitType visitType);

    void visitStep189(AstNode node, VisitType visitType);

    void visitStep190(AstNode node, VisitType visitType);

    void visitStep191(AstNode node, VisitType visitType);

    void visitStep192(AstNode node, VisitType visitType);

    void visitStep193(AstNode node, VisitType visitType);

    void visitStep194(AstNode node, VisitType visitType);

    void visitStep195(AstNode node, VisitType visitType);

    /**
     * The last numbered step that NoOpVisitor forwards; after it only visitStep197 remains, which
     * in that class does nothing.
     */
    void visitStep196(AstNode node, VisitType visitType);

    /**
     * In NoOpVisitor every other numbered step ends up here, so in that class and its subclasses
     * this method also serves as the catch-all for unhandled steps.
     */
    void visitStep197(AstNode node, VisitType visitType);

    /**
     * Takes no arguments and returns nothing, so any result of a visit must be read afterwards
     * through getRoot or the implementer's own methods.
     */
    void end();

    /**
     * Has no VisitType parameter, so unlike the step methods it cannot mark an opening or a
     * closing call.
     */
    void visitRoot(AstNode node);

    /**
     * NoOpVisitor returns null here, so code using this interface must be ready for a null root
     * from at least that implementation.
     */
    AstNode getRoot();
}
