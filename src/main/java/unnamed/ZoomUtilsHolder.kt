package unnamed

import org.json.JSONArray
import org.json.JSONObject

object ZoomUtilsHolder {
    /** The first "thread_items" array anywhere in a JSON blob, depth first, or null. */
    fun items(node: Any?): JSONArray? {
        if (node is JSONObject) {
            val items = node.optJSONArray("thread_items")
            if (items != null) {
                return items
            }
            for (key in node.keySet()) {
                return items(node.opt(key)) ?: continue
            }
        } else if (node is JSONArray) {
            for (i in 0 until node.length()) {
                return items(node.opt(i)) ?: continue
            }
        }
        return null
    }
}
