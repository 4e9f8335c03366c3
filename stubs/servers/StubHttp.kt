/*
 * Pieces the stand-in servers share: the decoded query of a request, and their data files.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

/** The request's query parameters, decoded. */
internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** A data file of stubs/servers: from the working directory (the project root), else from the class path. */
internal fun stubData(name: String): String {
    val file = File("stubs/servers/$name")
    if (file.isFile) return file.readText()
    val stream = CatalogStubServer::class.java.classLoader
        ?.getResourceAsStream("stubs/servers/$name") ?: error("stubs/servers/$name not found")
    return stream.bufferedReader().use { it.readText() }
}
