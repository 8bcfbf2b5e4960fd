package com.telsaria.studio.common.model;

/**
 * A referenceable ClassInfo that can be ordered against other ClassInfo values.
 */
public interface TypedComparable extends Referenceable, ClassInfo, Comparable<ClassInfo> {
}
