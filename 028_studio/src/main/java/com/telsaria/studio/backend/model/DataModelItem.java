/*
 * A datatype that is also a source file; its reference swaps the dots of its FQN for slashes, so
 * a.b.C becomes a/b/C.
 */
package com.telsaria.studio.backend.model;

public interface DataModelItem extends Datatype, SourceFile, Comparable<Datatype> {
    default String getReference() {
        return getFqn().replace('.', '/');
    }
}
