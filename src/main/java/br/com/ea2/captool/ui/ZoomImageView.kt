package br.com.ea2.captool.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/** ImageView com zoom (pinça ou toque duplo) e arraste da imagem ampliada. */
class ZoomImageView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(ctx, attrs) {

    private val matriz = Matrix()
    /** Zoom sobre a imagem inteira ajustada à view (1 = sem zoom). */
    private var escala = 1f

    private val pinca = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            ampliar(d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val gestos = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Toque duplo alterna entre a imagem inteira e o zoom no ponto tocado.
            if (escala > 1f) ajustar() else ampliar(ZOOM_DUPLO, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (escala > 1f) {
                matriz.postTranslate(-dx, -dy)
                limitar()
            }
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        ajustar()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        ajustar()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        pinca.onTouchEvent(e)
        gestos.onTouchEvent(e)
        return true
    }

    /** Imagem inteira, centrada na view. */
    private fun ajustar() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val base = min(width / d.intrinsicWidth.toFloat(), height / d.intrinsicHeight.toFloat())
        matriz.setScale(base, base)
        matriz.postTranslate((width - d.intrinsicWidth * base) / 2, (height - d.intrinsicHeight * base) / 2)
        escala = 1f
        imageMatrix = matriz
    }

    private fun ampliar(fator: Float, x: Float, y: Float) {
        val nova = (escala * fator).coerceIn(1f, ZOOM_MAX)
        matriz.postScale(nova / escala, nova / escala, x, y)
        escala = nova
        limitar()
    }

    /** Centraliza o lado da imagem menor que a view e prende às bordas o lado maior. */
    private fun limitar() {
        val d = drawable ?: return
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        matriz.mapRect(r)
        matriz.postTranslate(deslocamento(r.left, r.right, width), deslocamento(r.top, r.bottom, height))
        imageMatrix = matriz
    }

    private fun deslocamento(ini: Float, fim: Float, tamanho: Int): Float = when {
        fim - ini <= tamanho -> (tamanho - (fim - ini)) / 2 - ini
        ini > 0 -> -ini
        fim < tamanho -> tamanho - fim
        else -> 0f
    }

    companion object {
        private const val ZOOM_DUPLO = 2.5f
        private const val ZOOM_MAX = 5f
    }
}
