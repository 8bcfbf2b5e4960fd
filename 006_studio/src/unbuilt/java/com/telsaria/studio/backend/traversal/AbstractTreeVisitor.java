/*
 * Walks a node and the siblings that follow it, handing each one to the subclass's process method
 * and routing type-specific callbacks to one shared NodeHandler. A call to walk wraps the whole
 * sibling run in a single handler.onEnter and handler.onLeave pair, and process runs once per node
 * in sibling order between them. The open and close methods turn a node's integer type code into a
 * call to one of the handler's visitType methods, tagged with an opening or closing VisitKind. The
 * language field picks the table used for that translation. Under Java, code n goes to visitTypeN;
 * under Groovy, codes are remapped to other handler methods. The handler, the visited set and the
 * language are the state that every subclass shares through this base.
 */
package com.telsaria.studio.backend.traversal;

import com.telsaria.studio.common.model.Language;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Subclasses supply only process; walking, sibling iteration, handler bracketing and type dispatch
 * are all done here and reach the handler through the protected hooks below.
 */
public abstract class AbstractTreeVisitor implements TreeWalker {

    /**
     * Insertion-ordered set, so iterating it gives nodes in the order they were added. In the code
     * here, only open touches it, and only to remove the node being opened.
     */
    protected Set<Node> visited;
    /**
     * Receives every callback: enter and leave, visit, each visitTypeN, visitOther, and the
     * currentNode query. Every method dereferences it, so it must be non-null before the first
     * walk or dispatch.
     */
    protected final NodeHandler handler;
    /**
     * Read afresh on each dispatch, so changing it partway through a walk changes how later type
     * codes are routed, not earlier ones.
     */
    protected Language language;

    /**
     * Defaults to the Java table, which passes type code n straight to visitTypeN.
     */
    public AbstractTreeVisitor(NodeHandler handler) {
        this(handler, Language.JAVA);
    }

    public AbstractTreeVisitor(NodeHandler handler,
                               Language language) {
        // The handler is stored as given, so the caller keeps ownership and any state the handler
        // builds up stays visible to the caller after the walk.
        this.handler = handler;
        // Each visitor gets its own empty set, so two visitors built on the same handler do not
        // share visited state.
        this.visited = new LinkedHashSet<>();
        this.language = language;
    }

    /**
     * Default hook forwards to handler.onEnter without passing the node. walk calls it exactly
     * once per call, before any node in the sibling run is processed.
     */
    protected void beforeNode(Node SYN) {
        handler.onEnter();
    }

    /**
     * Counterpart of beforeNode. walk calls it once, after the last sibling has been processed, so
     * the handler sees one enter and one leave per walk no matter how many siblings there are.
     */
    protected void afterNode(Node SYN) {
        handler.onLeave();
    }

    /**
     * Passes the node to the generic handler.visit, separately from the type-specific visitTypeN
     * routing that dispatch does.
     */
    protected void visitNode(Node SYN) {
        handler.visit(SYN);
    }

    /**
     * The visitor keeps no cursor of its own; the position is whatever the handler reports.
     */
    protected Node currentNode() {
        return handler.currentNode();
    }

    /**
     * Only GROOVY selects the Groovy table. Any other value, including JAVA or a null language,
     * uses the Java table, because the comparison is identity on the enum constant and does not
     * throw on null.
     */
    protected void dispatch(Node SYN, VisitKind kind) {
        if (language == Language.GROOVY)
            visitGroovy(SYN, kind);
        else
            visitJava(SYN, kind);
    }

