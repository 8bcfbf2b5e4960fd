package com.telsaria.studio.common.model;

/**
 * A referenceable ClassIdentity that can be ordered against other ClassIdentity values.
 */
public interface TypedComparable extends Referenceable, ClassIdentity, Comparable<ClassIdentity> {
}
