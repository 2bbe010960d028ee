/*
 * Builds an ordered map from key-value pairs.
 */
package unnamed

class KeyValue(@JvmField val key: String, @JvmField val value: Any?)

object MapUtil {

    /**
     * Maps each key to its value, in the order given.
     */
    @JvmStatic
    fun toMap(vararg entries: KeyValue): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (entry in entries) {
            // A repeated key takes the later value but keeps its first position: (a,1), (b,2),
            // (a,3) gives {a=3, b=2}.
            map[entry.key] = entry.value
        }
        return map
    }
}
