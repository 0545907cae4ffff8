/*
 * Checks how a compound indicator combines children kept in a shared map cell. Children are either
 * added by determinacy or wrap an existing indicator. The tests cover how child states merge into
 * one state and how child percents mix. All reads go through one context.
 */
package elnovia.ui.components

import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.ReadableState
import elnovia.StateCell
import elnovia.ui.components.ProgressState.FINISHED
import elnovia.ui.components.ProgressState.RUNNING
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CompoundProgressIndicatorTest {
    private val context = ElnoviaContext()
    private val cell = StateCell<PersistentMap<Any, CompoundProgressIndicator.ChildState>>(persistentMapOf())
    private val compound = CompoundProgressIndicator(cell)

    /**
     * Reads any state in the shared context, so tests need no scope of their own.
     */
    private fun <T> read(state: ReadableState<T>) = with(context) { state.read() }

    /**
     * A hand-made child that records updates in its own state; determinacy updates are dropped, so
     * it stays as constructed.
     */
    private class Child(var state: ProgressIndicatorState) : ElnoviaProgressIndicator, MutableProgressIndicator {
        override fun ReadScope.read() = state
        override fun setDeterminate(updater: (Boolean) -> Boolean) {}
        override fun setCompletedPercent(updater: (Float) -> Float) {
            state = state.copy(completedPercent = updater(state.completedPercent))
        }
        override fun setState(updater: (ProgressState) -> ProgressState) {
            state = state.copy(state = updater(state.state))
        }
    }

    @Test
    fun anonymousChildrenAreCombined() {
        val children = listOf(compound.addChildProgress(true), compound.addChildProgress(true))
        compound.addChildProgress(false)
        // Each added child, determinate or not, gets its own entry in the map.
        assertEquals(3, read(cell).size)
        children.forEach { it.setState { RUNNING } }
        Thread.sleep(5)
        children[0].setCompletedPercent { 20f }
        children[1].setCompletedPercent { 80f }
        val state = read(compound)
        assertEquals(RUNNING, state.state)
        // With children at 20 and 80, the combined value must fall strictly between them, equal to
        // neither.
        assertTrue(state.isDeterminate && state.completedPercent > 20f && state.completedPercent < 80f, "$state")
    }

    @Test
    fun existingChildGetsUpdatesUntilRemoved() {
        val child = Child(ProgressIndicatorState(true, state = RUNNING))
        // This overload is a member extension of the compound on a read scope, hence the nested
        // scopes.
        val indicator = with(compound) { context.addChildProgress(child) }
        assertEquals(RUNNING, read(compound).state)
        Thread.sleep(5)
        indicator.setCompletedPercent { 40f }
        assertEquals(40f, child.state.completedPercent)
        assertEquals(40f, read(compound).completedPercent, 0.01f)

        // The child object itself is the map key, so removing it detaches the child.
        cell.update { it.remove(child) }
        val without = read(cell)
        indicator.setState { FINISHED }
        assertEquals(FINISHED, child.state.state)
        // After removal, updates still change the child but leave the map instance untouched.
        assertSame(without, read(cell))
    }

    @Test
    fun statesMergeAndOnlyStartedDeterminateChildrenCount() {
        assertEquals(ProgressIndicatorState(false), read(compound))
        val first = compound.addChildProgress(false)
        val second = compound.addChildProgress(true)
        first.setState { FINISHED }
        first.setCompletedPercent { 50f }
        second.setCompletedPercent { 50f }
        // One finished and one not-started child merge to running. The percent stays 0 even though
        // both report 50, because the only determinate child has not started.
        assertEquals(ProgressIndicatorState(false, 0f, RUNNING), read(compound))
        second.setState { FINISHED }
        assertEquals(FINISHED, read(compound).state)
        first.setState { RUNNING }
        assertEquals(RUNNING, read(compound).state)
    }

    private fun combinedPercent(vararg percents: Float): Float {
        val compound = CompoundProgressIndicator(StateCell(persistentMapOf()))
        val children = percents.map { compound.addChildProgress(true).apply { setState { RUNNING } } }
        Thread.sleep(5)
        children.forEachIndexed { i, child -> child.setCompletedPercent { percents[i] } }
        return read(compound).completedPercent
    }

    @Test
    fun percentIsWeightedByElapsedTime() {
        // Equal percents give that percent back, and unequal ones land strictly between, as any
        // average with positive weights would.
        assertEquals(50f, combinedPercent(50f), 0.01f)
        assertEquals(40f, combinedPercent(40f, 40f), 0.01f)
        assertTrue(combinedPercent(100f, 30f).let { it > 30f && it < 100f })
    }
}
