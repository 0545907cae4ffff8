/*
 * Shows a compound indicator over two determinate children, reading it through one context and
 * printing the combined state after each stage.
 */
package elnovia

import elnovia.ui.components.CompoundProgressIndicator
import elnovia.ui.components.ProgressState
import kotlinx.collections.immutable.persistentMapOf

/** Combines two children's progress and prints the combined state after each step. */
fun main() {
    val context = ElnoviaContext()
    // The cell starts with an empty map, so the compound has no children yet.
    val compound = CompoundProgressIndicator(StateCell(persistentMapOf()))
    val download = compound.addChildProgress(isDeterminate = true)
    val unpack = compound.addChildProgress(isDeterminate = true)
    fun show(step: String) = println("$step: ${with(context) { compound.read() }}")

    show("added")
    download.setState { ProgressState.RUNNING }
    unpack.setState { ProgressState.RUNNING }
    // The pause puts time between the children starting and reporting percents, as the tests also
    // do.
    Thread.sleep(20)
    show("running")
    download.setCompletedPercent { 60f }
    unpack.setCompletedPercent { 20f }
    show("in progress")
    download.setCompletedPercent { 100f }
    download.setState { ProgressState.FINISHED }
    unpack.setCompletedPercent { 100f }
    unpack.setState { ProgressState.FINISHED }
    show("finished")
}
