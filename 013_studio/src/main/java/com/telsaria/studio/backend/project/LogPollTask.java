/*
 * Timer callback that does no file reading on the timer thread; each tick hands a LogPollRunnable
 * to the watcher's async runner.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.Background;

import java.util.TimerTask;

class LogPollTask extends TimerTask {

        final TomcatLogWatcher watcher;

        LogPollTask(TomcatLogWatcher watcher) {
            this.watcher = watcher;
        }

        @Background
        @Override
        public void run() {
            watcher.taskExecutor.runAsync(new LogPollRunnable(this));
        }
    }
