package crypto

/** The Salsa20 core: one key-stream block, and HSalsa20 for deriving a subkey. */
object SalsaCore {
    /**
     * The constants for a 32-byte key, loaded as four little-endian words.
     */
    @JvmField
    val SIGMA = "expand 32-byte k".toByteArray(Charsets.US_ASCII)

    /** HSalsa20 of nonce[0..16) under key. */
    fun deriveSubkey(out: ByteArray, nonce: ByteArray, key: ByteArray, sigma: ByteArray) {
        // No copy is needed, because HSalsa20 adds no feed-forward.
        val x = doubleRounds(setup(nonce, key, sigma))
        // The HSalsa20 output is the diagonal words and words 6 to 9, the input positions.
        intArrayOf(0, 5, 10, 15, 6, 7, 8, 9).forEachIndexed { i, word -> store(out, 4 * i, x[word]) }
    }

    /** One Salsa20/20 block; input is the 8 nonce bytes then the 8-byte little-endian counter. */
    fun block(out: ByteArray, input: ByteArray, key: ByteArray, sigma: ByteArray) {
        val start = setup(input, key, sigma)
        // The rounds work on a copy because start is still needed for the feed-forward.
        val x = doubleRounds(start.copyOf())
        for (i in 0 until 16) {
            // Adding the input state back makes the block non-invertible.
            store(out, 4 * i, x[i] + start[i])
        }
    }

    private fun setup(input: ByteArray, key: ByteArray, sigma: ByteArray): IntArray {
        val x = IntArray(16)
        for (i in 0 until 4) {
            // Constants go on the diagonal 0, 5, 10, 15, the key in words 1-4 and 11-14, and the
            // input in 6-9.
            x[5 * i] = load(sigma, 4 * i)
            x[1 + i] = load(key, 4 * i)
            x[6 + i] = load(input, 4 * i)
            x[11 + i] = load(key, 16 + 4 * i)
        }
        return x
    }

    private fun doubleRounds(x: IntArray): IntArray {
        // Ten double rounds make twenty rounds, as Salsa20/20 needs.
        repeat(10) {
            // columns, then rows
            quarterRound(x, 0, 4, 8, 12)
            quarterRound(x, 5, 9, 13, 1)
            quarterRound(x, 10, 14, 2, 6)
            quarterRound(x, 15, 3, 7, 11)
            quarterRound(x, 0, 1, 2, 3)
            quarterRound(x, 5, 6, 7, 4)
            quarterRound(x, 10, 11, 8, 9)
            quarterRound(x, 15, 12, 13, 14)
        }
        return x
    }

    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        // Int addition wraps modulo 2^32, as Salsa20 needs.
        x[b] = x[b] xor (x[a] + x[d]).rotateLeft(7)
        x[c] = x[c] xor (x[b] + x[a]).rotateLeft(9)
        x[d] = x[d] xor (x[c] + x[b]).rotateLeft(13)
        x[a] = x[a] xor (x[d] + x[c]).rotateLeft(18)
    }

    private fun load(bytes: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { word, i -> word or ((bytes[offset + i].toInt() and 0xff) shl (8 * i)) }

    private fun store(bytes: ByteArray, offset: Int, word: Int) {
        for (i in 0 until 4) {
            // The word is stored little-endian, lowest byte first.
            bytes[offset + i] = (word ushr (8 * i)).toByte()
        }
    }
}
