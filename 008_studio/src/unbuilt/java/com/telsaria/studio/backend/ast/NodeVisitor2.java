/*
 * Declares a callback interface over Node2 trees: a no-argument begin and end, 197 numbered visit
 * methods that each receive a Node2 and a NodeContext, a visitRoot that receives only a Node2, and
 * a root accessor that returns one. Every method except root returns void, so an implementation
 * keeps whatever it builds during a walk in its own fields and exposes it through its own members
 * or through root. None of the 201 methods has a default body, so each implementing class must
 * supply all of them, and adding a member here breaks every existing implementation until it is
 * updated.
 */
package com.telsaria.studio.backend.ast;

public interface NodeVisitor2 {
    /**
     * Takes no node and returns nothing, so any setup it performs can only touch the
     * implementation's own state; nothing in the interface itself enforces calling it before the
     * visit methods.
     */
    void begin();

    /**
     * The numbered visit methods share one signature, so the number in the name is the only thing
     * telling them apart; an implementation that wants to treat several alike has to forward them
     * to a common helper itself. The NodeContext argument is the only per-call information passed
     * besides the node.
     */
    void visitNode1(Node2 node, NodeContext context);

    void visitNode2(Node2 node, NodeContext context);

    void visitNode3(Node2 node, NodeContext context);

    void visitNode4(Node2 node, NodeContext context);

    void visitNode5(Node2 node, NodeContext context);

    void visitNode6(Node2 node, NodeContext context);

    void visitNode7(Node2 node, NodeContext context);

    void visitNode8(Node2 node, NodeContext context);

    void visitNode9(Node2 node, NodeContext context);

    void visitNode10(Node2 node, NodeContext context);

    void visitNode11(Node2 node, NodeContext context);

    void visitNode12(Node2 node, NodeContext context);

    void visitNode13(Node2 node, NodeContext context);

    void visitNode14(Node2 node, NodeContext context);

    void visitNode15(Node2 node, NodeContext context);

    void visitNode16(Node2 node, NodeContext context);

    void visitNode17(Node2 node, NodeContext context);

    void visitNode18(Node2 node, NodeContext context);

    void visitNode19(Node2 node, NodeContext context);

    void visitNode20(Node2 node, NodeContext context);

    void visitNode21(Node2 node, NodeContext context);

    void visitNode22(Node2 node, NodeContext context);

    void visitNode23(Node2 node, NodeContext context);

    void visitNode24(Node2 node, NodeContext context);

    void visitNode25(Node2 node, NodeContext context);

    void visitNode26(Node2 node, NodeContext context);

    void visitNode27(Node2 node, NodeContext context);

    void visitNode28(Node2 node, NodeContext context);

    void visitNode29(Node2 node, NodeContext context);

    void visitNode30(Node2 node, NodeContext context);

    void visitNode31(Node2 node, NodeContext context);

    void visitNode32(Node2 node, NodeContext context);

    void visitNode33(Node2 node, NodeContext context);

    void visitNode34(Node2 node, NodeContext context);

    void visitNode35(Node2 node, NodeContext context);

    void visitNode36(Node2 node, NodeContext context);

    void visitNode37(Node2 node, NodeContext context);

    void visitNode38(Node2 node, NodeContext context);

    void visitNode39(Node2 node, NodeContext context);

    void visitNode40(Node2 node, NodeContext context);

    void visitNode41(Node2 node, NodeContext context);

    void visitNode42(Node2 node, NodeContext context);

    void visitNode43(Node2 node, NodeContext context);

    void visitNode44(Node2 node, NodeContext context);

    void visitNode45(Node2 node, NodeContext context);

    void visitNode46(Node2 node, NodeContext context);

    void visitNode47(Node2 node, NodeContext context);

    void visitNode48(Node2 node, NodeContext context);

    void visitNode49(Node2 node, NodeContext context);

    void visitNode50(Node2 node, NodeContext context);

    void visitNode51(Node2 node, NodeContext context);

    void visitNode52(Node2 node, NodeContext context);

    void visitNode53(Node2 node, NodeContext context);

    void visitNode54(Node2 node, NodeContext context);

    void visitNode55(Node2 node, NodeContext context);

