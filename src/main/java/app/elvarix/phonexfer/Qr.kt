/*
 * Renders a string as a square QR code. ZXing encodes it into a bit matrix of the requested size,
 * which is then copied pixel by pixel into a bitmap for Compose.
 */
package app.elvarix.phonexfer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Render a string to a QR code bitmap. */
fun qrImage(value: String, size: Int = 512): ImageBitmap {
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) for (y in 0 until size) {
        // Set bits become black pixels and clear bits white.
        bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
    return bmp.asImageBitmap()
}
