package datastate

/** A state of the stored data; a higher version is a newer read. */
abstract class DataState(val version: Int)

/** Nothing has been read yet. */
class EmptyState private constructor() : DataState(-1) {
    /**
     * One shared instance; tests compare against it by identity.
     */
    companion object {
        @JvmField
        val INSTANCE = EmptyState()
    }
}

/** A read that failed. */
class ErrorState(version: Int) : DataState(version)

/**
 * Once this state is stored, MultiHandler.updateState throws IllegalStateException on a
 * VersionedState.
 */
class InitialState(version: Int) : DataState(version)

/** The final state: no later state replaces it. */
class ReadyState(version: Int) : DataState(version)

/** Data read at version. */
class VersionedState(val data: Any?, version: Int) : DataState(version)