    /**
     * Identity table: a node whose type code is n goes to visitTypeN with the same kind. For
     * example, type 42 with OPENING_VISIT becomes handler.visitType42(node, OPENING_VISIT).
     */
    private void visitJava(Node SYN, VisitKind kind) {
        // The check compares by identity against the Node.NIL sentinel, so getType is never called
        // on it.
        if (SYN != Node.NIL) {
            // Cases cover 1 and 3 through 197. Code 2, zero, negative codes and anything above 197
            // fall to the default branch.
            switch (SYN.getType()) {
                // There is no case 2, so a type-2 node reaches visitOther rather than a numbered
                // handler method.
                case 1: this.handler.visitType1(SYN, kind); break;
                case 3: this.handler.visitType3(SYN, kind); break;
                case 4: this.handler.visitType4(SYN, kind); break;
                case 5: this.handler.visitType5(SYN, kind); break;
                case 6: this.handler.visitType6(SYN, kind); break;
                case 7: this.handler.visitType7(SYN, kind); break;
                case 8: this.handler.visitType8(SYN, kind); break;
                case 9: this.handler.visitType9(SYN, kind); break;
                case 10: this.handler.visitType10(SYN, kind); break;
                case 11: this.handler.visitType11(SYN, kind); break;
                case 12: this.handler.visitType12(SYN, kind); break;
                case 13: this.handler.visitType13(SYN, kind); break;
                case 14: this.handler.visitType14(SYN, kind); break;
                case 15: this.handler.visitType15(SYN, kind); break;
                case 16: this.handler.visitType16(SYN, kind); break;
                case 17: this.handler.visitType17(SYN, kind); break;
                case 18: this.handler.visitType18(SYN, kind); break;
                case 19: this.handler.visitType19(SYN, kind); break;
                case 20: this.handler.visitType20(SYN, kind); break;
                case 21: this.handler.visitType21(SYN, kind); break;
                case 22: this.handler.visitType22(SYN, kind); break;
                case 23: this.handler.visitType23(SYN, kind); break;
                case 24: this.handler.visitType24(SYN, kind); break;
                case 25: this.handler.visitType25(SYN, kind); break;
                case 26: this.handler.visitType26(SYN, kind); break;
                case 27: this.handler.visitType27(SYN, kind); break;
                case 28: this.handler.visitType28(SYN, kind); break;
                case 29: this.handler.visitType29(SYN, kind); break;
                case 30: this.handler.visitType30(SYN, kind); break;
                case 31: this.handler.visitType31(SYN, kind); break;
                case 32: this.handler.visitType32(SYN, kind); break;
                case 33: this.handler.visitType33(SYN, kind); break;
                case 34: this.handler.visitType34(SYN, kind); break;
                case 35: this.handler.visitType35(SYN, kind); break;
                case 36: this.handler.visitType36(SYN, kind); break;
                case 37: this.handler.visitType37(SYN, kind); break;
                case 38: this.handler.visitType38(SYN, kind); break;
                case 39: this.handler.visitType39(SYN, kind); break;
                case 40: this.handler.visitType40(SYN, kind); break;
                case 41: this.handler.visitType41(SYN, kind); break;
                case 42: this.handler.visitType42(SYN, kind); break;
                case 43: this.handler.visitType43(SYN, kind); break;
                case 44: this.handler.visitType44(SYN, kind); break;
                case 45: this.handler.visitType45(SYN, kind); break;
                case 46: this.handler.visitType46(SYN, kind); break;
                case 47: this.handler.visitType47(SYN, kind); break;
                case 48: this.handler.visitType48(SYN, kind); break;
                case 49: this.handler.visitType49(SYN, kind); break;
                case 50: this.handler.visitType50(SYN, kind); break;
                case 51: this.handler.visitType51(SYN, kind); break;
                case 52: this.handler.visitType52(SYN, kind); break;
                case 53: this.handler.visitType53(SYN, kind); break;
                case 54: this.handler.visitType54(SYN, kind); break;
                case 55: this.handler.visitType55(SYN, kind); break;
                case 56: this.handler.visitType56(SYN, kind); break;
                case 57: this.handler.visitType57(SYN, kind); break;
                case 58: this.handler.visitType58(SYN, kind); break;
                case 59: this.handler.visitType59(SYN, kind); break;
                case 60: this.handler.visitType60(SYN, kind); break;
                case 61: this.handler.visitType61(SYN, kind); break;
                case 62: this.handler.visitType62(SYN, kind); break;
                case 63: this.handler.visitType63(SYN, kind); break;
                case 64: this.handler.visitType64(SYN, kind); break;
                case 65: this.handler.visitType65(SYN, kind); break;
                case 66: this.handler.visitType66(SYN, kind); break;
                case 67: this.handler.visitType67(SYN, kind); break;
                case 68: this.handler.visitType68(SYN, kind); break;
                case 69: this.handler.visitType69(SYN, kind); break;
                case 70: this.handler.visitType70(SYN, kind); break;
                case 71: this.handler.visitType71(SYN, kind); break;
                case 72: this.handler.visitType72(SYN, kind); break;
                case 73: this.handler.visitType73(SYN, kind); break;
                case 74: this.handler.visitType74(SYN, kind); break;
                case 75: this.handler.visitType75(SYN, kind); break;
                case 76: this.handler.visitType76(SYN, kind); break;
                case 77: this.handler.visitType77(SYN, kind); break;
                case 78: this.handler.visitType78(SYN, kind); break;
                case 79: this.handler.visitType79(SYN, kind); break;
                case 80: this.handler.visitType80(SYN, kind); break;
                case 81: this.handler.visitType81(SYN, kind); break;
                case 82: this.handler.visitType82(SYN, kind); break;
                case 83: this.handler.visitType83(SYN, kind); break;
                case 84: this.handler.visitType84(SYN, kind); break;
                case 85: this.handler.visitType85(SYN, kind); break;
                case 86: this.handler.visitType86(SYN, kind); break;
                case 87: this.handler.visitType87(SYN, kind); break;
                case 88: this.handler.visitType88(SYN, kind); break;
                case 89: this.handler.visitType89(SYN, kind); break;
                case 90: this.handler.visitType90(SYN, kind); break;
                case 91: this.handler.visitType91(SYN, kind); break;
                case 92: this.handler.visitType92(SYN, kind); break;
                case 93: this.handler.visitType93(SYN, kind); break;
                case 94: this.handler.visitType94(SYN, kind); break;
                case 95: this.handler.visitType95(SYN, kind); break;
                case 96: this.handler.visitType96(SYN, kind); break;
                case 97: this.handler.visitType97(SYN, kind); break;
                case 98: this.handler.visitType98(SYN, kind); break;
                case 99: this.handler.visitType99(SYN, kind); break;
                case 100: this.handler.visitType100(SYN, kind); break;
                case 101: this.handler.visitType101(SYN, kind); break;
                case 102: this.handler.visitType102(SYN, kind); break;
                case 103: this.handler.visitType103(SYN, kind); break;
                case 104: this.handler.visitType104(SYN, kind); break;
                case 105: this.handler.visitType105(SYN, kind); break;
                case 106: this.handler.visitType106(SYN, kind); break;
                case 107: this.handler.visitType107(SYN, kind); break;
                case 108: this.handler.visitType108(SYN, kind); break;
                case 109: this.handler.visitType109(SYN, kind); break;
                case 110: this.handler.visitType110(SYN, kind); break;
                case 111: this.handler.visitType111(SYN, kind); break;
                case 112: this.handler.visitType112(SYN, kind); break;
                case 113: this.handler.visitType113(SYN, kind); break;
                case 114: this.handler.visitType114(SYN, kind); break;
                case 115: this.handler.visitType115(SYN, kind); break;
                case 116: this.handler.visitType116(SYN, kind); break;
                case 117: this.handler.visitType117(SYN, kind); break;
                case 118: this.handler.visitType118(SYN, kind); break;
                case 119: this.handler.visitType119(SYN, kind); break;
                case 120: this.handler.visitType120(SYN, kind); break;
                case 121: this.handler.visitType121(SYN, kind); break;
                case 122: this.handler.visitType122(SYN, kind); break;
                case 123: this.handler.visitType123(SYN, kind); break;
                case 124: this.handler.visitType124(SYN, kind); break;
                case 125: this.handler.visitType125(SYN, kind); break;
                case 126: this.handler.visitType126(SYN, kind); break;
                case 127: this.handler.visitType127(SYN, kind); break;
                case 128: this.handler.visitType128(SYN, kind); break;
                case 129: this.handler.visitType129(SYN, kind); break;
                case 130: this.handler.visitType130(SYN, kind); break;
                case 131: this.handler.visitType131(SYN, kind); break;
                case 132: this.handler.visitType132(SYN, kind); break;
                case 133: this.handler.visitType133(SYN, kind); break;
                case 134: this.handler.visitType134(SYN, kind); break;
                case 135: this.handler.visitType135(SYN, kind); break;
                case 136: this.handler.visitType136(SYN, kind); break;
                case 137: this.handler.visitType137(SYN, kind); break;
                case 138: this.handler.visitType138(SYN, kind); break;
                case 139: this.handler.visitType139(SYN, kind); break;
                case 140: this.handler.visitType140(SYN, kind); break;
                case 141: this.handler.visitType141(SYN, kind); break;
                case 142: this.handler.visitType142(SYN, kind); break;
                case 143: this.handler.visitType143(SYN, kind); break;
                case 144: this.handler.visitType144(SYN, kind); break;
                case 145: this.handler.visitType145(SYN, kind); break;
                case 146: this.handler.visitType146(SYN, kind); break;
                case 147: this.handler.visitType147(SYN, kind); break;
                case 148: this.handler.visitType148(SYN, kind); break;
                case 149: this.handler.visitType149(SYN, kind); break;
                case 150: this.handler.visitType150(SYN, kind); break;
                case 151: this.handler.visitType151(SYN, kind); break;
                case 152: this.handler.visitType152(SYN, kind); break;
                case 153: this.handler.visitType153(SYN, kind); break;
                case 154: this.handler.visitType154(SYN, kind); break;
                case 155: this.handler.visitType155(SYN, kind); break;
                case 156: this.handler.visitType156(SYN, kind); break;
                case 157: this.handler.visitType157(SYN, kind); break;
                case 158: this.handler.visitType158(SYN, kind); break;
                case 159: this.handler.visitType159(SYN, kind); break;
                case 160: this.handler.visitType160(SYN, kind); break;
                case 161: this.handler.visitType161(SYN, kind); break;
                case 162: this.handler.visitType162(SYN, kind); break;
                case 163: this.handler.visitType163(SYN, kind); break;
                case 164: this.handler.visitType164(SYN, kind); break;
                case 165: this.handler.visitType165(SYN, kind); break;
                case 166: this.handler.visitType166(SYN, kind); break;
                case 167: this.handler.visitType167(SYN, kind); break;
                case 168: this.handler.visitType168(SYN, kind); break;
                case 169: this.handler.visitType169(SYN, kind); break;
                case 170: this.handler.visitType170(SYN, kind); break;
                case 171: this.handler.visitType171(SYN, kind); break;
                case 172: this.handler.visitType172(SYN, kind); break;
                case 173: this.handler.visitType173(SYN, kind); break;
                case 174: this.handler.visitType174(SYN, kind); break;
                case 175: this.handler.visitType175(SYN, kind); break;
                case 176: this.handler.visitType176(SYN, kind); break;
                case 177: this.handler.visitType177(SYN, kind); break;
                case 178: this.handler.visitType178(SYN, kind); break;
                case 179: this.handler.visitType179(SYN, kind); break;
                case 180: this.handler.visitType180(SYN, kind); break;
                case 181: this.handler.visitType181(SYN, kind); break;
                case 182: this.handler.visitType182(SYN, kind); break;
                case 183: this.handler.visitType183(SYN, kind); break;
                case 184: this.handler.visitType184(SYN, kind); break;
                case 185: this.handler.visitType185(SYN, kind); break;
                case 186: this.handler.visitType186(SYN, kind); break;
                case 187: this.handler.visitType187(SYN, kind); break;
                case 188: this.handler.visitType188(SYN, kind); break;
                case 189: this.handler.visitType189(SYN, kind); break;
                case 190: this.handler.visitType190(SYN, kind); break;
                case 191: this.handler.visitType191(SYN, kind); break;
                case 192: this.handler.visitType192(SYN, kind); break;
                case 193: this.handler.visitType193(SYN, kind); break;
                case 194: this.handler.visitType194(SYN, kind); break;
                case 195: this.handler.visitType195(SYN, kind); break;
                case 196: this.handler.visitType196(SYN, kind); break;
                case 197: this.handler.visitType197(SYN, kind); break;
                // Unknown codes are not an error here; they are handed to visitOther with the same
                // kind. A new Java code stays on this path until it is given its own case.
                default: this.handler.visitOther(SYN, kind); break;
            }
        } else {
            // The NIL sentinel is still reported, through visitOther, so a handler using the Java
            // table receives a callback for every dispatch, even on NIL.
            this.handler.visitOther(SYN, kind);
        }
    }

