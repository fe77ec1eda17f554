package tasks

/** A task completed from outside: its result is null while pending. */
class TaskSource {
    /**
     * Null means pending; any later complete or fail overwrites the earlier result.
     */
    var result: Result<Any?>? = null

    fun complete(value: Any?) {
        result = Result.success(value)
    }

    fun fail(e: Exception) {
        result = Result.failure(e)
    }
}
