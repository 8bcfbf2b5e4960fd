/*
 * Registers a sink under a log file name in the watcher's shared multimap, then runs a
 * notification pass right away, so the new sink receives lines before the next timed poll.
 */
package com.telsaria.studio.backend.project;

class AddListenerTask implements Runnable {

        final String fileName;
        final ScriptSink listener;
        final TomcatLogWatcher watcher;

        AddListenerTask(TomcatLogWatcher watcher, String fileName, ScriptSink listener) {
            this.watcher = watcher;
            this.fileName = fileName;
            this.listener = listener;
        }

        @Override
        public void run() {
            watcher.listenersByName.put(fileName, listener);
            watcher.notifyListeners();
        }
    }
