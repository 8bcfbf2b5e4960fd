package com.telsaria.studio.backend.visit;

/**
 * Callback contract with begin, 197 numbered steps, end, and the visitRoot and getRoot pair. Every
 * step has the same signature, so the compiler cannot catch a call to the wrong step number. A
 * class that implements this directly must supply all 202 methods. Adding a step here also breaks
 * NoOpVisitor until it gains a matching method.
 */
public interface Visitor {
    /**
     * Takes no node and returns nothing, so any state it prepares has to live in the implementing
     * object.
     */
    void begin();

    /**
     * Each step gets the node and a VisitType, which is either OPENING_VISIT or CLOSING_VISIT. An
     * implementation that should act once per node must test visitType, or it acts for both
     * values. A switch on a null visitType throws NullPointerException.
     */
    void visitStep1(Node node, VisitType visitType);

    void visitStep2(Node node, VisitType visitType);

    void visitStep3(Node node, VisitType visitType);

    void visitStep4(Node node, VisitType visitType);

    void visitStep5(Node node, VisitType visitType);

    void visitStep6(Node node, VisitType visitType);

    void visitStep7(Node node, VisitType visitType);

    void visitStep8(Node node, VisitType visitType);

    void visitStep9(Node node, VisitType visitType);

    void visitStep10(Node node, VisitType visitType);

    void visitStep11(Node node, VisitType visitType);

    void visitStep12(Node node, VisitType visitType);

    void visitStep13(Node node, VisitType visitType);

    void visitStep14(Node node, VisitType visitType);

    void visitStep15(Node node, VisitType visitType);

    void visitStep16(Node node, VisitType visitType);

    void visitStep17(Node node, VisitType visitType);

    void visitStep18(Node node, VisitType visitType);

    void visitStep19(Node node, VisitType visitType);

    void visitStep20(Node node, VisitType visitType);

    void visitStep21(Node node, VisitType visitType);

    void visitStep22(Node node, VisitType visitType);

    void visitStep23(Node node, VisitType visitType);

    void visitStep24(Node node, VisitType visitType);

    void visitStep25(Node node, VisitType visitType);

    void visitStep26(Node node, VisitType visitType);

    void visitStep27(Node node, VisitType visitType);

    void visitStep28(Node node, VisitType visitType);

    void visitStep29(Node node, VisitType visitType);

    void visitStep30(Node node, VisitType visitType);

    void visitStep31(Node node, VisitType visitType);

    void visitStep32(Node node, VisitType visitType);

    void visitStep33(Node node, VisitType visitType);

    void visitStep34(Node node, VisitType visitType);

    void visitStep35(Node node, VisitType visitType);

    void visitStep36(Node node, VisitType visitType);

    void visitStep37(Node node, VisitType visitType);

    void visitStep38(Node node, VisitType visitType);

    void visitStep39(Node node, VisitType visitType);

    void visitStep40(Node node, VisitType visitType);

    void visitStep41(Node node, VisitType visitType);

    void visitStep42(Node node, VisitType visitType);

    void visitStep43(Node node, VisitType visitType);

    void visitStep44(Node node, VisitType visitType);

    void visitStep45(Node node, VisitType visitType);

    void visitStep46(Node node, VisitType visitType);

    void visitStep47(Node node, VisitType visitType);

    void visitStep48(Node node, VisitType visitType);

    void visitStep49(Node node, VisitType visitType);

    void visitStep50(Node node, VisitType visitType);

    void visitStep51(Node node, VisitType visitType);

    void visitStep52(Node node, VisitType visitType);

    void visitStep53(Node node, VisitType visitType);

    void visitStep54(Node node, VisitType visitType);

    void visitStep55(Node node, VisitType visitType);

    void visitStep56(Node node, VisitType visitType);

    void visitStep57(Node node, VisitType visitType);

    void visitStep58(Node node, VisitType visitType);

    void visitStep59(Node node, VisitType visitType);

