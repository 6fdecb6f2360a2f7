/*
 * Wraps one Kotlin lambda so it can be passed wherever RxJava needs a Consumer, Predicate or
 * Function, or Play services needs an OnSuccessListener. Every interface method calls the same
 * lambda and differs only in how it treats the result.
 */
package com.calritra.electricity.app

import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

import org.reactivestreams.Publisher

class FunctionAdapter(val branch: Int, val function: (Any?) -> Any?): Consumer<Any?>, OnSuccessListener<Any?>, Predicate<Any?>, Function<Any?,Any?> {
    override fun test(input: Any?): Boolean {
        // Throws if the lambda returns anything other than a non-null Boolean.
        return function.invoke(input) as Boolean
    }

    override fun accept(param: Any?) {
        function.invoke(param)
    }

    override fun apply(param: Any?): Any? {
        // Branch 0 returns the result as is; any other value casts it to a Publisher, so a
        // non-Publisher result throws.
        return when(branch) {
            0 -> function.invoke(param)
            else -> function.invoke(param) as Publisher<*>
        }
    }

    override fun onSuccess(param: Any?) {
        function.invoke(param)
    }
}
