package com.telsaria.studio.backend.y;

import com.telsaria.studio.common.Guarded;

class WatchLoopTask implements Runnable {
    final WatchEngine engine;

    WatchLoopTask(WatchEngine engine) {
        this.engine = engine;
    }

    @Override
    @Guarded
    public void run() {
        engine.watchLoop();
    }
}
