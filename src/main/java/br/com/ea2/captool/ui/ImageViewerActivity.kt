/*
 * Shows one capture image full screen. The path arrives in the "caminho" extra and the file is
 * decoded at full size into a ZoomImageView. If the extra is missing, the file is absent or
 * decoding fails, it shows a toast and closes.
 */
package br.com.ea2.captool.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.ea2.captool.R
import java.io.File

/**
 * Visualizador tela-cheia do print. Só lê o arquivo local indicado no extra "caminho".
 */
class ImageViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visualizador)
        supportActionBar?.hide()

        val caminho = intent.getStringExtra("caminho")
        val bmp = caminho?.let { File(it) }?.takeIf { it.exists() }
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
        if (bmp == null) {
            Toast.makeText(this, "Print indisponível", Toast.LENGTH_SHORT).show()
            finish()
            // finish() doesn't end onCreate, so this return keeps a null bitmap from reaching the
            // view.
            return
        }
        findViewById<ZoomImageView>(R.id.imagem).setImageBitmap(bmp)
    }
}
