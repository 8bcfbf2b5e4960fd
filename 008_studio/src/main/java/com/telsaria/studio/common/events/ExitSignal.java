/*
 * Data-free marker class whose type alone carries the signal.
 */
package com.telsaria.studio.common.events;

public class ExitSignal {

    public ExitSignal() {
    }
}
