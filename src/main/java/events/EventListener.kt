package events

import calls.CallContext
import values.ChangeListener
import values.ValueListener

interface EventListener {
    fun onClosed(context: CallContext)

    /**
     * MultiHandler hands context only to current, once the posted callback runs; previous is not
     * called.
     */
    fun observeValue(context: CallContext, listener: ChangeListener, previous: ValueListener, current: ValueListener)
}
