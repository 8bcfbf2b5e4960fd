/*
 * Describes a Java type by package, class name, qualified name and label.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

public interface TypeInfo extends Datatype {

    String getPackageName();

    String getClassName();

    String getFqn();

    String getLabel();
}
