/*
 * Decodes the licensing parameters carried in a UDP datagram into a session id, a license id, an
 * application start time and a TransportState, and turns them back into a map for sending. parse
 * tries the caret-separated text form first and otherwise deserializes the buffer as a map. Both
 * routes end in the same check that the session and license ids are not blank. Any failure is
 * logged at debug level and yields the shared EMPTY instance rather than an exception.
 */
package com.telsaria.studio.backend.um;

import com.intellij.openapi.diagnostic.Logger;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TransportParams {

    /**
     * Sentinel returned by parse on failure; all of its fields are null.
     */
    public static final TransportParams EMPTY = new TransportParams();

    private static final String SID_KEY = "sid";
    private static final String LID_KEY = "lid";
    private static final String APP_START_TIME_KEY = "appStartTime";
    private static final String STATE_KEY = "state";
    private static final int VALUE_ZERO = 0;
    private static final int VALUE_ONE = 1;
    private static final int VALUE_TWO = 2;

    private final static Logger LOG = Logger.getInstance(TransportParams.class);

    private TransportParams() {
    }

    public TransportParams(final String sessionId, final String licenseId, final Long appStartTime, final TransportState state) {
        this.sessionId = sessionId;
        this.licenseId = licenseId;
        this.appStartTime = appStartTime;
        this.state = state;
    }

    private String sessionId;

    private String licenseId;

    private Long appStartTime;

    private TransportState state;

    // Either plain text "sid^lid^appStartTime" or a serialized map; EMPTY on any error
    public static TransportParams parse(DatagramPacket packet, byte[] buffer) {
        try {
            // Only the first packet.getLength() bytes are decoded, using the platform default
            // charset; for example "s1^l1^1700" splits into the three parts "s1", "l1" and "1700".
            final String[] parameters = new String(Arrays.copyOfRange(buffer, VALUE_ZERO, packet.getLength())).split("\\^");
            // Any other part count falls through to deserializing the whole buffer, not only the
            // received length.
            return parameters.length == 3 ?
                    createFromText(parameters[VALUE_ZERO],
                            parameters[VALUE_ONE],
                            parameters[VALUE_TWO]
                    ) : create(buffer);
        } catch (Exception ex) {
            // One handler covers split and deserialization failures, NumberFormatException from
            // the start time, ClassCastException from wrongly typed map values and the validation
            // errors thrown below.
            LOG.debug("Subscription mechanism error: " + ex.getMessage());
        }
        return EMPTY;
    }

    private static @NotNull TransportParams create(String sessionId, String licenseId, Long appStartTime, TransportState state) {
        // Both decoding paths pass through here, and blank ids reject the packet; appStartTime and
        // state are not checked at this point.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(licenseId)) {
            throw new IllegalArgumentException("Transport params is not valid");
        }
        return new TransportParams(sessionId, licenseId, appStartTime, state);
    }

    private static @NotNull TransportParams createFromText(String sessionId, String licenseId, String appStartTime) {
        // The text form always gets the DEFAULT state; a non-numeric start time makes Long.valueOf
        // throw, which parse turns into EMPTY.
        if (StringUtils.isBlank(appStartTime)) {
            throw new IllegalArgumentException("Transport params is not valid," + "appStartTime = " + appStartTime);
        }
        return create(sessionId, licenseId, Long.valueOf(appStartTime), TransportState.DEFAULT);
    }

    @SuppressWarnings("all")
    private static @NotNull TransportParams create(byte[] buffer) {
        // Unchecked cast, so a payload that is not a map fails here with ClassCastException; the
        // ids and state must be String values and the start time a Long.
        Map<String, ?> map = (Map<String, ?>) SerializationUtils.deserialize(buffer);
        String state = (String) map.get(STATE_KEY);
        if (StringUtils.isBlank(state)) {
            throw new IllegalArgumentException("Transport state is empty");
        }
        // Checked before fromName so that an unknown name is reported with its value in the
        // message.
        if (Arrays.stream(TransportState.getAll())
                .noneMatch(k -> state.equals(k.name()))) {
            throw new IllegalArgumentException("Transport state is not valid, " + "state = [" + state + "]");
        }
        return create(
                (String) map.get(SID_KEY),
                (String) map.get(LID_KEY),
                (Long) map.get(APP_START_TIME_KEY),
                TransportState.fromName(state)
        );
    }

    /**
     * Writes the same keys that create(byte[]) reads, with the state stored by its name, so a
     * serialized copy of this map can be decoded by that method.
     */
    public HashMap<String, ?> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(SID_KEY, sessionId);
        map.put(LID_KEY, licenseId);
        map.put(APP_START_TIME_KEY, appStartTime);
        map.put(STATE_KEY, state.name());
        return map;
    }

    public TransportState getState() {
        return state;
    }

    public void setState(TransportState state) {
        this.state = state;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public Long getAppStartTime() {
        return appStartTime;
    }

    public void setAppStartTime(Long appStartTime) {
        this.appStartTime = appStartTime;
    }

}
