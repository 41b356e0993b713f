package markers

import symbols.Placeholder

/**
 * Compared with !==, so only this instance stands for null.
 */
object EmptyMarker {
    /** Stands for null where a stored value may not be null. */
    @JvmField
    val NULL_VALUE = Placeholder("NULL_VALUE")
}
