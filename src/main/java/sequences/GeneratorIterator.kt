/*
 * Lazily yields values: the first comes from the provider, each next from step applied to the
 * previous, until a null ends iteration; values are computed only on demand.
 */
package sequences

import camera.CameraConfigProvider
import steps.Step
import java.util.NoSuchElementException

class GeneratorIterator<T>(@JvmField val sequence: GeneratorSequence<T>) : Iterator<T> {
    @JvmField
    var state = -2 // -2 before the first value, -1 needs next, 0 done, 1 ready
    @JvmField
    var current: Any? = null

    fun advance() {
        when (state) {
            -2 -> current = (sequence.provider as CameraConfigProvider)()
            else -> current = (sequence.step as Step<Any>).next(current!!)
        }
        state = if (current == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) advance()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) advance()
        if (state == 0) throw NoSuchElementException()
        @Suppress("UNCHECKED_CAST")
        val result = current as T
        // Marking the state as needing advance makes the following hasNext or next compute the
        // value after this one.
        state = -1
    return result
    }

}