    void visitNode56(Node2 node, NodeContext context);

    void visitNode57(Node2 node, NodeContext context);

    void visitNode58(Node2 node, NodeContext context);

    void visitNode59(Node2 node, NodeContext context);

    void visitNode60(Node2 node, NodeContext context);

    void visitNode61(Node2 node, NodeContext context);

    void visitNode62(Node2 node, NodeContext context);

    void visitNode63(Node2 node, NodeContext context);

    void visitNode64(Node2 node, NodeContext context);

    void visitNode65(Node2 node, NodeContext context);

    void visitNode66(Node2 node, NodeContext context);

    void visitNode67(Node2 node, NodeContext context);

    void visitNode68(Node2 node, NodeContext context);

    void visitNode69(Node2 node, NodeContext context);

    void visitNode70(Node2 node, NodeContext context);

    void visitNode71(Node2 node, NodeContext context);

    void visitNode72(Node2 node, NodeContext context);

    void visitNode73(Node2 node, NodeContext context);

    void visitNode74(Node2 node, NodeContext context);

    void visitNode75(Node2 node, NodeContext context);

    void visitNode76(Node2 node, NodeContext context);

    void visitNode77(Node2 node, NodeContext context);

    void visitNode78(Node2 node, NodeContext context);

    void visitNode79(Node2 node, NodeContext context);

    void visitNode80(Node2 node, NodeContext context);

    void visitNode81(Node2 node, NodeContext context);

    void visitNode82(Node2 node, NodeContext context);

    void visitNode83(Node2 node, NodeContext context);

    void visitNode84(Node2 node, NodeContext context);

    void visitNode85(Node2 node, NodeContext context);

    void visitNode86(Node2 node, NodeContext context);

    void visitNode87(Node2 node, NodeContext context);

    void visitNode88(Node2 node, NodeContext context);

    void visitNode89(Node2 node, NodeContext context);

    void visitNode90(Node2 node, NodeContext context);

    void visitNode91(Node2 node, NodeContext context);

    void visitNode92(Node2 node, NodeContext context);

    void visitNode93(Node2 node, NodeContext context);

    void visitNode94(Node2 node, NodeContext context);

    void visitNode95(Node2 node, NodeContext context);

    void visitNode96(Node2 node, NodeContext context);

    void visitNode97(Node2 node, NodeContext context);

    void visitNode98(Node2 node, NodeContext context);

    void visitNode99(Node2 node, NodeContext context);

    void visitNode100(Node2 node, NodeContext context);

    void visitNode101(Node2 node, NodeContext context);

    void visitNode102(Node2 node, NodeContext context);

    void visitNode103(Node2 node, NodeContext context);

    void visitNode104(Node2 node, NodeContext context);

    void visitNode105(Node2 node, NodeContext context);

    void visitNode106(Node2 node, NodeContext context);

    void visitNode107(Node2 node, NodeContext context);

    void visitNode108(Node2 node, NodeContext context);

    void visitNode109(Node2 node, NodeContext context);

    void visitNode110(Node2 node, NodeContext context);

    void visitNode111(Node2 node, NodeContext context);

    void visitNode112(Node2 node, NodeContext context);

    void visitNode113(Node2 node, NodeContext context);

    void visitNode114(Node2 node, NodeContext context);

    void visitNode115(Node2 node, NodeContext context);

    void visitNode116(Node2 node, NodeContext context);

    void visitNode117(Node2 node, NodeContext context);

    void visitNode118(Node2 node, NodeContext context);

    void visitNode119(Node2 node, NodeContext context);

    void visitNode120(Node2 node, NodeContext context);

    void visitNode121(Node2 node, NodeContext context);

    void visitNode122(Node2 node, NodeContext context);

    void visitNode123(Node2 node, NodeContext context);

    void visitNode124(Node2 node, NodeContext context);

    void visitNode125(Node2 node, NodeContext context);

    void visitNode126(Node2 node, NodeContext context);

    void visitNode127(Node2 node, NodeContext context);

    void visitNode128(Node2 node, NodeContext context);

    void visitNode129(Node2 node, NodeContext context);

    void visitNode130(Node2 node, NodeContext context);

