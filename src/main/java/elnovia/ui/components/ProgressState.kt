/*
 * The stages of a task, from not started through running to finished.
 */
package elnovia.ui.components

enum class ProgressState {
    NOT_STARTED,
    RUNNING,
    FINISHED
}
