/*
 * Lists the three inheritance states a model entry can be marked with.
 */
package com.telsaria.studio.backend.model;

public enum InheritanceState {
    PARENT, MODIFIED, NEW
}
