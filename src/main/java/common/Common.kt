package common

class Request(@JvmField val source: Any)

object Strings {
    fun concat(vararg parts: String): String = parts.joinToString("")
}
