@file:JvmName("a_2")

package com.trello.rxlifecycle2.c

import com.trello.rxlifecycle2.LifecycleProvider

import io.reactivex.s

fun <T, E> s<T>.a(provider: LifecycleProvider<E>): s<T> {
    return this.a<T>(provider.bindToLifecycle<T>())
}
