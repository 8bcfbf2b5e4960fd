/*
 * Combines Datatype, SourceFile and Comparable over Datatype into one type, adding no members of
 * its own.
 */
package com.telsaria.studio.backend.model;

public interface DataModelItem extends Datatype, SourceFile, Comparable<Datatype> {

}
