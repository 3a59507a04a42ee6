/*
 * Lets each launch of an activity-result launcher carry its own callback: the constructor
 * registers one launcher, and its result handler calls whatever callback the latest launch stored.
 */
package com.dornelia.hidefile

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class BetterActivityResult<Input, Result> private constructor(
    caller: ActivityResultCaller,
    contract: ActivityResultContract<Input, Result>
) {

    private var onResult: ((Result) -> Unit)? = null

    /**
     * This registration runs in the constructor, so an instance must be made before its caller is
     * STARTED, as AndroidX requires.
     */
    private val launcher = caller.registerForActivityResult(contract) { onResult?.invoke(it) }

    fun launch(input: Input, onResult: (Result) -> Unit) {
        this.onResult = onResult
        launcher.launch(input)
    }

    companion object {
        fun registerActivityForResult(caller: ActivityResultCaller): BetterActivityResult<Intent, ActivityResult> {
            return BetterActivityResult(caller, ActivityResultContracts.StartActivityForResult())
        }
    }
}
