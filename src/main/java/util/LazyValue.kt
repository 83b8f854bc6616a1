package util

/**
 * Computes its value on the first call to value() and returns that same object after.
 */
class LazyValue<T>(supplier: () -> T) {
    /**
     * The default lazy mode is synchronized; a supplier that throws runs again on the next call.
     */
    private val lazyValue = lazy(supplier)

    fun value(): T = lazyValue.value
}
