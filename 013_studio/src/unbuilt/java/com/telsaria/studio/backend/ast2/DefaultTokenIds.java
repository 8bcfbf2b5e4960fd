/*
 * Supplies the NodeTypes token ids as fixed constants: each method returns exactly the number in
 * its own name. Callers read token types through the interface instead of writing the numbers
 * inline. The class holds no state, so one instance can be shared.
 */
package com.telsaria.studio.backend.ast2;

import com.telsaria.studio.backend.ast.NodeTypes;

public class DefaultTokenIds implements NodeTypes {

    /**
     * Each override is independent, so changing a value here affects only the callers of that one
     * method.
     */
    @Override
    public int tokenType16() {
        return 16;
    }

    @Override
    public int tokenType30() {
        return 30;
    }

    @Override
    public int tokenType58() {
        return 58;
    }

    @Override
    public int tokenType14() {
        return 14;
    }

    @Override
    public int tokenType18() {
        return 18;
    }

    @Override
    public int tokenType6() {
        return 6;
    }

    @Override
    public int tokenType73() {
        return 73;
    }

    @Override
    public int tokenType72() {
        return 72;
    }

    @Override
    public int tokenType9() {
        return 9;
    }

    @Override
    public int tokenType20() {
        return 20;
    }

    @Override
    public int tokenType21() {
        return 21;
    }

    @Override
    public int tokenType13() {
        return 13;
    }

    @Override
    public int tokenType15() {
        return 15;
    }

    @Override
    public int tokenType5() {
        return 5;
    }

    @Override
    public int tokenType28() {
        return 28;
    }

    @Override
    public int tokenType10() {
        return 10;
    }

    @Override
    public int tokenType139() {
        return 139;
    }

    @Override
    public int tokenType19() {
        return 19;
    }

    @Override
    public int tokenType163() {
        return 163;
    }

    @Override
    public int tokenType74() {
        return 74;
    }
}
