package elnovia.ui.components

import elnovia.ReadableState

/** A progress indicator whose [ProgressIndicatorState] can be read. */
interface ElnoviaProgressIndicator : ReadableState<ProgressIndicatorState>
