/*
 * Builds a view model chosen by kind and ignores modelClass.
 */
package app.viewmodel

import androidx.fragment.app.FragmentManagerViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.messages.MessageReadAction

class ViewModelFactory(val kind: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (kind) {
        0 -> ScreenViewModel() as T
        1 -> FragmentManagerViewModel(true) as T
        else -> MessageReadAction() as T
    }
}
