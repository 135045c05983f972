/*
 * Animates the dialog's motion value down to 0 over 140 ms, then calls the dismiss callback, so
 * the dialog closes visibly before it is removed.
 */
package com.garrinex.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope

class AccountEditDismissAnimation(
    private val dialogMotion: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the tween ends; another animateTo on the same Animatable cancels this one.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // onDismiss runs only after the 140 ms close to 0 finishes; cancellation skips it.
        dialogMotion.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 140))
        onDismiss()
    }
}
