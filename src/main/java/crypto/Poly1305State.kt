package crypto

/** Poly1305 in 13-bit limbs: the accumulator h, the clamped r and the pad s of a one-time key. */
class Poly1305State(key: ByteArray) {
    @JvmField
    val buffer = ByteArray(16)

    @JvmField
    var leftover = 0

    @JvmField
    var finalFlag = 0

    @JvmField
    val accumulator = IntArray(10)

    /**
     * s is key bytes 16 to 31, read as eight little-endian 16-bit halves.
     */
    @JvmField
    val pad = IntArray(8) { i -> (key[16 + 2 * i].toInt() and 0xff) or ((key[17 + 2 * i].toInt() and 0xff) shl 8) }

    /**
     * Poly1305 clamping clears the top four bits of bytes 3, 7, 11 and 15 and the low two bits of
     * bytes 4, 8 and 12.
     */
    private val r = limbs(key.copyOf(16).also { clamped ->
        for (i in 3..15 step 4) clamped[i] = (clamped[i].toInt() and 15).toByte()
        for (i in 4..12 step 4) clamped[i] = (clamped[i].toInt() and 252).toByte()
    }, 0)

    /** Adds each 16-byte block, with 2^128 unless finalFlag is set, and multiplies by r mod 2^130 - 5. */
    fun processBlocks(m: ByteArray, offset: Int, bytes: Int) {
        val h = accumulator
        val d = LongArray(10)
        // Only whole 16-byte blocks are taken; a shorter tail is not processed here.
        for (block in offset until offset + bytes - 15 step 16) {
            val t = limbs(m, block)
            for (i in 0 until 10) h[i] += t[i]
            // Limb 9 starts at bit 117, so 1 shl 11 is 2^128.
            if (finalFlag == 0) h[9] += 1 shl 11
            for (i in 0 until 10) {
                // limb i + 10 stands for 2^130 times limb i, which is 5 times limb i mod p
                d[i] = (0 until 10).sumOf { j -> h[j].toLong() * if (j <= i) r[i - j] else 5 * r[i + 10 - j] }
            }
            var carry = 0L
            for (i in 0 until 10) {
                d[i] += carry
                // Keeps 13 bits per limb; the carry out of limb 9 is the part at or above 2^130.
                carry = d[i] ushr 13
                h[i] = (d[i] and 0x1fff).toInt()
            }
            // 2^130 is 5 mod p, so that carry folds back in as carry * 5; h stays only partly
            // reduced.
            val h0 = h[0] + carry * 5
            h[0] = (h0 and 0x1fff).toInt()
            h[1] += (h0 ushr 13).toInt()
        }
    }

    // bits [13i, 13i + 13) of the 128-bit little-endian number at m[offset..offset + 16)
    private fun limbs(m: ByteArray, offset: Int) = IntArray(10) { i ->
        val bit = 13 * i
        var window = 0
        for (k in 2 downTo 0) {
            val j = bit / 8 + k
            // Limb 9 reaches byte 16, past the block, which reads as zero.
            window = (window shl 8) or (if (j < 16) m[offset + j].toInt() and 0xff else 0)
        }
        (window ushr (bit % 8)) and 0x1fff
    }
}
