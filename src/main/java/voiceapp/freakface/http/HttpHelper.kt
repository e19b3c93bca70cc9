/*
 * Sends a bitmap, the app instance id and the device language as a multipart POST to a server URL
 * read from Firebase Remote Config, and decodes the reply as a bitmap. The companion entry point
 * starts a ToonPostTask. Its doInBackground builds and sends the request off the main thread, and
 * its onPostExecute reports back through HttpCallback. The two steps share the successful flag,
 * which is set only on an HTTP 200 and decides whether onSuccess or onError fires.
 */
package voiceapp.freakface.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import voiceapp.freakface.utils.RandomUtils
import voiceapp.freakface.utils.getStringFromInputStream
import voiceapp.freakface.utils.toByteArray

class HttpHelper {

    companion object {

        /**
         * The same constant goes into the Content-Type header and every delimiter line, so the two
         * always agree; by the multipart rules the boundary must not occur inside any part's
         * bytes.
         */
        const val BOUNDARY = "*****"
        const val LINE_END = "\r\n"
        const val TWO_HYPHENS = "--"

        /**
         * Returns at once and the result arrives later through callback; a new task is made per
         * call because an AsyncTask can be executed only once.
         */
        fun postPictureAndGetToonedPicture(picture: Bitmap, appInstanceId: String, deviceLang: String, callback: HttpCallback<Bitmap>) {
            ToonPostTask(callback).execute(picture, appInstanceId, deviceLang)
        }
    }


    class ToonPostTask(private val callback: HttpCallback<Bitmap>) : AsyncTask<Any, Void, Bitmap>() {

        /**
         * Stays false on any non-200 status or on an IOException thrown before the status is read,
         * which routes onPostExecute to onError.
         */
        private var successful: Boolean = false

        override fun doInBackground(vararg params: Any?): Bitmap? {
            val firConf = FirebaseRemoteConfig.getInstance()
            // Picks one of the two servers at random
            val serverUrl = if (RandomUtils.trueWithPercentage(0.5)) firConf.getString("SERVER_URL") else firConf.getString("SERVER2_URL")

            var toonedPicture: Bitmap? = null

            // The casts depend on the argument order in execute(picture, appInstanceId,
            // deviceLang); another order throws ClassCastException, which the IOException catch
            // below does not cover.
            val picture = params[0] as Bitmap
            val appInstanceId = params[1] as String
            val deviceLang = params[2] as String

            val pictureByte = picture.toByteArray()

            try {
                with(URL(serverUrl).openConnection() as HttpURLConnection) {
                    doInput = true
                    doOutput = true
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "multipart/form-data;boundary=$BOUNDARY")
                    // The method and headers have to be set before connect(), because they cannot
                    // be changed once the connection is open.
                    connect()

                    val os = outputStream

                    // Each part is a delimiter line, its headers, an empty line, the body bytes
                    // and a closing CRLF; the parts are picture, app_instance_id, device_lang and
                    // platform.
                    os.write((TWO_HYPHENS + BOUNDARY + LINE_END).toByteArray())
                    os.write(("Content-Disposition: form-data; name=\"picture\"; filename=\"file.jpg\"$LINE_END").toByteArray())
                    os.write(("Content-Type: image/jpg$LINE_END").toByteArray())
                    os.write(LINE_END.toByteArray())
                    os.write(pictureByte)
                    os.write(LINE_END.toByteArray())


                    os.write((TWO_HYPHENS + BOUNDARY + LINE_END).toByteArray())
                    os.write(("Content-Disposition: form-data; name=\"app_instance_id\"$LINE_END").toByteArray())
                    os.write(("Content-Type: text/plain; charset=utf-8$LINE_END").toByteArray())
                    os.write(LINE_END.toByteArray())
                    os.write(appInstanceId.toByteArray(Charset.forName("UTF-8")))
                    os.write(LINE_END.toByteArray())


                    os.write((TWO_HYPHENS + BOUNDARY + LINE_END).toByteArray())
                    os.write(("Content-Disposition: form-data; name=\"device_lang\"$LINE_END").toByteArray())
                    os.write(("Content-Type: text/plain; charset=utf-8$LINE_END").toByteArray())
                    os.write(LINE_END.toByteArray())
                    os.write(deviceLang.toByteArray(Charset.forName("UTF-8")))
                    os.write(LINE_END.toByteArray())


                    os.write((TWO_HYPHENS + BOUNDARY + LINE_END).toByteArray())
                    os.write(("Content-Disposition: form-data; name=\"platform\"$LINE_END").toByteArray())
                    os.write(("Content-Type: text/plain; charset=utf-8$LINE_END").toByteArray())
                    os.write(LINE_END.toByteArray())
                    os.write("android".toByteArray(Charset.forName("UTF-8")))
                    os.write(LINE_END.toByteArray())


                    // The final delimiter carries two trailing hyphens to mark the last part, and
                    // the stream is closed before responseCode so the whole body has been sent.
                    os.write((TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END).toByteArray())
                    os.flush()
                    os.close()

                    val status = responseCode
                    Log.d("_http", "statusCode: $status")

                    // The flag is set before decoding, so a 200 whose body BitmapFactory cannot
                    // decode still reaches onSuccess with null.
                    if (status == HttpURLConnection.HTTP_OK) {
                        successful = true
                        val inputStream = inputStream
                        val bitmapOptions = BitmapFactory.Options()
                        // Asks BitmapFactory for a mutable bitmap, so callers can draw on the
                        // result.
                        bitmapOptions.inMutable = true
                        toonedPicture = BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
                        inputStream.close()
                    } else {
                        // errorStream can be null when the server sent no body, hence the check
                        // before reading it.
                        val errorStream = errorStream
                        if (errorStream != null) {
                            val response = errorStream.getStringFromInputStream()
                            errorStream.close()
                            Log.d("_http", "error: $response")
                        }
                    }

                    disconnect()
                }

            } catch (e: IOException) {
                // If this is thrown after a 200 was read, successful stays true and onSuccess
                // receives null.
                Log.d("_http", "error: ${e.message}")
            }

            return toonedPicture
        }

        /**
         * Runs on the main thread with the value that doInBackground returned.
         */
        override fun onPostExecute(picture: Bitmap?) {
            if (successful) {
                callback.onSuccess(picture)
            } else {
                callback.onError()
            }
        }
    }

    /**
     * The in variance lets an HttpCallback<Any> be passed where an HttpCallback<Bitmap> is
     * expected.
     */
    interface HttpCallback<in T> {

        fun onSuccess(response: T?)

        fun onError()
    }
}
