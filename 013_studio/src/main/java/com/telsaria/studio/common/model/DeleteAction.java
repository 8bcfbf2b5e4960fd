/*
 * Lists the three actions a relationship can take on delete.
 */
package com.telsaria.studio.common.model;

public enum DeleteAction {
    DENY, CASCADE, UNLINK
}
