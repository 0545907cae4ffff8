package elnovia

/** The context that a caller creates to read values in. */
class ElnoviaContext : ReadScope
