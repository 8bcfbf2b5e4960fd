package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

/**
 * A type known by package, simple class name, fully qualified name and display label, as the
 * metadata classes of this part name it. It is a Datatype, so such types pass wherever the
 * model takes one.
 */
public interface ClassIdentity extends Datatype {

    String getPackageName();

    String getClassName();

    String getFqn();

    String getLabel();
}