    // Groovy node types reuse the handler methods named after the Java node types
    private void visitGroovy(Node SYN, VisitKind kind) {
        // When the node is Node.NIL, this method returns without calling the handler at all.
        if (SYN != Node.NIL) {
            // Each case must be read one by one. The Groovy code and the handler method number are
            // the same only in some ranges, and many codes have no case.
            switch (SYN.getType()) {
                case 1: this.handler.visitType1(SYN, kind); break;
                case 3: this.handler.visitType3(SYN, kind); break;
                case 4: this.handler.visitType4(SYN, kind); break;
                case 5: this.handler.visitType5(SYN, kind); break;
                case 6: this.handler.visitType6(SYN, kind); break;
                case 7: this.handler.visitType7(SYN, kind); break;
                // From here the handler index runs one ahead of the code: 8 goes to visitType9, 9
                // to visitType10, and so on up to 14 going to visitType15.
                case 8: this.handler.visitType9(SYN, kind); break;
                case 9: this.handler.visitType10(SYN, kind); break;
                case 10: this.handler.visitType11(SYN, kind); break;
                case 11: this.handler.visitType12(SYN, kind); break;
                case 12: this.handler.visitType13(SYN, kind); break;
                case 13: this.handler.visitType14(SYN, kind); break;
                case 14: this.handler.visitType15(SYN, kind); break;
                // Code 15 has no case and reaches visitOther. Code 16 lines up with visitType16
                // again.
                case 16: this.handler.visitType16(SYN, kind); break;
                // Out-of-sequence jump: Groovy code 17 goes to visitType151, not visitType17.
                case 17: this.handler.visitType151(SYN, kind); break;
                // Codes 18 through 28 map to the method with the same number.
                case 18: this.handler.visitType18(SYN, kind); break;
                case 19: this.handler.visitType19(SYN, kind); break;
                case 20: this.handler.visitType20(SYN, kind); break;
                case 21: this.handler.visitType21(SYN, kind); break;
                case 22: this.handler.visitType22(SYN, kind); break;
                case 23: this.handler.visitType23(SYN, kind); break;
                case 24: this.handler.visitType24(SYN, kind); break;
                case 25: this.handler.visitType25(SYN, kind); break;
                case 26: this.handler.visitType26(SYN, kind); break;
                case 27: this.handler.visitType27(SYN, kind); break;
                case 28: this.handler.visitType28(SYN, kind); break;
                // The one-ahead shift returns: 29 goes to visitType30, and so on up to 39 going to
                // visitType40.
                case 29: this.handler.visitType30(SYN, kind); break;
                case 30: this.handler.visitType31(SYN, kind); break;
                case 31: this.handler.visitType32(SYN, kind); break;
                case 32: this.handler.visitType33(SYN, kind); break;
                case 33: this.handler.visitType34(SYN, kind); break;
                case 34: this.handler.visitType35(SYN, kind); break;
                case 35: this.handler.visitType36(SYN, kind); break;
                case 36: this.handler.visitType37(SYN, kind); break;
                case 37: this.handler.visitType38(SYN, kind); break;
                case 38: this.handler.visitType39(SYN, kind); break;
                case 39: this.handler.visitType40(SYN, kind); break;
                // Codes 40 to 42 have no case and reach visitOther. Codes 43 to 45 then go to
                // visitType41 through visitType43, which is two behind.
                case 43: this.handler.visitType41(SYN, kind); break;
                case 44: this.handler.visitType42(SYN, kind); break;
                case 45: this.handler.visitType43(SYN, kind); break;
                // Codes 60 to 76 go to visitType152 and then visitType154 through visitType169.
                // For example, 61 goes to visitType154 and 76 to visitType169.
                case 60: this.handler.visitType152(SYN, kind); break;
                case 61: this.handler.visitType154(SYN, kind); break;
                case 62: this.handler.visitType155(SYN, kind); break;
                case 63: this.handler.visitType156(SYN, kind); break;
                case 64: this.handler.visitType157(SYN, kind); break;
                case 65: this.handler.visitType158(SYN, kind); break;
                case 66: this.handler.visitType159(SYN, kind); break;
                case 67: this.handler.visitType160(SYN, kind); break;
                case 68: this.handler.visitType161(SYN, kind); break;
                case 69: this.handler.visitType162(SYN, kind); break;
                case 70: this.handler.visitType163(SYN, kind); break;
                case 71: this.handler.visitType164(SYN, kind); break;
                case 72: this.handler.visitType165(SYN, kind); break;
                case 73: this.handler.visitType166(SYN, kind); break;
                case 74: this.handler.visitType167(SYN, kind); break;
                case 75: this.handler.visitType168(SYN, kind); break;
                case 76: this.handler.visitType169(SYN, kind); break;
                // From code 81 on, the targets follow no arithmetic pattern. For example, 81 goes
                // to 44, 82 to 46 and 83 to 64, so the right method for a code can be found only
                // by looking up its case.
                case 81: this.handler.visitType44(SYN, kind); break;
                case 82: this.handler.visitType46(SYN, kind); break;
                case 83: this.handler.visitType64(SYN, kind); break;
                case 85: this.handler.visitType47(SYN, kind); break;
                case 86: this.handler.visitType48(SYN, kind); break;
                case 87: this.handler.visitType58(SYN, kind); break;
                case 88: this.handler.visitType139(SYN, kind); break;
                case 89: this.handler.visitType117(SYN, kind); break;
                case 90: this.handler.visitType59(SYN, kind); break;
                case 91: this.handler.visitType76(SYN, kind); break;
                case 92: this.handler.visitType69(SYN, kind); break;
                case 93: this.handler.visitType71(SYN, kind); break;
                case 96: this.handler.visitType170(SYN, kind); break;
                case 97: this.handler.visitType109(SYN, kind); break;
                case 98: this.handler.visitType70(SYN, kind); break;
                case 99: this.handler.visitType79(SYN, kind); break;
                case 100: this.handler.visitType118(SYN, kind); break;
                case 101: this.handler.visitType74(SYN, kind); break;
                case 102: this.handler.visitType123(SYN, kind); break;
                case 103: this.handler.visitType124(SYN, kind); break;
                // Codes 104 to 112 go to visitType49 through visitType57, so the index here is 55
                // behind the code.
                case 104: this.handler.visitType49(SYN, kind); break;
                case 105: this.handler.visitType50(SYN, kind); break;
                case 106: this.handler.visitType51(SYN, kind); break;
                case 107: this.handler.visitType52(SYN, kind); break;
                case 108: this.handler.visitType53(SYN, kind); break;
                case 109: this.handler.visitType54(SYN, kind); break;
                case 110: this.handler.visitType55(SYN, kind); break;
                case 111: this.handler.visitType56(SYN, kind); break;
                case 112: this.handler.visitType57(SYN, kind); break;
                // Code 113 goes to visitType60; code 114 has no case and goes to visitOther.
                case 113: this.handler.visitType60(SYN, kind); break;
                case 115: this.handler.visitType61(SYN, kind); break;
                case 116: this.handler.visitType62(SYN, kind); break;
                case 117: this.handler.visitType63(SYN, kind); break;
                case 118: this.handler.visitType65(SYN, kind); break;
                case 119: this.handler.visitType66(SYN, kind); break;
                case 121: this.handler.visitType67(SYN, kind); break;
                case 122: this.handler.visitType68(SYN, kind); break;
                case 123: this.handler.visitType77(SYN, kind); break;
                case 124: this.handler.visitType80(SYN, kind); break;
                case 125: this.handler.visitType114(SYN, kind); break;
                case 126: this.handler.visitType72(SYN, kind); break;
                case 127: this.handler.visitType73(SYN, kind); break;
                // A late code can land on a low method: 128 goes to visitType45.
                case 128: this.handler.visitType45(SYN, kind); break;
                case 129: this.handler.visitType94(SYN, kind); break;
                case 130: this.handler.visitType81(SYN, kind); break;
                case 131: this.handler.visitType75(SYN, kind); break;
                case 132: this.handler.visitType78(SYN, kind); break;
                case 134: this.handler.visitType112(SYN, kind); break;
                case 136: this.handler.visitType82(SYN, kind); break;
                case 137: this.handler.visitType83(SYN, kind); break;
                case 138: this.handler.visitType92(SYN, kind); break;
                case 139: this.handler.visitType84(SYN, kind); break;
                case 140: this.handler.visitType89(SYN, kind); break;
                case 141: this.handler.visitType91(SYN, kind); break;
                case 143: this.handler.visitType88(SYN, kind); break;
                case 144: this.handler.visitType86(SYN, kind); break;
                case 145: this.handler.visitType87(SYN, kind); break;
                case 146: this.handler.visitType90(SYN, kind); break;
                case 148: this.handler.visitType125(SYN, kind); break;
                case 149: this.handler.visitType126(SYN, kind); break;
                case 150: this.handler.visitType93(SYN, kind); break;
                case 151: this.handler.visitType95(SYN, kind); break;
                case 152: this.handler.visitType97(SYN, kind); break;
                case 153: this.handler.visitType96(SYN, kind); break;
                case 157: this.handler.visitType134(SYN, kind); break;
                case 158: this.handler.visitType121(SYN, kind); break;
                case 159: this.handler.visitType136(SYN, kind); break;
                case 160: this.handler.visitType135(SYN, kind); break;
                case 161: this.handler.visitType133(SYN, kind); break;
                // Codes 162 to 172 go to visitType98 through visitType108, a steady offset of 64.
                case 162: this.handler.visitType98(SYN, kind); break;
                case 163: this.handler.visitType99(SYN, kind); break;
                case 164: this.handler.visitType100(SYN, kind); break;
                case 165: this.handler.visitType101(SYN, kind); break;
                case 166: this.handler.visitType102(SYN, kind); break;
                case 167: this.handler.visitType103(SYN, kind); break;
                case 168: this.handler.visitType104(SYN, kind); break;
                case 169: this.handler.visitType105(SYN, kind); break;
                case 170: this.handler.visitType106(SYN, kind); break;
                case 171: this.handler.visitType107(SYN, kind); break;
                case 172: this.handler.visitType108(SYN, kind); break;
                case 175: this.handler.visitType110(SYN, kind); break;
                case 176: this.handler.visitType111(SYN, kind); break;
                case 177: this.handler.visitType113(SYN, kind); break;
                case 180: this.handler.visitType115(SYN, kind); break;
                case 181: this.handler.visitType116(SYN, kind); break;
                case 185: this.handler.visitType119(SYN, kind); break;
                case 186: this.handler.visitType120(SYN, kind); break;
                case 187: this.handler.visitType122(SYN, kind); break;
                case 190: this.handler.visitType129(SYN, kind); break;
                case 191: this.handler.visitType127(SYN, kind); break;
                case 192: this.handler.visitType128(SYN, kind); break;
                case 193: this.handler.visitType130(SYN, kind); break;
                case 195: this.handler.visitType131(SYN, kind); break;
                case 196: this.handler.visitType132(SYN, kind); break;
                // Larger codes are sparse. 199, 200 to 202, 207, 220, 222, 223, 228 and 229 have
                // cases, and every code between them reaches visitOther.
                case 199: this.handler.visitType137(SYN, kind); break;
                case 200: this.handler.visitType140(SYN, kind); break;
                case 201: this.handler.visitType141(SYN, kind); break;
                case 202: this.handler.visitType142(SYN, kind); break;
                case 207: this.handler.visitType143(SYN, kind); break;
                case 220: this.handler.visitType146(SYN, kind); break;
                case 222: this.handler.visitType147(SYN, kind); break;
                case 223: this.handler.visitType148(SYN, kind); break;
                case 228: this.handler.visitType149(SYN, kind); break;
                case 229: this.handler.visitType150(SYN, kind); break;
                // Any code without a case reaches visitOther with the same kind, including 2, 15,
                // 40 to 42, 46 to 59, 77 to 80 and 84. Adding support for a Groovy code means
                // adding a case here that names the right handler method.
                default: this.handler.visitOther(SYN, kind); break;
            }
        }
    }

