// Stand-in for AndroidX Fragment's fragment manager: the pending permission requests and the
// store of active fragments, which MultiHandler reads, and the fragment that a permission result
// is handed to. The published library keeps these members package-private, out of MultiHandler's
// reach, so they are public here.
package androidx.fragment.app

import java.util.ArrayDeque

/** A fragment; a subclass takes the results of the permissions it requested. */
open class Fragment {
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}

/** The fragments a manager holds, by who. */
class FragmentStore {
    @JvmField
    val active = HashMap<String, Fragment>()

    fun findActiveFragment(who: String): Fragment? = active[who]
}

open class FragmentManager {
    /** Pending permission requests, oldest first. */
    @JvmField
    val mLaunchedFragments = ArrayDeque<LaunchedFragmentInfo>()

    @JvmField
    val mFragmentStore = FragmentStore()

    /** A pending permission request: the who of the fragment that made it, and its request code. */
    class LaunchedFragmentInfo(@JvmField val mWho: String, @JvmField val mRequestCode: Int)
}

class FragmentManagerImpl : FragmentManager()
