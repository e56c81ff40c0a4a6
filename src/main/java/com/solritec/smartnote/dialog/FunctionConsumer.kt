package com.solritec.smartnote.dialog

import io.reactivex.functions.Consumer

// Adapts a Kotlin function to an RxJava Consumer.
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {

    /**
     * Any exception from the function propagates to the Rx caller.
     */
    override fun accept(t: T) = function(t)
}
