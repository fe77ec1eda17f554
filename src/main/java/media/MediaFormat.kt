/*
 * Member-less format and frame size types, and a parse exception carrying a message and a cause.
 */
package media

class MediaFormat

class FrameSize

class ParseFailure(message: String?, cause: Throwable?) : Exception(message, cause) {
    companion object {
        fun malformed(message: String?, cause: Throwable?) = ParseFailure(message, cause)
    }
}