    void visitStep60(Node node, VisitType visitType);

    void visitStep61(Node node, VisitType visitType);

    void visitStep62(Node node, VisitType visitType);

    void visitStep63(Node node, VisitType visitType);

    void visitStep64(Node node, VisitType visitType);

    void visitStep65(Node node, VisitType visitType);

    void visitStep66(Node node, VisitType visitType);

    void visitStep67(Node node, VisitType visitType);

    void visitStep68(Node node, VisitType visitType);

    void visitStep69(Node node, VisitType visitType);

    void visitStep70(Node node, VisitType visitType);

    void visitStep71(Node node, VisitType visitType);

    void visitStep72(Node node, VisitType visitType);

    void visitStep73(Node node, VisitType visitType);

    void visitStep74(Node node, VisitType visitType);

    void visitStep75(Node node, VisitType visitType);

    void visitStep76(Node node, VisitType visitType);

    void visitStep77(Node node, VisitType visitType);

    void visitStep78(Node node, VisitType visitType);

    void visitStep79(Node node, VisitType visitType);

    void visitStep80(Node node, VisitType visitType);

    void visitStep81(Node node, VisitType visitType);

    void visitStep82(Node node, VisitType visitType);

    void visitStep83(Node node, VisitType visitType);

    void visitStep84(Node node, VisitType visitType);

    void visitStep85(Node node, VisitType visitType);

    void visitStep86(Node node, VisitType visitType);

    void visitStep87(Node node, VisitType visitType);

    void visitStep88(Node node, VisitType visitType);

    void visitStep89(Node node, VisitType visitType);

    void visitStep90(Node node, VisitType visitType);

    void visitStep91(Node node, VisitType visitType);

    void visitStep92(Node node, VisitType visitType);

    void visitStep93(Node node, VisitType visitType);

    void visitStep94(Node node, VisitType visitType);

    void visitStep95(Node node, VisitType visitType);

    void visitStep96(Node node, VisitType visitType);

    /**
     * Last numbered step. NoOpVisitor routes steps 1 to 196 into this one, so its meaning there is
     * "any step not handled elsewhere".
     */
    void visitStep97(Node node, VisitType visitType);

    void visitStep98(Node node, VisitType visitType);

    void visitStep99(Node node, VisitType visitType);

    void visitStep100(Node node, VisitType visitType);

    void visitStep101(Node node, VisitType visitType);

    void visitStep102(Node node, VisitType visitType);

    void visitStep103(Node node, VisitType visitType);

    void visitStep104(Node node, VisitType visitType);

    void visitStep105(Node node, VisitType visitType);

    void visitStep106(Node node, VisitType visitType);

    void visitStep107(Node node, VisitType visitType);

    void visitStep108(Node node, VisitType visitType);

    void visitStep109(Node node, VisitType visitType);

    void visitStep110(Node node, VisitType visitType);

    void visitStep111(Node node, VisitType visitType);

    void visitStep112(Node node, VisitType visitType);

    void visitStep113(Node node, VisitType visitType);

    void visitStep114(Node node, VisitType visitType);

    void visitStep115(Node node, VisitType visitType);

    void visitStep116(Node node, VisitType visitType);

    void visitStep117(Node node, VisitType visitType);

    void visitStep118(Node node, VisitType visitType);

    void visitStep119(Node node, VisitType visitType);

    void visitStep120(Node node, VisitType visitType);

    void visitStep121(Node node, VisitType visitType);

    void visitStep122(Node node, VisitType visitType);

    void visitStep123(Node node, VisitType visitType);

    void visitStep124(Node node, VisitType visitType);

    void visitStep125(Node node, VisitType visitType);

    void visitStep126(Node node, VisitType visitType);

    void visitStep127(Node node, VisitType visitType);

    void visitStep128(Node node, VisitType visitType);

    void visitStep129(Node node, VisitType visitType);

    void visitStep130(Node node, VisitType visitType);

