package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components that know the qualified name of the class they stand for in the project.
 */
public interface HasClassName {

    String getClassQualifiedName();
}
