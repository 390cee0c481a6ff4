package relocation

import a0.o_2

class RequesterNode : o_2() {
    var requester: RequesterRegistry? = null

    override fun q0(): Boolean = false

    override fun t0() {
        // Ensure we're only in the set once.
        requester?.requesters?.m(this)
        requester?.requesters?.b(this)
    }

    /**
     * u0 only removes, so this node stays registered only between t0 and u0.
     */
    override fun u0() {
        requester?.requesters?.m(this)
    }
}
