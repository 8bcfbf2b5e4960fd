/*
 * Package-private placeholder element whose class name reads "NULL".
 */
package com.telsaria.studio.common.model.join;

final class NullJoinElement implements JoinElement {

    @Override
    public String getClassName() {
        return "NULL";
    }
}
