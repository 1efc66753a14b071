@file:JvmName("ViewModelFactoryKt")

package com.example.regretify.viewmodel

import com.example.regretify.RegretifyApplication

/**
 * Top-level helper, exposed to Java through the ViewModelFactoryKt class.
 */
fun createViewModelFactory(
    app: RegretifyApplication,
    params: Map<String, Any?>
): ViewModelFactory {
    // Here params is required, while the constructor defaults it to empty.
    return ViewModelFactory(app, params)
}
