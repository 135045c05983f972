/*
 * Supplies AccountViewModel instances built around the App object.
 */
package com.garrinex.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garrinex.account.App

class AccountViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every request yields an AccountViewModel for app, whatever modelClass names.
        return AccountViewModel(app) as T
    }
}
