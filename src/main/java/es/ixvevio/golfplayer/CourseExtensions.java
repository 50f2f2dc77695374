/*
 * Defines which feature types a course accepts and how each is shown. TYPES lists the extension
 * types; known adds the eight built-in types, while polygon and shared filter by type. features
 * merges the root "features" array with a versioned "atlasExtensions" block, rejecting unknown
 * extension types and oversize input. ink and label then map a type to a fill color and a Spanish
 * name.
 */
package es.ixvevio.golfplayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Atlas built-in and extension course feature vocabulary. */
final class CourseExtensions {
    static final Set<String> TYPES = new HashSet<>(Arrays.asList("fringe", "teePlatform",
            "grassBunker", "woodland", "waste", "penalty", "noPlay", "repair",
            "dropzone", "building", "facility", "facilityArea"));

    private CourseExtensions() {}

    static boolean known(String type) {
        return TYPES.contains(type) || Arrays.asList("green", "fairway", "tee", "route",
                "bunker", "water", "ob", "tree").contains(type);
    }

    static boolean polygon(String type) {
        // facility is the only extension type not treated as a polygon.
        return TYPES.contains(type) && !type.equals("facility");
    }

    static boolean shared(String type) {
        // Includes four built-in types and every extension type except fringe and teePlatform.
        return Arrays.asList("water", "bunker", "ob", "tree").contains(type) ||
                (TYPES.contains(type) && !type.equals("fringe") && !type.equals("teePlatform"));
    }

    static JSONArray features(JSONObject root) throws Exception {
        JSONArray base = root.getJSONArray("features");
        JSONArray additional = null;
        JSONObject extensions = root.optJSONObject("atlasExtensions");
        // When the key is present it must hold an object with version 1 and a features array;
        // missing version reads as 0 and fails. additional is assigned only when version checks
        // pass.
        if (root.has("atlasExtensions") && (extensions == null || extensions.optInt("version") != 1 ||
                (additional = extensions.optJSONArray("features")) == null))
            throw new IOException("Las capas adicionales de Atlas no son compatibles.");
        // The 10000 limit applies to base and extension features together, before any copying.
        if (base.length() + (additional == null ? 0 : additional.length()) > 10000)
            throw new IOException("Demasiados elementos");
        JSONArray all = new JSONArray();
        // Base features are copied without checking their type; only extension features are
        // checked.
        for (int i = 0; i < base.length(); i++) all.put(base.get(i));
        if (additional != null) for (int i = 0; i < additional.length(); i++) {
            JSONObject feature = additional.getJSONObject(i);
            // A feature with no type reads as an empty string, which is not in TYPES, so it is
            // rejected.
            if (!TYPES.contains(feature.optString("type")))
                throw new IOException("Capa adicional desconocida");
            all.put(feature);
        }
        return all;
    }

    static int ink(String type, JSONObject properties) {
        switch (type) {
            case "fringe": return 0xffb1c979;
            case "teePlatform": return 0xffb1b981;
            case "grassBunker": return 0xff80a665;
            case "woodland": return 0xff3c7452;
            case "waste": return 0xffcbbf9c;
            case "penalty":
                // Properties may be null; a missing or other penaltyColor falls through to the
                // default penalty color.
                if (properties != null && properties.optString("penaltyColor").equals("yellow")) return 0xffd9bb50;
                if (properties != null && properties.optString("penaltyColor").equals("red")) return 0xffdf786a;
                return 0xffa99594;
            case "noPlay": return 0xffa775b7;
            case "repair": return 0xffb5c9d6;
            case "dropzone": return 0xff68bab4;
            case "building": return 0xffa7a39e;
            case "facility": return 0xff437b8d;
            case "facilityArea": return 0xff86aaa0;
            // Built-in types and unknown types share this color.
            default: return 0xff75a080;
        }
    }

    static String label(String type) {
        switch (type) {
            case "fringe": return "Antegreen";
            case "teePlatform": return "Plataforma de salida";
            case "grassBunker": return "Búnker de césped";
            case "woodland": return "Masa de árboles";
            case "waste": return "Arena natural";
            case "penalty": return "Área de penalización";
            case "noPlay": return "Zona de juego prohibido";
            case "repair": return "Terreno en reparación";
            case "dropzone": return "Zona de dropaje";
            case "building": return "Construcción";
            case "facility": case "facilityArea": return "Servicio / instalación";
            // Built-in types are returned as their raw type string.
            default: return type;
        }
    }
}
