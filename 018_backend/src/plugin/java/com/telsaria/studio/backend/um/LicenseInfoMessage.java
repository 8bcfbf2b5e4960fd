/*
 * Builds license info messages from UDP datagrams and turns them back into maps keyed by sid, lid,
 * appStartTime and state. parse first reads the received bytes as text split on '^'. Exactly three
 * fields give a message with the Default state. Anything else is deserialized as a map, limited to
 * a small set of allowed classes, and its keys match those written by toMap. Any parse failure is
 * logged only in debug mode and yields the shared INVALID_MESSAGE, so callers test for that
 * instance instead of catching exceptions.
 */
package com.telsaria.studio.backend.um;

import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseState;
import com.intellij.openapi.diagnostic.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LicenseInfoMessage {

    /**
     * Sentinel returned by parse on any failure; every field is null, so callers should compare it
     * by identity.
     */
    public static final LicenseInfoMessage INVALID_MESSAGE = new LicenseInfoMessage();
    private static final String SID_KEY = "sid";
    private static final String LID_KEY = "lid";
    private static final String APP_START_TIME_KEY = "appStartTime";
    private static final String STATE_KEY = "state";
    private static final int TYPE_ZERO = 0;
    private static final int TYPE_ONE = 1;
    private static final int TYPE_TWO = 2;
    private static final Logger logger = Logger.getInstance(LicenseInfoMessage.class);
    /**
     * Allow-list checked by resolveClass. Number is listed because deserializing a Long also
     * resolves its superclass descriptor.
     */
    private static final Set<String> MAP_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap", "java.lang.String", "java.lang.Long", "java.lang.Number"));
    private String sid;
    private String lid;
    private Long appStartTime;
    private StudioLicenseState licenseState;

    private LicenseInfoMessage() {
    }

    public LicenseInfoMessage(String sid, String lid, Long appStartTime, StudioLicenseState licenseState) {
        this.sid = sid;
        this.lid = lid;
        this.appStartTime = appStartTime;
        this.licenseState = licenseState;
    }

    public static LicenseInfoMessage parse(DatagramPacket packet, byte[] buffer) {
        try {
            // Plain-text form is sid^lid^appStartTime, otherwise a serialized map
            String packetContent = new String(Arrays.copyOfRange(buffer, 0, packet.getLength()));
            String[] splitPackArray = packetContent.split("\\^");
            // For example "s1^l1^1700" gives three fields. A text with two or four fields falls
            // through to map deserialization, which normally fails and returns INVALID_MESSAGE.
            if (splitPackArray.length == 3) {
                return createFromStrings(splitPackArray[0], splitPackArray[1], splitPackArray[2]);
            }

            // If the top-level object is not a map, the cast throws ClassCastException, which the
            // catch below turns into INVALID_MESSAGE.
            Map<String, ?> transportAsMap = (Map) readMap(buffer);
            // The state travels as an enum name string; an unknown name makes valueOf throw, which
            // is also caught below.
            String transportLicenseState = (String) transportAsMap.get(STATE_KEY);
            if (StringUtils.isBlank(transportLicenseState)) {
                throw new IllegalArgumentException("Transport state is empty");
            }

            return LicenseInfoMessage.create(
                    (String) transportAsMap.get(SID_KEY),
                    (String) transportAsMap.get(LID_KEY),
                    (Long) transportAsMap.get(APP_START_TIME_KEY),
                    StudioLicenseState.valueOf(transportLicenseState));
        } catch (Exception e) {
            logError(new RuntimeException("Subscription mechanism error", e));
        }
        return INVALID_MESSAGE;
    }

    private static Object readMap(byte[] data) throws IOException, ClassNotFoundException {
        // Anonymous subclass so that every class descriptor in the stream passes the allow-list
        // before it is loaded; try-with-resources closes the stream.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!MAP_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in transport data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                // Dynamic proxy classes are rejected outright, whatever interfaces they name.
                throw new InvalidClassException("Unexpected proxy class in transport data");
            }
        }) {
            return in.readObject();
        }
    }

    private static void logError(Exception e) {
        // Errors stay silent unless the StudioManager debug system property is exactly "on".
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            logger.warn(ExceptionUtils.getStackTrace(e));
        }
    }

    @NotNull
    private static LicenseInfoMessage create(String sid, String lid, Long appStartTime, StudioLicenseState licenseState) {
        // sid and lid must both be non-blank. appStartTime and the state are not checked here, so
        // the map path can produce a null start time.
        if (!StringUtils.isBlank(sid) && !StringUtils.isBlank(lid)) {
            return new LicenseInfoMessage(sid, lid, appStartTime, licenseState);
        }
        throw new IllegalArgumentException("Transport params is not valid");
    }

    @NotNull
    private static LicenseInfoMessage createFromStrings(String sid, String lid, String startTime) {
        // A blank start time is rejected here; a non-numeric one such as "abc" makes Long.valueOf
        // throw NumberFormatException, which parse also catches.
        if (StringUtils.isBlank(startTime)) {
            throw new IllegalArgumentException("Transport params is not valid,appStartTime = " + startTime);
        }
        return create(sid, lid, Long.valueOf(startTime), StudioLicenseState.Default);
    }

    /**
     * Writes the state as its name so that parse can restore it with valueOf; licenseState must be
     * non-null or name() throws.
     */
    public HashMap<String, ?> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(SID_KEY, sid);
        map.put(LID_KEY, lid);
        map.put(APP_START_TIME_KEY, appStartTime);
        map.put(STATE_KEY, licenseState.name());
        return map;
    }

    public StudioLicenseState getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(StudioLicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public Long getAppStartTime() {
        return appStartTime;
    }

    public void setAppStartTime(Long appStartTime) {
        this.appStartTime = appStartTime;
    }

    @Override
    public String toString() {
        return "LicenseInfoMessage{" +
                "sid='" + sid + '\'' +
                ", lid='" + lid + '\'' +
                ", appStartTime=" + appStartTime +
                ", state=" + licenseState +
                '}';
    }
}
