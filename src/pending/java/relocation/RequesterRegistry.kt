package relocation

class RequesterRegistry {
    val requesters = Q.d_2(arrayOfNulls<RequesterNode>(16))

    /**
     * Send bringIntoView requests to each of the constituent RequesterNodes, giving them all the
     * same bounds.
     */
    suspend fun bringIntoView(rect: g0.c_2?) {
        val size = requesters.p
        // The do-while runs its body before the test, so this guard keeps an empty registry from
        // reading slot 0.
        if (size > 0) {
            val content = requesters.n
            var index = 0
            do {
                J1.e_2.D(content[index] as RequesterNode, rect)
            } while (++index < size)
        }
    }
}
