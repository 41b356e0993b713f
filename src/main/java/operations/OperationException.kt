package operations

/**
 * Its message becomes the ErrorDetails message under code "Clear Failed".
 */
class OperationException(message: String?) : Exception(message)
