/*
 * An immutable snapshot of one indicator; only determinacy must be given.
 */
package elnovia.ui.components

data class ProgressIndicatorState(
    val isDeterminate: Boolean,
    val completedPercent: Float = 0f,
    val state: ProgressState = ProgressState.NOT_STARTED
)
