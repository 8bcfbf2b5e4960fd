/*
 * Tracks the license mode in one atomic LicenseState and builds StateChange objects that pair the
 * previous and new state with an action and a predicate on (previous, next). updateState is the
 * entry point for incoming states: it stamps lastUpdateInstant, and while still in INIT without a
 * multiple subscription update it only records one and returns INIT_STATE. The mode actions record
 * lastSubscriptionUpdate and publish activation or deactivation on the message bus, and priority
 * mode also broadcasts through StudioUBSender. isMultipleMode reads lastUpdateInstant, so it
 * reflects the most recent updateState call.
 */
package com.telsaria.studio.backend.util.license;

import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.um.LicenseState;
import com.telsaria.studio.backend.um.StudioUBSender;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.messages.MessageBus;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class ConcurrentLicenseImpl implements ConcurrentLicense {

    /**
     * Shared constant results that carry no states and no action: INIT_STATE's predicate is false
     * and SKIP_STATE's is true for any pair of states.
     */
    private static final StateChange INIT_STATE = new StateChange(null, null, (p,n ) -> false);
    private static final StateChange SKIP_STATE = new StateChange(null, null, (p,n ) -> true);

    private static final Logger log = Logger.getInstance(ConcurrentLicenseImpl.class);

    private final int maxSeconds;
    /**
     * Starts at INIT; the priority and limited create methods use getAndSet, so the previous state
     * they report is exactly the value they replaced.
     */
    private final AtomicReference<LicenseState> currentState = new AtomicReference<>(LicenseState.INIT);
    private final AtomicReference<SubscriptionUpdate> lastSubscriptionUpdate;
    private final AtomicReference<SubscriptionUpdate> lastUpdateInstant;
    private final MessageBus messageBus;

    public ConcurrentLicenseImpl(MessageBus messageBus) {
        // Defaults the seconds limit to 120.
        this(messageBus, 120);
    }

    public ConcurrentLicenseImpl(MessageBus messageBus, int maxSeconds) {
        this.messageBus = messageBus;
        this.maxSeconds = maxSeconds;
        // Both updates start at Instant.MIN with the configured seconds limit, until updateState
        // or a mode action replaces them.
        this.lastSubscriptionUpdate = new AtomicReference<>(new SubscriptionUpdate(Instant.MIN, maxSeconds));
        this.lastUpdateInstant = new AtomicReference<>(new SubscriptionUpdate(Instant.MIN, maxSeconds));
    }

    @Override
    public boolean isMultipleMode() {
        return lastUpdateInstant.get().isMultiple();
    }

    public static ConcurrentLicense getInstance() {
        return ApplicationManager.getApplication().getComponent(ConcurrentLicenseImpl.class);
    }

    @Override
    public StateChange createStateChangeToDefaultMode() {
        debug("Start 'createStateChangeToDefaultMode'");

        LicenseState currentState = getCurrentState();
        // Only INIT is moved to DEFAULT; any other state is kept, and the predicate then sees p ==
        // n and yields false. Example: from INIT the change is (INIT, DEFAULT) and the predicate
        // is true; from PRIORITY it is (PRIORITY, PRIORITY) and false.
        if (currentState == LicenseState.INIT) {
            debug("For 'createStateChangeToDefaultMode' set state = " + LicenseState.DEFAULT.getName() + " old state = " + currentState.getName());
            this.currentState.set(LicenseState.DEFAULT);
        } else {
            debug("For 'createStateChangeToDefaultMode' set not updated current state = " + currentState.getName());
        }
        return new StateChange(currentState, getCurrentState(), this::defaultModeAction,
                (p, n) -> p != n && n == LicenseState.DEFAULT);
    }

    @Override
    public StateChange createStateChangeToPriorityMode() {
        debug("Start 'createStateChangeToPriorityMode', set state = " + LicenseState.PRIORITY.getName());

        LicenseState previousState = currentState.getAndSet(LicenseState.PRIORITY);
        return new StateChange(previousState, LicenseState.PRIORITY, this::priorityModeAction,
                (p, n) -> n == LicenseState.PRIORITY);
    }

    @Override
    public StateChange createStateChangeToManualLimitedMode() {
        debug("Start 'createStateChangeToManualLimitedMode', set state = " + LicenseState.MANUAL_LIMITED.getName());

        LicenseState previousState = currentState.getAndSet(LicenseState.MANUAL_LIMITED);
        return new StateChange(previousState, LicenseState.MANUAL_LIMITED, this::limitedModeAction,
                (p, n) -> n == LicenseState.MANUAL_LIMITED);
    }

    @Override
    public synchronized StateChange updateState(LicenseState nextState) {
        debug("Start 'updateState' for nextState = " + nextState.getName());
        //update time for current instant
        lastUpdateInstant.set(createUpdate());
        // Example: a first call while in INIT, when the last subscription update is not multiple,
        // records a new update and returns INIT_STATE whatever nextState is; once that update is
        // multiple or the state has left INIT, nextState is dispatched below.
        if (getCurrentState() == LicenseState.INIT && !lastSubscriptionUpdate.get().isMultiple()) {
            debug("For 'update State' usage INIT_STATE");
            lastSubscriptionUpdate.set(createUpdate());
            return INIT_STATE;
        }

        if (nextState == LicenseState.DEFAULT) {
            return createStateChangeToDefaultMode();
        }
        // A PRIORITY request switches to AUTO_LIMITED; any state other than DEFAULT or PRIORITY
        // returns SKIP_STATE and leaves the current state unchanged.
        if (nextState == LicenseState.PRIORITY) {
            return createStateChangeToAutoLimitedMode();
        }

        debug("For 'update State' usage SKIP_STATE");
        return SKIP_STATE;
    }

    @Override
    public LicenseState getCurrentState() {
        return currentState.get();
    }

    private StateChange createStateChangeToAutoLimitedMode() {
        debug("Start 'createStateChangeToAutoLimitedMode', set state = " + LicenseState.AUTO_LIMITED.getName());

        LicenseState previousState = currentState.getAndSet(LicenseState.AUTO_LIMITED);
        return new StateChange(previousState, LicenseState.AUTO_LIMITED, this::limitedModeAction,
                (p, n) -> n == LicenseState.AUTO_LIMITED);
    }

    /**
     * Shared by the manual and automatic limited modes; the subscription timestamp is recorded
     * before the deactivation event is published.
     */
    private void limitedModeAction() {
        debug("Start 'limitedModeAction'");

        lastSubscriptionUpdate.set(createUpdate());

        debug("Start 'subscriptionDeactivated'");
        // syncPublisher delivers the event to subscribers on the calling thread before this method
        // returns.
        messageBus.syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC)
                .subscriptionDeactivated();
    }

    private void defaultModeAction() {
        debug("Start 'defaultModeAction'");

        lastSubscriptionUpdate.set(createUpdate());

        debug("Start 'subscriptionActivated'");
        messageBus.syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC)
                .subscriptionActivated();
    }

    private void priorityModeAction() {
        debug("Start 'priorityModeAction', send concurrent Info to another servers");

        //send info about current mode to another servers
        StudioUBSender.getInstance().sendBroadcast(false);

        lastSubscriptionUpdate.set(createUpdate());

        debug("Start 'subscriptionActivated'");
        messageBus.syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC)
                .subscriptionActivated();
    }

    @NotNull
    private SubscriptionUpdate createUpdate() {
        debug("create subscription update");
        // Built from the seconds limit alone, unlike the constructor's updates, which are pinned
        // to Instant.MIN.
        return new SubscriptionUpdate(maxSeconds);
    }

    private void debug(String string) {
        // Messages are logged only when the system property equals "on" exactly, on top of the
        // logger's own debug level.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_LOGGING_PROPERTY))) {
            log.debug(string);
        }
    }
}
