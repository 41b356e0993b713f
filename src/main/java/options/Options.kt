package options

import actions.Action
import replies.Callbacks

class Options(@JvmField val action: Action, @JvmField val callbacks: Callbacks, @JvmField val map: HashMap<Any?, Any?>)

/**
 * A single shared instance, which MultiHandler.resolveDefault returns.
 */
class Outcome private constructor() {
    companion object {
        @JvmField
        val INSTANCE = Outcome()
    }
}
