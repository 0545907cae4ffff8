/*
 * Combines several child progress indicators into one aggregate reading. Each child registered via
 * addChildProgress gets an entry in the shared StateCell map holding its latest state and start
 * time, and the returned wrapper forwards every setter to the child and mirrors it into that
 * entry. read folds all entries into one state and estimates overall percent from elapsed versus
 * projected time.
 */
package elnovia.ui.components

import kotlinx.collections.immutable.PersistentMap
import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.StateCell

class CompoundProgressIndicator(
    private val childProgressesToStartTimeNano: StateCell<PersistentMap<Any, ChildState>>
) : ElnoviaProgressIndicator {
    data class ChildState(
        val progressState: ProgressIndicatorState,
        val timeStartedNano: Long?
    )

    override fun ReadScope.read(): ProgressIndicatorState {
        val currentTimeNano = System.nanoTime()

        var isDeterminate: Boolean = false
        var expectedTotalTime = 0.0
        var elapsedTotalTime = 0.0
        var state: ProgressState? = null
        /**
         * Only determinate children with a start time add to the time totals, but every child's
         * state is merged.
         */
        childProgressesToStartTimeNano.read().values.forEach { (childProgress, startTimeNano) ->
            if (childProgress.isDeterminate && startTimeNano != null) {
                val elapsed = currentTimeNano - startTimeNano
                // Projects the child's total duration from its rate so far: started 2s ago at 25%
                // gives 8s. Children at 2s/8s and 6s/8s sum to 8s/16s, so 50% overall.
                val expectedChildTotal = elapsed * 100 / childProgress.completedPercent
                isDeterminate = true
                elapsedTotalTime += elapsed
                expectedTotalTime += expectedChildTotal
            }
            state = mergeStates(state, childProgress.state)
        }

        return ProgressIndicatorState(
            isDeterminate = isDeterminate,
            completedPercent = (if (expectedTotalTime > 0) 100 * elapsedTotalTime / expectedTotalTime else 0.0).toFloat(),
            state = state ?: ProgressState.NOT_STARTED
        )
    }

    /**
     * Registers a noop placeholder, so setters on the returned indicator only change this
     * compound's map.
     */
    fun addChildProgress(isDeterminate: Boolean): MutableProgressIndicator =
        addChildProgress(
            ProgressIndicatorState(isDeterminate),
            MutableProgressIndicator.noop()
        )

    fun <P> ElnoviaContext.addChildProgress(childProgress: P): MutableProgressIndicator
            where P : ElnoviaProgressIndicator, P : MutableProgressIndicator =
        addChildProgress(childProgress.read(), childProgress)

    private fun addChildProgress(
        initialState: ProgressIndicatorState,
        childProgress: MutableProgressIndicator
    ): MutableProgressIndicator {
        // The child object is the map key; adding the same child again replaces its entry and
        // start time.
        childProgressesToStartTimeNano.update {
            it.put(
                childProgress,
                ChildState(
                    initialState,
                    System.nanoTime().takeIf { initialState.state != ProgressState.NOT_STARTED }
                )
            )
        }
        return object : MutableProgressIndicator {
            override fun setDeterminate(updater: (Boolean) -> Boolean) {
                childProgress.setDeterminate(updater)
                // The updater runs once inside the child and again on the stored copy.
                updateChild(childProgress) { it.copy(isDeterminate = updater(it.isDeterminate)) }
            }

            override fun setCompletedPercent(updater: (Float) -> Float) {
                childProgress.setCompletedPercent(updater)
                updateChild(childProgress) { it.copy(completedPercent = updater(it.completedPercent)) }
            }

            override fun setState(updater: (ProgressState) -> ProgressState) {
                childProgress.setState(updater)
                // Only state changes may stamp the start time.
                updateChild(childProgress, timeSet = true) { it.copy(state = updater(it.state)) }
            }
        }
    }

    /**
     * NOT_STARTED with FINISHED yields RUNNING, a RUNNING child forces RUNNING, and otherwise the
     * earlier merged state is kept.
     */
    private fun mergeStates(parentState: ProgressState?, childState: ProgressState): ProgressState {
        if (parentState == null) return childState
        val states = listOf(parentState, childState)
        return if (states.contains(ProgressState.NOT_STARTED) && states.contains(ProgressState.FINISHED)) {
            ProgressState.RUNNING
        } else if (childState == ProgressState.RUNNING) {
            ProgressState.RUNNING
        } else {
            parentState
        }
    }

    private fun updateChild(
        childProgress: MutableProgressIndicator,
        timeSet: Boolean = false,
        update: (ProgressIndicatorState) -> ProgressIndicatorState
    ) = childProgressesToStartTimeNano.update {
        val state = it.get(childProgress)
        // Updates for a child not in the map leave it unchanged.
        if (state != null) {
            it.put(
                childProgress,
                ChildState(
                    update(state.progressState),
                    System.nanoTime().takeIf {
                        // Stamps the time only on a setState while the stored state is
                        // NOT_STARTED; otherwise the existing start time, possibly null, is kept.
                        timeSet && state.progressState.state == ProgressState.NOT_STARTED
                    } ?: state.timeStartedNano
                )
            )
        } else {
            it
        }
    }
}
