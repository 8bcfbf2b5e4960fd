/*
 * Contract for objects that may expose a display label, possibly null.
 */
package com.telsaria.studio.backend;

import javax.annotation.Nullable;

public interface Labeled {
    @Nullable
    String getLabel();
}
