/*
 * Searches parsed JSON for the first array under the key thread_items, anywhere in the tree.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object ThreadItemsFinder {
    /** The first "thread_items" array anywhere in a JSON blob, depth first, or null. */
    fun find(node: Any?): JSONArray? {
        if (node is JSONObject) {
            val items = node.optJSONArray("thread_items")
            if (items != null) {
                return items
            }
            for (key in node.keySet()) {
                // Keys follow keySet order; a child without a match moves on to the next key, and
                // the first hit returns at once.
                return find(node.opt(key)) ?: continue
            }
        } else if (node is JSONArray) {
            for (i in 0 until node.length()) {
                return find(node.opt(i)) ?: continue
            }
        }
        return null
    }
}
