package calls

/**
 * Holds no state; listeners get back the same instance they were given.
 */
class CallContext
