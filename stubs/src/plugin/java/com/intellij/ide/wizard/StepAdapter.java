// Stand-in for IntelliJ's com.intellij.ide.wizard.StepAdapter (not in kotlin-compiler): a step with
// empty defaults and listeners told when its state changes.
package com.intellij.ide.wizard;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class StepAdapter implements Step {
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void _init() {
    }

    @Override
    public void _commit(boolean finishChosen) throws CommitStepException {
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    public void registerStepListener(Listener listener) {
        listeners.add(listener);
    }

    public void fireStateChanged() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }

    public interface Listener extends EventListener {
        void stateChanged();
    }
}
