@file:JvmName("Results")

package com.iflytek.home.app.main

/*
 * kotlin.Result for the Java view models: Java can't call Result's constructor-impl/box-impl or its
 * inline-only success/failure. A nullable Result is boxed, so Java gets a kotlin.Result object.
 */

/** Boxes a raw Result value: a success value, or a failure made with ResultKt.createFailure. */
@Suppress("UNCHECKED_CAST")
fun <T> box(raw: Any?): Result<T>? = Result.success(raw as T)

fun <T> success(value: T): Result<T>? = Result.success(value)

fun <T> failure(exception: Throwable): Result<T>? = Result.failure(exception)

/** ResponseBody.string() for Java callers, which must catch its IOException; Kotlin throws it unchecked. */
fun string(body: okhttp3.ResponseBody): String = body.string()
