/*
 * Reads bytes until read returns -1 and turns each byte value, 0 to 255, into the char with that
 * code.
 */
package voiceapp.freakface.utils

import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.getStringFromInputStream() : String {
    val sb = StringBuilder()
    var r = read()

    while (r != -1) {
        sb.append(r.toChar())
        r = read()
    }

    return sb.toString()
}
