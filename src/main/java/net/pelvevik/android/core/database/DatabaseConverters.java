package net.pelvevik.android.core.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelvevik.android.core.modules.BeaconType;

/**
 * Static converters the DAO implementations call for columns SQLite cannot hold directly. Sets and
 * lists are stored comma-joined, so elements must not contain ','; an empty collection is stored
 * as "" and read back empty. Null in gives null out, except toBoolean, which reads null as false.
 */
public class DatabaseConverters {
    private static final String SEPARATOR = ",";

    public static String fromHashSet(Set<String> set) {
        return set == null ? null : String.join(SEPARATOR, set);
    }

    public static HashSet<String> fromStringToSet(String value) {
        return value == null ? null : new HashSet<>(split(value));
    }

    public static String fromList(List<String> list) {
        return list == null ? null : String.join(SEPARATOR, list);
    }

    /**
     * Stored as "true" or "false".
     */
    public static String fromBoolean(boolean value) {
        return Boolean.toString(value);
    }

    public static boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Stored by enum name, e.g. "IBEACON". An unknown name throws IllegalArgumentException.
     */
    public static String fromBeaconType(BeaconType beaconType) {
        return beaconType == null ? null : beaconType.name();
    }

    private static List<String> split(String value) {
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(SEPARATOR, -1)));
    }
}
