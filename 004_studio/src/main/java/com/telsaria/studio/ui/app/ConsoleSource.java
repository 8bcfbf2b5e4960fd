/*
 * Contract for reading console output: clear it, check whether it has changed, and take the
 * current lines.
 */
package com.telsaria.studio.ui.app;

import java.util.List;

interface ConsoleSource {
    void clear();

    boolean isDirty();

    List<String> takeLines();
}
