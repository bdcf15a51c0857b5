/*
 * Turns raw nested maps, keyed by id, into Location objects, reading only the address and name
 * entries of each inner map.
 */
package com.client.clearplan.cleardata.helpers;

import com.client.clearplan.cleardata.objects.lineup.Location;

import java.util.HashMap;
import java.util.Map;

public class LocationHelper {
    public static Map<String, Location> parseFromMap(Map<String, Map> fbMap) {
        // A null input returns null, not an empty map. Each key of the input is kept unchanged in
        // the result.
        if (fbMap == null)
            return null;

        Map<String, Location> map = new HashMap<>();


        for (Map.Entry<String, Map> entry : fbMap.entrySet()) {
            Location location = parseMapToLocation(entry.getValue());
            map.put(entry.getKey(), location);
        }

        return map;
    }

    public static Location parseMapToLocation(Map map) {
        Location location = new Location();

        // Keys that are absent are skipped. A present key with a null value throws on toString.
        if (map.containsKey("address"))
            location.setAddress(map.get("address").toString());

        if (map.containsKey("name"))
            location.setName(map.get("name").toString());

        return location;
    }
}
