/*
 * A scope lets a plain read() call reach each value's own scoped read.
 */
package elnovia

/** A value that can be read within a [ReadScope]. */
interface ReadableState<out T> {
    fun ReadScope.read(): T
}

/** The scope in which values are read. */
interface ReadScope {
    fun <T> ReadableState<T>.read(): T = this@ReadScope.read()
}
