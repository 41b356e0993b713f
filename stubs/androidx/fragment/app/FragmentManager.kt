// Stand-in for AndroidX Fragment's (obfuscated) fragment manager: the pending permission
// requests and the store of active fragments, which MultiHandler reads, and the fragment that a
// permission result is handed to.
package androidx.fragment.app

import java.util.ArrayDeque

/** A pending permission request; a is the who of the fragment that made it, b its request code. */
class K_2(@JvmField val a: String, @JvmField val b: Int)

/** A fragment; a subclass takes the results of the permissions it requested. */
open class Fragment {
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}

/** The fragments a manager holds, by who. */
class FragmentStore {
    @JvmField
    val active = HashMap<String, Fragment>()

    fun z(who: String): Fragment? = active[who]
}

open class O_2 {
    /** Pending permission requests, oldest first. */
    @JvmField
    val E = ArrayDeque<K_2>()

    @JvmField
    val c = FragmentStore()
}

class P_2 : O_2()
