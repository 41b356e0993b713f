package nodes

/** A node of a data tree: its value, its priority and its named children in order. */
class DataNode(
    @JvmField val value: Any?,
    private val priority: Any? = null,
    @JvmField val children: Map<String, DataNode> = emptyMap()
) {
    /**
     * The priority comes back wrapped in its own node, with no priority or children.
     */
    fun priority(): DataNode = DataNode(priority)

    fun childCount(): Int = children.size
}
