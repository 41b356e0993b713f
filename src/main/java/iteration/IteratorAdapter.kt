package iteration

/**
 * The iterator is taken once, at construction, and is not restarted.
 */
class IteratorAdapter(iterable: Iterable<*>, kind: Int) : Iterator<Any?> by iterable.iterator()
