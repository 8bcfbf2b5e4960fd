/*
 * Keeps the current b value in an atomic reference and builds a StateChange for each move between
 * INIT, DEFAULT, PRIORITY, MANUAL_LIMITED and AUTO_LIMITED. updateState is the entry point for
 * incoming states: it stamps lastUpdateInstant, holds INIT back until a second call arrives within
 * maxSeconds, and maps DEFAULT and PRIORITY to their transitions. Post-actions run only when a
 * caller invokes executePostAction; they stamp lastSubscriptionUpdate and publish activation or
 * deactivation events.
 */
package com.telsaria.studio.backend.util.license;

import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.backend.um.StudioUBSender;
import com.telsaria.studio.backend.um.b;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.messages.MessageBus;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class ConcurrentLicenseImpl implements ConcurrentLicense {

    /**
     * Returned while INIT is held back: both states are null, so isStateChange and
     * isActionAvailable are false and the action is a no-op.
     */
    private static final StateChange INIT_STATE = new StateChange(null, null, (s1, s2) -> false);
    /**
     * Returned for states updateState does not handle: no state change, but isActionAvailable is
     * true and the action does nothing.
     */
    private static final StateChange SKIP_STATE = new StateChange(null, null, (s1, s2) -> true);

    private static final Logger log = Logger.getInstance(ConcurrentLicenseImpl.class);


    private final int maxSeconds;

    private final AtomicReference<b> currentState = new AtomicReference<>(b.INIT);
    /**
     * Stamped when a post-action runs or when INIT is held back; it decides when updateState may
     * leave INIT.
     */
    private final AtomicReference<SubscriptionUpdate> lastSubscriptionUpdate;
    /**
     * Stamped on every updateState call and read only by isMultipleMode.
     */
    private final AtomicReference<SubscriptionUpdate> lastUpdateInstant;

    private final MessageBus messageBus;


    public ConcurrentLicenseImpl(MessageBus messageBus) {
        this(messageBus, 120);
    }

    public ConcurrentLicenseImpl(MessageBus messageBus, int maxSeconds) {
        this.messageBus = messageBus;
        this.maxSeconds = maxSeconds;
        // Both stamps start at Instant.MIN, so isMultiple is false until the first real stamp.
        this.lastSubscriptionUpdate = new AtomicReference<>(new SubscriptionUpdate(Instant.MIN, maxSeconds));
        this.lastUpdateInstant = new AtomicReference<>(new SubscriptionUpdate(Instant.MIN, maxSeconds));
    }

    public static ConcurrentLicense getInstance() {
        return ApplicationManager.getApplication().getComponent(ConcurrentLicenseImpl.class);
    }


    @Override
    public boolean isMultipleMode() {
        return lastUpdateInstant.get().isMultiple();
    }



    @Override
    public StateChange createStateChangeToDefaultMode() {
        log.debug("Start 'createStateChangeToDefaultMode'");
        var prevState = getCurrentState();
        // Only INIT moves to DEFAULT; from PRIORITY the result is (PRIORITY, PRIORITY), which the
        // s1 != s2 predicate rejects, so no action is available.
        if (prevState == b.INIT) {
            log.debug("For 'createStateChangeToDefaultMode' set state = " + b.DEFAULT.b() +
                    " old state = " + prevState.b());
            currentState.set(b.DEFAULT);
        } else {
            log.debug("For 'createStateChangeToDefaultMode' set not updated current state = " + prevState.b());
        }

        return new StateChange(prevState, getCurrentState(), this::defaultModeAction
                , (s1, s2) -> s1 != s2 && s2 == b.DEFAULT);
    }

    @Override
    public StateChange createStateChangeToPriorityMode() {
        log.debug("Start 'createStateChangeToPriorityMode', set state = " + b.PRIORITY.b());
        var prevState = currentState.getAndSet(b.PRIORITY);
        // The predicate checks only the target, so the action stays available even when the state
        // already was PRIORITY.
        return new StateChange(prevState, b.PRIORITY, this::priorityModeAction
                , (s1, s2) -> s2 == b.PRIORITY);
    }

    @Override
    public StateChange createStateChangeToManualLimitedMode() {
        log.debug("Start 'createStateChangeToManualLimitedMode', set state = " + b.MANUAL_LIMITED.b());
        var prevState = currentState.getAndSet(b.MANUAL_LIMITED);
        return new StateChange(prevState, b.MANUAL_LIMITED, this::limitedModeAction
                , (s1, s2) -> s2 == b.MANUAL_LIMITED);
    }


    @Override
    public synchronized StateChange updateState(b nextState) {
        log.debug("Start 'updateState' for nextState = " + nextState.b());
        lastUpdateInstant.set(createUpdate());

        var currentState = getCurrentState();

        // A fresh instance has its stamp at Instant.MIN, so the first call returns INIT_STATE and
        // stamps now. With maxSeconds 120, a call 5 s later passes through, but one 200 s later is
        // held back again and restamps.
        if (currentState == b.INIT
                && !lastSubscriptionUpdate.get().isMultiple()) {
            log.debug("For 'update State' usage INIT_STATE");
            lastSubscriptionUpdate.set(createUpdate());
            return INIT_STATE;
        }

        if (nextState == b.DEFAULT) {
            return createStateChangeToDefaultMode();
        }

        if (nextState == b.PRIORITY) {
            // PRIORITY input leads to AUTO_LIMITED, not to the mode built by
            // createStateChangeToPriorityMode.
            return createStateChangeToAutoLimitedMode();
        }
        log.debug("For 'update State' usage SKIP_STATE");
        return SKIP_STATE;
    }

    @Override
    public b getCurrentState() {
        return currentState.get();
    }


    private StateChange createStateChangeToAutoLimitedMode() {
        log.debug("Start 'createStateChangeToAutoLimitedMode', set state = " + b.AUTO_LIMITED.b());
        var prevState = currentState.getAndSet(b.AUTO_LIMITED);
        return new StateChange(prevState, b.AUTO_LIMITED, this::limitedModeAction
                , (s1, s2) -> s2 == b.AUTO_LIMITED);
    }

    /**
     * Post-action of both limited modes; syncPublisher delivers to listeners on the calling thread
     * before returning.
     */
    private void limitedModeAction() {
        log.debug("Start 'limitedModeAction'");
        lastSubscriptionUpdate.set(createUpdate());
        log.debug("Start 'subscriptionDeactivated'");
        var publisher = messageBus.syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC);
        publisher.subscriptionDeactivated();
    }

    private void defaultModeAction() {
        log.debug("Start 'defaultModeAction'");
        lastSubscriptionUpdate.set(createUpdate());

        log.debug("Start 'subscriptionActivated'");
        var publisher = messageBus.syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC);
        publisher.subscriptionActivated();
    }

    private void priorityModeAction() {
        log.debug("Start 'priorityModeAction', send concurrent Info to another servers");
        // Calls StudioUBSender.a().a(false) first, then stamps and publishes as defaultModeAction
        // does.
        StudioUBSender.a().a(false);

        lastSubscriptionUpdate.set(createUpdate());

        log.debug("Start 'subscriptionActivated'");
        var publisher = messageBus.syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC);
        publisher.subscriptionActivated();
    }

    @NotNull
    private SubscriptionUpdate createUpdate() {
        log.debug("create subscription update");
        // Uses the instance's maxSeconds, so every stamp in this class shares one window.
        return new SubscriptionUpdate(maxSeconds);
    }
}
