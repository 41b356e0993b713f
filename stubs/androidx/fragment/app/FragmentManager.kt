// Stand-in for AndroidX Fragment's (obfuscated) fragment manager: the pending permission
// requests and the store of active fragments, which MultiHandler reads.
package androidx.fragment.app

import java.util.ArrayDeque

/** A pending permission request; a is the who of the fragment that made it. */
class K_2(@JvmField val a: String)

/** The fragments a manager holds, by who. */
class FragmentStore {
    @JvmField
    val active = HashMap<String, Any>()

    fun z(who: String): Any? = active[who]
}

open class O_2 {
    /** Pending permission requests, oldest first. */
    @JvmField
    val E = ArrayDeque<K_2>()

    @JvmField
    val c = FragmentStore()
}

class P_2 : O_2()
