package relocation

import x0.b0_2

// Computes the child's current local rect on demand.
class LocalRectLambda(
    val responder: BringIntoViewResponderNode,
    val layoutCoordinates: b0_2,
    val localRectFn: () -> g0.c_2?
) : () -> g0.c_2? {
    /**
     * Recomputed on every call, so queued requests see current bounds rather than a snapshot.
     */
    override fun invoke(): g0.c_2? =
        BringIntoViewResponderNode.localRect(responder, layoutCoordinates, localRectFn)
}
