package caches

/**
 * With accessOrder true a read moves its entry to the end; false keeps insertion order.
 */
class OrderedCache(capacity: Int, loadFactor: Float, accessOrder: Boolean) :
    LinkedHashMap<Any?, Any?>(capacity, loadFactor, accessOrder)
