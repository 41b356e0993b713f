package faults

/**
 * Has no message; updateState throws it for a DataState subclass it does not handle.
 */
class IllegalStateFault : IllegalStateException()
