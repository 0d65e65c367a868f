/*
 * Static helpers that turn raw BLE advertisement bytes into beacon id strings, and turn ids back
 * into bytes for building scan filters. iBeacon ids come out as "uuid:major:minor" and Eddystone
 * ids as "NAMESPACEHEX:instance". Short or malformed byte input gives null. The byte layouts read
 * here match the ones written by the filter builders in BluetoothObserver.
 */
package net.pelvevik.android.ips;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

class BeaconHelper {

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private BeaconHelper() {
    }

    public static String getIBeaconIdFromScanData(final byte[] scanData) {
        try {
            int index = 0;
            boolean iBeaconStartFound = false;

            // Walks the record as length-prefixed structures: byte index holds the structure
            // length and index+1 its type. A match leaves index on the first UUID byte. Example:
            // 02 01 06 1A FF 4C 00 02 15 ... skips the 3-byte structure to index 3, matches there
            // and sets index to 9.
            while (!iBeaconStartFound && index + 6 < scanData.length) {
                if (scanData[index + 1] == (byte) 0xFF
                        && scanData[index + 2] == 0x4c
                        && scanData[index + 3] == 0x00
                        && scanData[index + 4] == 0x02
                        && scanData[index + 5] == 0x15) {
                    iBeaconStartFound = true;
                    index += 6;
                } else {
                    // Length is read unsigned and a zero length still advances by one, so the loop
                    // always makes progress.
                    index += (scanData[index] & 0xFF) + 1;
                }
            }

            if (iBeaconStartFound) {
                // The UUID fills index..index+15 and is followed by two big-endian 16-bit values;
                // bytes 0x01 0x02 give 1*256+2 = 258. A record too short for these reads lands in
                // the catch and yields null.
                final int major = (scanData[index + 16] & 0xFF) * 0x100 + (scanData[index + 17] & 0xFF);
                final int minor = (scanData[index + 18] & 0xFF) * 0x100 + (scanData[index + 19] & 0xFF);
                // The 16 bytes are read as two big-endian longs, the same layout getBytesFromUUID
                // writes, so UUID.toString gives the usual dashed form.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(scanData, index, index + 16));
                long high = byteBuffer.getLong();
                long low = byteBuffer.getLong();
                final UUID uuid = new UUID(high, low);
                return uuid.toString() + ":" + major + ":" + minor;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("IPS_BEACON_HELPER", "Failed to parse BT scan");
        }
        return null;
    }

    public static String getEddystoneIdFromScanData(final byte[] serviceData) {
        // Needs at least 18 bytes with a zero first byte. The namespace is bytes 2 to 11 and the
        // instance is bytes 12 to 17; byte 1 is never read.
        if (serviceData == null || serviceData.length < 18 || serviceData[0] != 0x00) {
            Log.e("IPS_BEACON_HELPER", "Failed to parse Eddystone service data");
            return null;
        }
        final byte[] namespace = Arrays.copyOfRange(serviceData, 2, 12);
        final byte[] instance = Arrays.copyOf(Arrays.copyOfRange(serviceData, 12, 18), 6);
        // Two leading zero bytes widen the six-byte instance to eight, so getLong reads it as a
        // non-negative value below 2^48; instance 00 00 00 00 01 00 gives 256.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(concat(new byte[]{0, 0}, instance));

        return BeaconHelper.bytesToHex(namespace) + ":" + byteBuffer.getLong();
    }

    private static byte[] concat(final byte[] first, final byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking keeps the byte unsigned so both nibbles index 0..15; 0xAB gives 'A' then
            // 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        // Each pair of characters becomes one byte, high digit first: "0A1F" gives {0x0A, 0x1F}.
        // An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Big-endian with the most significant half first, the inverse of the UUID rebuilt in
     * getIBeaconIdFromScanData.
     */
    public static byte[] getBytesFromUUID(UUID uuid) {
        final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
}
