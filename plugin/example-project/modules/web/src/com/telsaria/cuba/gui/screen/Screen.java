/*
 * Abstract screen base class. addInitListener accepts a Consumer of InitEvent and returns null,
 * and setCaptionProvider ignores the function it is given. InitEvent is a plain EventObject that
 * holds its source.
 */
package com.telsaria.cuba.gui.screen;

import com.telsaria.bali.events.Subscription;

import java.util.EventObject;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Screen {
    protected Subscription addInitListener(Consumer<InitEvent> listener) {
        return null;
    }

    public void setCaptionProvider(Function<String, String> provider) {
    }

    public static class InitEvent extends EventObject {
        public InitEvent(Object source) {
            super(source);
        }
    }
}
