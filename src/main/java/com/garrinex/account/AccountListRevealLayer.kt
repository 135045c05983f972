/*
 * Applies reveal progress to a graphics layer as a fade combined with a vertical slide.
 */
package com.garrinex.account

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class AccountListRevealLayer(
    private val slidePx: Float,
    private val reveal: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = reveal.value
        // At reveal 0 the offset is slidePx, at 0.5 it is half of slidePx, and at 1 it is zero.
        graphicsLayer.translationY = (1f - reveal.value) * slidePx
    }
}
