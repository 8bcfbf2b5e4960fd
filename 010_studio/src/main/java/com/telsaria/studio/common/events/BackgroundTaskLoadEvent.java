/*
 * Background task event whose no-arg form is a root task with a fixed name and whose other form is
 * a child that links to a parent and carries a flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class BackgroundTaskLoadEvent extends BackgroundTaskEvent {

    private boolean flag;

    public BackgroundTaskLoadEvent() {
        super("loading base sources");
    }

    public BackgroundTaskLoadEvent(BackgroundTaskLoadEvent parent, boolean flag) {
        super(parent);
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
