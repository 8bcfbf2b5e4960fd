package com.telsaria.studio.intellij.hotdeploy;

import com.intellij.util.messages.Topic;

/**
 * The hot deploy's log (a gap: no file of the tree defined it): the project's message bus topic
 * that hot deploy publishes its messages on, and that the running application's process handler
 * (CubaProcessHandler) prints into its console.
 */
public interface HotDeployLog {
    Topic<HotDeployLog> TOPIC = Topic.create("HotDeployLog", HotDeployLog.class);

    /** A message of the hot deploy's run, with what started it. */
    void addInitiatorHotDeployLogMessage(String text);

    /** A message nested under the last root message. */
    void addHotDeployLogMessage(String text);

    /** A top-level message. */
    void addRootHotDeployLogMessage(String text);
}
