/*
 * MutableLiveData whose optional constructor argument becomes its starting value.
 */
package app.core

import androidx.lifecycle.MutableLiveData

class LiveValue<T> : MutableLiveData<T> {
    constructor(value: T) : super() {
        this.value = value
    }

    constructor() : super()
}
