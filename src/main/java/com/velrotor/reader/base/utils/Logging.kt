package com.velrotor.reader.base.utils

/**
 * Kotlin face of [L]; the tag is a String, a Class or any object (its class's simple name).
 */
object Logging {
    /**
     * Anonymous classes have an empty simple name, which gives an empty tag.
     */
    private fun tagOf(source: Any): String = when (source) {
        is String -> source
        is Class<*> -> source.simpleName
        else -> source.javaClass.simpleName
    }

    fun debug(tag: Any, message: String, t: Throwable? = null) = L.debug(tagOf(tag), message, t)

    fun info(tag: Any, message: String) = L.info(tagOf(tag), message)

    fun error(tag: Any, message: String, t: Throwable? = null) = L.error(tagOf(tag), message, t)

    fun exception(t: Throwable, tag: Any, message: String? = null) = L.error(tagOf(tag), message ?: t.toString(), t)
}

/**
 * Tags with the receiver's class name, e.g. "Foo" for a Foo instance.
 */
fun Any.logd(message: String) = Logging.debug(this, message)
