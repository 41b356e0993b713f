package completion

import futures.BaseFuture

/**
 * MultiHandler.setException fails this future once; later exceptions are dropped.
 */
class CompletionSource : BaseFuture()
