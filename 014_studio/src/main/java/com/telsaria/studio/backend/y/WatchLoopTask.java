/*
 * Runnable for the watch thread; its only step hands control to the engine, so the thread ends
 * when that call returns.
 */
package com.telsaria.studio.backend.y;

import com.telsaria.studio.backend.watch.WatchEngine;
import com.telsaria.studio.common.Guarded;

class WatchLoopTask implements Runnable {
    final WatchEngine engine;

    WatchLoopTask(WatchEngine engine) {
        this.engine = engine;
    }

    @Override
    @Guarded
    public void run() {
        engine.processEvents();
    }
}