    void visitNode131(Node2 node, NodeContext context);

    void visitNode132(Node2 node, NodeContext context);

    void visitNode133(Node2 node, NodeContext context);

    void visitNode134(Node2 node, NodeContext context);

    void visitNode135(Node2 node, NodeContext context);

    void visitNode136(Node2 node, NodeContext context);

    void visitNode137(Node2 node, NodeContext context);

    void visitNode138(Node2 node, NodeContext context);

    void visitNode139(Node2 node, NodeContext context);

    void visitNode140(Node2 node, NodeContext context);

    void visitNode141(Node2 node, NodeContext context);

    void visitNode142(Node2 node, NodeContext context);

    void visitNode143(Node2 node, NodeContext context);

    void visitNode144(Node2 node, NodeContext context);

    void visitNode145(Node2 node, NodeContext context);

    void visitNode146(Node2 node, NodeContext context);

    void visitNode147(Node2 node, NodeContext context);

    void visitNode148(Node2 node, NodeContext context);

    void visitNode149(Node2 node, NodeContext context);

    void visitNode150(Node2 node, NodeContext context);

    void visitNode151(Node2 node, NodeContext context);

    void visitNode152(Node2 node, NodeContext context);

    void visitNode153(Node2 node, NodeContext context);

    void visitNode154(Node2 node, NodeContext context);

    void visitNode155(Node2 node, NodeContext context);

    void visitNode156(Node2 node, NodeContext context);

    void visitNode157(Node2 node, NodeContext context);

    void visitNode158(Node2 node, NodeContext context);

    void visitNode159(Node2 node, NodeContext context);

    void visitNode160(Node2 node, NodeContext context);

    void visitNode161(Node2 node, NodeContext context);

    void visitNode162(Node2 node, NodeContext context);

    void visitNode163(Node2 node, NodeContext context);

    void visitNode164(Node2 node, NodeContext context);

    void visitNode165(Node2 node, NodeContext context);

    void visitNode166(Node2 node, NodeContext context);

    void visitNode167(Node2 node, NodeContext context);

    void visitNode168(Node2 node, NodeContext context);

    void visitNode169(Node2 node, NodeContext context);

    void visitNode170(Node2 node, NodeContext context);

    void visitNode171(Node2 node, NodeContext context);

    void visitNode172(Node2 node, NodeContext context);

    void visitNode173(Node2 node, NodeContext context);

    void visitNode174(Node2 node, NodeContext context);

    void visitNode175(Node2 node, NodeContext context);

    void visitNode176(Node2 node, NodeContext context);

    void visitNode177(Node2 node, NodeContext context);

    void visitNode178(Node2 node, NodeContext context);

    void visitNode179(Node2 node, NodeContext context);

    void visitNode180(Node2 node, NodeContext context);

    void visitNode181(Node2 node, NodeContext context);

    void visitNode182(Node2 node, NodeContext context);

    void visitNode183(Node2 node, NodeContext context);

    void visitNode184(Node2 node, NodeContext context);

    void visitNode185(Node2 node, NodeContext context);

    void visitNode186(Node2 node, NodeContext context);

    void visitNode187(Node2 node, NodeContext context);

    void visitNode188(Node2 node, NodeContext context);

    void visitNode189(Node2 node, NodeContext context);

    void visitNode190(Node2 node, NodeContext context);

    void visitNode191(Node2 node, NodeContext context);

    void visitNode192(Node2 node, NodeContext context);

    void visitNode193(Node2 node, NodeContext context);

    void visitNode194(Node2 node, NodeContext context);

    void visitNode195(Node2 node, NodeContext context);

    void visitNode196(Node2 node, NodeContext context);

    void visitNode197(Node2 node, NodeContext context);

    /**
     * Like begin, it has no arguments and no result, so anything an implementation has gathered
     * has to be read afterwards through its own members or through root.
     */
    void end();

    /**
     * Unlike the numbered visit methods it receives no NodeContext, so code handling the root
     * cannot rely on context data here.
     */
    void visitRoot(Node2 root);

    /**
     * The only method in the interface that returns a value; since it takes no argument, the node
     * it yields has to come from the implementation's own state.
     */
    Node2 root();
}
