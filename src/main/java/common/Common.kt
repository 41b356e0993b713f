package common

class Request

object Strings {
    /**
     * Joins with no separator: concat("a", "b") gives "ab".
     */
    fun concat(vararg parts: String): String = parts.joinToString("")
}
