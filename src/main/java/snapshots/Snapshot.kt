package snapshots

import nodes.DataNode

/** The node at a location, with the location's key. */
class Snapshot(key: String?, node: DataNode) {
    @JvmField
    val reference = Reference(key)

    @JvmField
    val indexedNode = IndexedNode(node)

    class Reference(private val key: String?) {
        fun key(): String? = key
    }

    class IndexedNode(@JvmField val node: DataNode) : Iterable<Map.Entry<String, DataNode>> {
        /**
         * Children come in the map's order; a LinkedHashMap gives insertion order.
         */
        override fun iterator(): Iterator<Map.Entry<String, DataNode>> = node.children.entries.iterator()
    }
}

/** The snapshots of the children that iterator gives. */
class ChildIterable(snapshot: Snapshot, private val iterator: Iterator<Map.Entry<String, DataNode>>) : Iterable<Snapshot> {
    /**
     * Lazy and single-use: a second pass over the shared iterator gives nothing.
     */
    override fun iterator(): Iterator<Snapshot> = iterator.asSequence().map { Snapshot(it.key, it.value) }.iterator()
}
