/*
 * Turns raw nested maps, keyed by id, into LineupDef objects. parseFromMap walks the outer map and
 * hands each inner map to parseMapToLineupDef, keeping the same keys in a new HashMap.
 */
package com.client.clearplan.cleardata.helpers;

import com.client.clearplan.cleardata.objects.lineup.LineupDef;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LineupDefHelper {
    private final static SimpleDateFormat DATE_FORMAT_IREPO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.ENGLISH);

    /**
     * A null input returns null, not an empty map. An empty input returns an empty map. A null
     * inner value fails inside parseMapToLineupDef.
     */
    public static Map<String, LineupDef> parseFromMap(Map<String, Map> fbMap) {
        if (fbMap == null)
            return null;

        Map<String, LineupDef> map = new HashMap<>();


        for (Map.Entry<String, Map> entry : fbMap.entrySet()) {
            LineupDef lineupDef = parseMapToLineupDef(entry.getValue());
            map.put(entry.getKey(), lineupDef);
        }

        return map;
    }

    /**
     * Sets only the fields whose keys are present, so absent keys leave LineupDef defaults. A
     * present key with a null value throws on toString. A position that is not integer text throws
     * NumberFormatException. Any system text other than "true", in any case, becomes false.
     */
    public static LineupDef parseMapToLineupDef(Map map) {
        LineupDef lineupDef = new LineupDef();

        if (map.containsKey("desc"))
            lineupDef.setDesc(map.get("desc").toString());
        if (map.containsKey("iconType"))
            lineupDef.setIconType(map.get("iconType").toString());
        if (map.containsKey("name"))
            lineupDef.setName(map.get("name").toString());
        if (map.containsKey("position"))
            lineupDef.setPosition(Integer.parseInt(map.get("position").toString()));
        if (map.containsKey("system"))
            lineupDef.setSystem(Boolean.parseBoolean(map.get("system").toString()));
        if (map.containsKey("states")) {
            // If states is not a Map, the ClassCastException is caught and logged, and states
            // stays unset.
            try {
                lineupDef.setStates((Map) map.get("states"));
            } catch (Exception e) {
                System.out.println("RR :: LineupDefHelper.parseMapToLineupDef :: Exception while parsing states");
            }
        }

        return lineupDef;
    }
}