    void visitStep131(Node node, VisitType visitType);

    void visitStep132(Node node, VisitType visitType);

    void visitStep133(Node node, VisitType visitType);

    void visitStep134(Node node, VisitType visitType);

    void visitStep135(Node node, VisitType visitType);

    void visitStep136(Node node, VisitType visitType);

    void visitStep137(Node node, VisitType visitType);

    void visitStep138(Node node, VisitType visitType);

    void visitStep139(Node node, VisitType visitType);

    void visitStep140(Node node, VisitType visitType);

    void visitStep141(Node node, VisitType visitType);

    void visitStep142(Node node, VisitType visitType);

    void visitStep143(Node node, VisitType visitType);

    void visitStep144(Node node, VisitType visitType);

    void visitStep145(Node node, VisitType visitType);

    void visitStep146(Node node, VisitType visitType);

    void visitStep147(Node node, VisitType visitType);

    void visitStep148(Node node, VisitType visitType);

    void visitStep149(Node node, VisitType visitType);

    void visitStep150(Node node, VisitType visitType);

    void visitStep151(Node node, VisitType visitType);

    void visitStep152(Node node, VisitType visitType);

    void visitStep153(Node node, VisitType visitType);

    void visitStep154(Node node, VisitType visitType);

    void visitStep155(Node node, VisitType visitType);

    void visitStep156(Node node, VisitType visitType);

    void visitStep157(Node node, VisitType visitType);

    void visitStep158(Node node, VisitType visitType);

    void visitStep159(Node node, VisitType visitType);

    void visitStep160(Node node, VisitType visitType);

    void visitStep161(Node node, VisitType visitType);

    void visitStep162(Node node, VisitType visitType);

    void visitStep163(Node node, VisitType visitType);

    void visitStep164(Node node, VisitType visitType);

    void visitStep165(Node node, VisitType visitType);

    void visitStep166(Node node, VisitType visitType);

    void visitStep167(Node node, VisitType visitType);

    void visitStep168(Node node, VisitType visitType);

    void visitStep169(Node node, VisitType visitType);

    void visitStep170(Node node, VisitType visitType);

    void visitStep171(Node node, VisitType visitType);

    void visitStep172(Node node, VisitType visitType);

    void visitStep173(Node node, VisitType visitType);

    void visitStep174(Node node, VisitType visitType);

    void visitStep175(Node node, VisitType visitType);

    void visitStep176(Node node, VisitType visitType);

    void visitStep177(Node node, VisitType visitType);

    void visitStep178(Node node, VisitType visitType);

    void visitStep179(Node node, VisitType visitType);

    void visitStep180(Node node, VisitType visitType);

    void visitStep181(Node node, VisitType visitType);

    void visitStep182(Node node, VisitType visitType);

    void visitStep183(Node node, VisitType visitType);

    void visitStep184(Node node, VisitType visitType);

    void visitStep185(Node node, VisitType visitType);

    void visitStep186(Node node, VisitType visitType);

    void visitStep187(Node node, VisitType visitType);

    void visitStep188(Node node, VisitType visitType);

    void visitStep189(Node node, VisitType visitType);

    void visitStep190(Node node, VisitType visitType);

    void visitStep191(Node node, VisitType visitType);

    void visitStep192(Node node, VisitType visitType);

    void visitStep193(Node node, VisitType visitType);

    void visitStep194(Node node, VisitType visitType);

    void visitStep195(Node node, VisitType visitType);

    void visitStep196(Node node, VisitType visitType);

    void visitStep197(Node node, VisitType visitType);

    /**
     * Counterpart of begin, also without arguments.
     */
    void end();

    /**
     * Has no VisitType parameter, so it cannot tell an opening visit from a closing one, unlike
     * the step methods.
     */
    void visitRoot(Node node);

    /**
     * May return null: NoOpVisitor returns null. Callers must handle null unless the concrete
     * visitor is known to override this.
     */
    Node getRoot();
}
