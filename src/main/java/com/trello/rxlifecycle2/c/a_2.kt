/*
 * Extension that binds an Observable to a LifecycleProvider by composing it with the provider's
 * bindToLifecycle transformer.
 */
@file:JvmName("a_2")

package com.trello.rxlifecycle2.c

import com.trello.rxlifecycle3.LifecycleProvider

import io.reactivex.Observable

fun <T, E> Observable<T>.a(provider: LifecycleProvider<E>): Observable<T> {
    return this.compose<T>(provider.bindToLifecycle<T>())
}
