package flags

import java.util.BitSet

/**
 * Bit n is set only when permission code n was granted.
 */
class FlagSet : BitSet()
