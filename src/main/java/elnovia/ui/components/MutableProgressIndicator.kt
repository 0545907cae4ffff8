/*
 * Declares how an indicator's progress is changed: each of its three fields is set through an
 * updater that receives the current value. The companion supplies an implementation that drops
 * every update.
 */
package elnovia.ui.components

/** A progress indicator that is driven by updaters from the old value to the new. */
interface MutableProgressIndicator {
    fun setDeterminate(updater: (Boolean) -> Boolean)

    fun setCompletedPercent(updater: (Float) -> Float)

    fun setState(updater: (ProgressState) -> ProgressState)

    /**
     * Each call builds a new object, so two results of noop() are never the same instance.
     */
    companion object {
        /** A new indicator on each call, which ignores every update. */
        fun noop(): MutableProgressIndicator = object : MutableProgressIndicator {
            override fun setDeterminate(updater: (Boolean) -> Boolean) {}

            override fun setCompletedPercent(updater: (Float) -> Float) {}

            override fun setState(updater: (ProgressState) -> ProgressState) {}
        }
    }
}
