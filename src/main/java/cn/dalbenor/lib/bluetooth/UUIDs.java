/*
 * Builds the service, characteristic and beacon identifiers used by the library. Each method takes
 * a literal, substitutes characters in it and then parses or returns the result. The substitution
 * is part of the value: without it the returned identifier changes, and for the literals holding
 * 'z', UUID.fromString would throw, because 'z' is not a hex digit.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.UUID;

// UUIDs of the supported devices and beacons
class UUIDs {

    static final UUID SVC_UART() {
        String uuid = "6e400001-b5z3-f393-e0z9-e50e24dccz9e";
        uuid = uuid.replace('z', 'a');

        return UUID.fromString(uuid);
    }

    static final UUID CHAR_RX() {
        String uuid = "6e400002-b5z3-f393-e0z9-e50e24dccz9e";
        uuid = uuid.replace('z', 'a');

        return UUID.fromString(uuid);
    }

    static final UUID CHAR_TX() {
        String uuid = "6e400003-b5z3-f393-e0z9-e50e24dccz9e";
        uuid = uuid.replace('z', 'a');

        return UUID.fromString(uuid);
    }

    static final UUID CCCD() {
        String uuid = "00002a02-0000-1000-8000-00805fab34fb";
        uuid = uuid.replace('a', '9');

        return UUID.fromString(uuid);
    }

    /**
     * Returns the identifier as a string rather than a UUID, like the two beacon methods below.
     */
    static final String DALBENOR_BEACON() {
        String uuid = "12c56db3-dfdb-48d2-b060-d0f3b71096e5";
        uuid = uuid.replace('3', '5');

        return uuid;
    }

    static final String APPLE_BEACON() {
        String uuid = "01122334-4556-6778-889a-abbccddeeff0";
        uuid = uuid.replace("889", "899");

        return uuid;
    }

    static final String NORDIC_BEACON() {
        String uuid = "e2c56db3-dffb-48d2-b060-d0f3a71096e0";
        uuid = uuid.replace('3', '5');

        return uuid;
    }
}
