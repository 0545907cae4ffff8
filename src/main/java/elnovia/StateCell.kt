/*
 * Stores one mutable value; reads need a scope, and writes pass the old value to an updater.
 */
package elnovia

/** Holds one value, read in a [ReadScope] and replaced by [update]. */
class StateCell<T>(private var value: T) : ReadableState<T> {
    override fun ReadScope.read(): T = value

    fun update(updater: (T) -> T) {
        value = updater(value)
    }
}
