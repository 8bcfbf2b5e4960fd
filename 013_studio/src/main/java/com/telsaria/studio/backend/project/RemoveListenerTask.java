/*
 * Detaches one sink from every log name it was registered under in the watcher's shared multimap.
 */
package com.telsaria.studio.backend.project;

import java.util.Collection;
import java.util.HashSet;

class RemoveListenerTask implements Runnable {

        final ScriptSink listener;
        final TomcatLogWatcher watcher;

        RemoveListenerTask(TomcatLogWatcher watcher, ScriptSink listener) {
            this.watcher = watcher;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Iterates over a copy of the key set, because removing a name's last sink drops that
            // key from the live view and would break iteration over it.
            for (String name : new HashSet<>(watcher.listenersByName.keySet())) {
                Collection<ScriptSink> sinks = watcher.listenersByName.get(name);
                if (sinks.contains(listener)) {
                    watcher.listenersByName.remove(name, listener);
                }
            }
        }
    }
