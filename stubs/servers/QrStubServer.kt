/*
 * Stand-in for the outside QR image service that ActivationScreen shows the activation link with
 * (`/v1/create-qr-code/?size=WxH&margin=N&data=…`), for the start command and the tests. It encodes
 * the `data` it is asked for as a QR code (zxing) and answers a PNG of the size asked, with a white
 * margin of that many pixels. Start it on 127.0.0.1 on a free port and point ACTIVATION_QR_URL at
 * [QrStubServer.baseUrl].
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class QrStubServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base address for ACTIVATION_QR_URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The `data` of every QR code asked for, in order. */
    val asked: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/v1/create-qr-code/") { exchange -> exchange.use(::answer) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.query()
        val data = query["data"]
        if (data.isNullOrEmpty()) {
            exchange.sendResponseHeaders(400, -1L)
            return
        }
        asked += data
        val (width, height) = (query["size"] ?: "200x200").split('x').map { it.toInt() }
        val margin = query["margin"]?.toInt() ?: 0
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width - 2 * margin, height - 2 * margin,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8"))
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) {
            val dark = x - margin in 0 until matrix.width && y - margin in 0 until matrix.height && matrix[x - margin, y - margin]
            image.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
    }

    override fun close() = server.stop(0)
}
