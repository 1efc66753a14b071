package com.example.regretify.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Marks the regret shown as deleted
internal class RegretDeletedCollector(
    private val viewModel: RegretDetailViewModel,
) : FlowCollector<String> {
    /**
     * The id is unused: only the shown regret's id reaches here, so any call means it is gone.
     */
    public override suspend fun emit(`value`: String) {
        Log.d(viewModel.TAG, "Socket: This regret was deleted")
        viewModel._uiState.update {
            it.copy(
                error = "This regret has been deleted.",
                isLinkInvalid = true,
            )
        }
    }
}