    /**
     * Called once for each node in a sibling run: by walk for the starting node, and by
     * visitSiblings and visitParent for the nodes they reach. What handling one node means is up
     * to the subclass.
     */
    protected abstract void process(Node SYN);

    /**
     * Removes the node from visited before the handler callback, so the handler already sees the
     * set without it. If the node is not in the set, the remove does nothing and dispatch still
     * runs.
     */
    protected void open(Node SYN) {
        visited.remove(SYN);
        // The OPENING_VISIT kind is passed through unchanged, so whichever table is used, the
        // handler method receives the same node and the opening kind.
        dispatch(SYN, VisitKind.OPENING_VISIT);
    }

    /**
     * Unlike open, close leaves visited untouched and only dispatches with CLOSING_VISIT through
     * the same language-selected table.
     */
    protected void close(Node SYN) {
        dispatch(SYN, VisitKind.CLOSING_VISIT);
    }

    /**
     * Moves up one level. It processes the parent, then each sibling after the parent. The node
     * itself and its own siblings are not processed again. For example, for node B under parent P,
     * where P is followed by Q and R, the calls are process(P), process(Q), process(R).
     */
    protected void visitParent(Node SYN) {
        // A NIL node has no parent to read, so nothing happens.
        if (SYN != Node.NIL) {
            Node parent = SYN.getParent();
            // A top-level node, whose parent is NIL, also produces no calls.
            if (parent != Node.NIL) {
                process(parent);
                visitSiblings(parent);
            }
        }
    }

    /**
     * Starts from the node's next sibling, not the node itself, so the caller must process the
     * starting node on its own, as walk does. A null argument produces no calls.
     */
    protected void visitSiblings(Node SYN) {
        if (SYN != null) {
            Node child = SYN.getNextSibling();

            // The loop ends only on the Node.NIL sentinel, so a node's sibling chain must end in
            // NIL. Each node after the start is processed once, in chain order.
            while (child != Node.NIL) {
                process(child);
                child = child.getNextSibling();
            }
        }
    }

    /**
     * For siblings A, B and C, walk(A) runs handler.onEnter, then process(A), process(B) and
     * process(C), then handler.onLeave, and returns A. walk(C) runs onEnter, process(C) and
     * onLeave only.
     */
    @Override
    @Nonnull
    public Node walk(Node SYN) {
        beforeNode(SYN);
        // process runs before visitSiblings, so the starting node is always handled first.
        // visitSiblings deliberately skips it, so it is not processed twice.
        process(SYN);
        visitSiblings(SYN);
        // There is no finally block, so if process throws, onLeave is not called for this walk and
        // the exception reaches the caller.
        afterNode(SYN);
        // Returns the argument it was given, the same reference, and not a node reached during the
        // walk.
        return SYN;
    }
}
