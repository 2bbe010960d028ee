/*
 * Types a graph node's result is built from: NodeRegistry, reached through NodeContext, maps a
 * node key to its NodeMode, and NodeResult records the node, its edges and whether that mode is
 * ENABLED.
 */
package unnamed

interface FrameInfo

interface NodeOwner

interface EdgeSpec

interface NodeFactory

class NodeSpec(@JvmField val nodeIndex: Int, @JvmField val key: String)

enum class NodeMode {
    ENABLED,
    DISABLED;

    companion object {

        @JvmStatic
        fun isEnabled(mode: NodeMode?): Boolean {
            // DISABLED and null, the mode of a key the registry lacks, both give false, so an
            // unknown key leaves a node disabled.
            return mode == ENABLED
        }
    }
}

/**
 * The mode set for each node key. A key it does not hold has no mode.
 */
class NodeRegistry(@JvmField val modes: Map<String, NodeMode>) {

    fun resolve(key: String): NodeMode? {
        return modes[key]
    }
}

class NodeContext(@JvmField val registry: NodeRegistry)

class NodeResult(
    @JvmField val node: FrameInfo,
    @JvmField val owner: NodeOwner,
    @JvmField val nodeIndex: Int,
    @JvmField val inputEdgesByKey: Map<*, *>,
    @JvmField val outputEdges: Map<*, *>,
    @JvmField val edgeSpec: EdgeSpec,
    @JvmField val factory: NodeFactory,
    @JvmField val enabled: Boolean
)
