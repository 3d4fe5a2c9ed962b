/*
 * Interface for objects told about a NetworkObservable's result or exception.
 */
package com.renrerio.skills.network

interface NetworkObserver<T> {
    fun update(observable: NetworkObservable<T>, result: T?, exception: Exception?)
}
