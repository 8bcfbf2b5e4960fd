/*
 * Combines Referenceable and TypeInfo, and makes element types comparable with any TypeInfo.
 */
package com.telsaria.studio.common.model;

public interface ElementType extends Referenceable, TypeInfo, Comparable<TypeInfo> {
}
