/*
 * Gives a do-nothing implementation of NodeVisitor that a subclass can extend, overriding only the
 * callbacks it cares about. Node callbacks take the node and its context and hand both, unchanged,
 * to visitDefault. A subclass can therefore handle every such callback at once by overriding
 * visitDefault alone, or handle one case by overriding that single callback. The lifecycle hooks
 * begin and end and the push and pop pair keep no state here: nothing is recorded between calls,
 * and pop yields null whether or not push was called first.
 */
package com.telsaria.studio.backend.ast;

/**
 * Visitor that does nothing: every node callback goes to {@link #visitDefault}, which is empty.
 */
public class NullVisitor implements NodeVisitor {

    /**
     * Empty, so no setup happens before node callbacks arrive; a subclass that overrides begin has
     * nothing in this class it must call through super to preserve.
     */
    @Override
    public void begin() { }

    /**
     * Forwards to visitDefault instead of being empty itself, so changing visitDefault in a
     * subclass changes this callback too; a subclass that overrides this method skips visitDefault
     * for it unless the override calls visitDefault or super explicitly.
     */
    @Override
    public void a(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void b(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void g(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void c(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void d(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void e(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void f(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void h(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void i(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void j(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void k(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void l(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void m(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void n(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void o(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void p(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void q(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void r(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void s(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void t(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void u(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void v(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void w(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void x(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void y(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void z(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * Java method names are case-sensitive, so A and a are separate callbacks with separate
     * overrides; overriding one leaves the other still forwarding to visitDefault.
     */
    @Override
    public void A(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void B(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void C(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void D(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void E(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void F(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void G(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void H(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void J(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void K(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void I(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void L(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void M(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void N(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void O(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void P(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void Q(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void R(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void S(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void T(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void U(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void V(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void W(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void X(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void Y(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void Z(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * The two-letter callbacks follow the same rule as the single-letter ones: node and context go
     * straight to visitDefault, and nothing is done before or after that call.
     */
    @Override
    public void aa(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ab(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ac(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ad(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ae(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void af(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ag(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ah(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ai(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aj(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ak(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void an(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void al(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void am(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ao(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ap(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aq(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ar(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void as(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void au(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void at(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void av(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aw(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ax(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ay(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void az(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aA(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aB(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aC(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aD(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aE(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aF(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aG(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aH(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aI(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aJ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aK(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aL(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aM(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aN(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aO(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aP(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aQ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aR(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aS(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aT(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aU(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aV(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aW(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aX(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aY(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void aZ(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * Forwarding keeps one place of default behaviour: a subclass that logs or counts in
     * visitDefault sees this callback as well, without repeating code per name.
     */
    @Override
    public void ba(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bb(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bc(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bd(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void be(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bf(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bg(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bh(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bi(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bj(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bk(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bl(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bm(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bn(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bo(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bp(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bq(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void br(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bs(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bt(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bu(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bv(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bw(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bx(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void by(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bz(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bA(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bB(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bC(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bD(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bE(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bG(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bF(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bH(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bI(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bJ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bK(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bL(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bM(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bN(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bO(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bQ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bP(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bR(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bS(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bT(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bU(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bV(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bW(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bX(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bY(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * Like the others, this passes the context object through untouched; any state a subclass
     * keeps in the context is neither read nor changed by this class.
     */
    @Override
    public void ca(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void bZ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cb(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cc(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cd(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ce(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ch(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cf(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cg(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ci(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cj(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ck(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cl(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cm(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cn(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void co(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cp(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cq(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cr(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cs(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * Another forwarding callback; overriding it in a subclass replaces only this case and leaves
     * every other name still routed through visitDefault.
     */
    @Override
    public void cA(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void ct(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cu(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cv(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cw(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cx(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cy(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cz(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cB(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cC(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cD(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cE(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cF(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cG(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cH(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cI(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cJ(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cK(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cL(AstNode node, Context context) { visitDefault(node, context); }

    @Override
    public void cM(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * Last of the forwarding callbacks; a new callback added to NodeVisitor needs a matching
     * forwarding method here, or this class no longer compiles as an implementation.
     */
    @Override
    public void cN(AstNode node, Context context) { visitDefault(node, context); }

    /**
     * The shared target of every forwarding callback above, left empty so that by default a whole
     * visit has no effect; it is the single method to override to give all forwarded callbacks one
     * common behaviour.
     */
    @Override
    public void visitDefault(AstNode node, Context context) { }


    /**
     * Empty, matching begin: no cleanup or result is produced when a visit ends, so a subclass
     * that builds a result must collect it itself.
     */
    @Override
    public void end() { }

    /**
     * The node is dropped; no stack is kept, so a later pop cannot return it.
     */
    @Override
    public void push(AstNode node) { }

    /**
     * Since push stores nothing, pop has nothing to return; callers of this class must cope with a
     * null result even right after a push.
     */
    @Override
    public AstNode pop() {
        // Null comes back on every call, including repeated pops with no matching push, so an
        // empty pop never throws here.
        return null;
    }
}
