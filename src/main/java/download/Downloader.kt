/*
 * Downloads a URL into a file on a background IO coroutine, copying the response in 8 KB chunks
 * and reporting progress and completion through the callbacks in DownloadParams. Each start call
 * launches its own coroutine, which runs download and then calls onTaskCompleted once, with the
 * caught exception or null. cancel sets a flag that every running loop checks, so cancelling turns
 * into an exception passed to that same callback.
 */
package download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Responsibile for downloading file from specified URL
 */
class Downloader(private val params: DownloadParams) {

    /**
     * Set from the caller's thread and read on the IO thread; once set it is never cleared, so any
     * later start call aborts at its first chunk.
     */
    private val cancelled = AtomicBoolean(false)

    fun start(){
        // launch coroutine
        CoroutineScope(Dispatchers.IO + Job()).launch {
            var exception: Exception? = null
            try {
                // download the file
                download(params)
            } catch (e: Exception) {
                exception = e
            } finally {
                // reports null when a non-Exception throwable escapes
                params.onTaskCompleted(exception)
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
    }

    /**
     * Download file from specified url
     */
    @Throws(Exception::class)
    private fun download(params: DownloadParams) {
        val url = params.src
        val outputFile = params.dest
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // connection initialization
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = params.connectionTimeout
            connection.readTimeout = params.readTimeout
            connection.connect()

            // response code and content length
            val responseCode = connection.responseCode
            // Returns -1 when the server sends no length, and that value reaches
            // onDownloadProgress unchanged.
            val contentLength = connection.contentLengthLong

            // response code validation
            if (responseCode in 200..299) {

                // input stream to read file - with 8k buffer
                inputStream = BufferedInputStream(connection.inputStream, 8192)

                // output stream to write file
                outputStream = FileOutputStream(outputFile)
                val data = ByteArray(8192)
                var total: Long = 0
                var count: Int
                var lastMillis: Long = 0
                var millis: Long
                while (inputStream.read(data).also { count = it } != -1) {
                    // The check comes after a read, so that chunk is dropped and the partly
                    // written file stays on disk.
                    if (cancelled.get()) {
                        throw Exception("Download aborted")
                    }

                    total += count.toLong()

                    // publishing the progress....
                    millis = System.currentTimeMillis()
                    // lastMillis starts at 0, so the first chunk always reports. With a 10 ms
                    // interval, chunks arriving within 10 ms of the last report are skipped, so
                    // the final total may never be reported.
                    if (millis - lastMillis > params.progressInterval) {
                        // notify client of download progress
                        this.params.onDownloadProgress(contentLength, total)
                        lastMillis = millis
                    }
                    outputStream.write(data, 0, count)
                }
                outputStream.flush()
            } else {
                // Thrown before the output file is opened, so a non-2xx reply creates no file.
                throw Exception("Server answered $responseCode")
            }
        } finally {
            // dispose of streams
            outputStream?.close()
            inputStream?.close()

            // disconnect from url
            connection?.disconnect()
        }
    }
}
