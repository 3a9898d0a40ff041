/*
 * Turns a course's map points into a JSON object with `source` and a `points` array, and parses
 * such text back. Each point is written with its code, role, x and y. On reading, `source`
 * defaults to "none" and `role` to "Control".
 */
package eu.belritec.sitraining

import org.json.JSONArray
import org.json.JSONObject

/**
 * Map geometry for one IOF course, stored as JSON. Points without finite
 * `x`/`y` values are skipped when reading.
 */
data class IofGeometry(
    val source: String,
    val points: List<IofMapPoint>
) {
    fun asJson(): String = JSONObject()
        .put("source", source)
        .put("points", JSONArray().apply {
            // A null code is written as JSON null, so `fromJson`'s isNull check restores null
            // instead of 0.
            points.forEach { put(JSONObject().put("code", it.code ?: JSONObject.NULL).put("role", it.role).put("x", it.x).put("y", it.y)) }
        })
        .toString()

    companion object {
        fun fromJson(text: String): IofGeometry {
            val root = JSONObject(text)
            val items = root.optJSONArray("points") ?: JSONArray()
            val points = mutableListOf<IofMapPoint>()
            for (i in 0 until items.length()) {
                // Array entries that are not JSON objects are skipped.
                val item = items.optJSONObject(i) ?: continue
                // A missing or non-numeric x or y becomes NaN, which the finite check below then
                // drops.
                val x = item.optDouble("x", Double.NaN)
                val y = item.optDouble("y", Double.NaN)
                if (x.isFinite() && y.isFinite())
                    points += IofMapPoint(
                        if (item.isNull("code")) null else item.optInt("code"),
                        x,
                        y,
                        item.optString("role", "Control")
                    )
            }
            return IofGeometry(root.optString("source", "none"), points.toList())
        }
    }
}
