/*
 * Contract for a console message store that readers poll and then drain.
 */
package com.telsaria.studio.ui.app;

import java.util.List;

interface ConsoleBuffer {
    void clear();
    boolean isUpdated();
    List<ConsoleMessage> drain();
}
