package app.dispatch

import nodes.DataNode
import snapshots.Snapshot

/** Flattens a small tree and checks two keys, printing what MultiHandler gives back. */
fun main() {
    // A linked map keeps insertion order, so childKeys lists b before a.
    val children = linkedMapOf("b" to DataNode(2L), "a" to DataNode("one"))
    val snapshot = Snapshot("root", DataNode(null, 3L, children))
    println(MultiHandler(snapshot).target)
    println("'#' is a dialpad key: ${MultiHandler.isDialpadKey('#'.code)}")
    println("'a' is a dialpad key: ${MultiHandler.isDialpadKey('a'.code)}")
}
