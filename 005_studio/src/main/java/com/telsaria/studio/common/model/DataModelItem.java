package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

/**
 * A data model object (entity, enum) that is both a datatype and a source file.
 */
public interface DataModelItem extends Datatype, SourceFile, Comparable<Datatype> {
    default String getReference() {
        // A dotted fqn becomes a slash path, for example "com.a.Foo" becomes "com/a/Foo".
        return getFqn().replace('.', '/');
    }
}
