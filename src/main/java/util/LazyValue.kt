package util

/**
 * Computes its value on the first call to value() and returns that same object after.
 */
class LazyValue(supplier: () -> Any?) {
    private val lazyValue = lazy(supplier)

    fun value(): Any? = lazyValue.value
}
