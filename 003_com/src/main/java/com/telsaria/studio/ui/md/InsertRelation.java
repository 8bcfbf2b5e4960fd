/*
 * Three insert relations, each tagged with a fixed integer id 0, 1 or 2.
 */
package com.telsaria.studio.ui.md;

enum InsertRelation {
    BEFORE(0),
    AFTER(1),
    INTO(2);

    int id;

    InsertRelation(int id) {
        this.id = id;
    }
}
