/*
 * Orders JSON hole objects by their integer "hole" field; with optInt, a missing or non-numeric
 * field counts as 0.
 */
package es.ixvevio.golfplayer

import org.json.JSONObject

internal class HoleComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optInt("hole"), b.optInt("hole"))
}
