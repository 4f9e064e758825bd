/*
 * Downloads an image from a URL on a background thread and saves it to the device's image
 * collection through MediaStore. Constructing the task starts the work. The download writes a
 * temporary file in the app's files directory, checks that external storage is mounted, inserts
 * the file as an image and then deletes the temporary file. Each handled result is written to the
 * outcome field, and the callback is posted to the main looper so it runs on the UI thread.
 */
package com.zendelia.visx.sdk.mraid.storepicture

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import com.zendelia.visx.sdk.logger.VISXLog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors

class StorePictureTask(private val url: URL?, private val context: Context, private val callback: Callback) {

  interface Callback {
    fun onTaskFinished(outcome: StorePictureTaskOutcome?)
  }

  /**
   * The worker thread writes this field before it posts; notifyCallback reads it later on the main
   * thread.
   */
  private var outcome: StorePictureTaskOutcome? = null

  init {
    execute()
  }

  private fun execute() {
    // A new single-thread executor is made for each task and shut down once its download is
    // queued, so its thread ends with the download.
    val executor = Executors.newSingleThreadExecutor()
    executor.execute { download(this) }
    executor.shutdown()
  }

  companion object {
    /**
     * notifyCallback runs only from main-looper posts and passes whatever outcome was stored last.
     */
    private fun notifyCallback(pictureStoringTask: StorePictureTask) {
      pictureStoringTask.callback.onTaskFinished(pictureStoringTask.outcome)
    }

    private fun download(pictureStoringTask: StorePictureTask) {
      var outcome: StorePictureTaskOutcome
      when {
        // Both invalid-argument branches report their result before any network access is made.
        pictureStoringTask.url == null -> {
          outcome = StorePictureTaskOutcome.ERROR_INVALID_ARGUMENT
          pictureStoringTask.outcome = outcome
          Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
        }
        pictureStoringTask.url.toString().isEmpty() -> {
          outcome = StorePictureTaskOutcome.ERROR_INVALID_ARGUMENT
          pictureStoringTask.outcome = outcome
          Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
        }
        else -> {
          val url = pictureStoringTask.url.toString()
          var contentType: String? = ""
          var contentTypeError: Exception? = null
          // A failed Content-Type lookup is only logged; the download still goes ahead with
          // contentType left at its last value.
          try {
            val connection = URL(url).openConnection()
            val headers = connection.headerFields
            try {
              val size = headers.size

              // Each pass looks up the same key, so contentType ends up as the first Content-Type
              // value; with no headers it stays empty.
              for (i in 0 until size) {
                val header = headers["Content-Type"]
                if (header != null && header[0] != null) {
                  contentType = header[0]
                }
              }
            } catch (e: Exception) {
              contentTypeError = e
            }
          } catch (e: Exception) {
            contentTypeError = e
          }

          if (contentTypeError != null) {
            Log.e("VISX-SDK", "getContentType with error: $contentTypeError")
          }

          // Math.random() * 1000 truncates to a number from 0 to 999, so an image/png response
          // gives a name such as visx_sdk_mraid_tmpfile_417.png.
          val filePathName = "${pictureStoringTask.context.applicationContext.filesDir.absolutePath}/visx_sdk_mraid_tmpfile_${(Math.random() * 1000).toInt()}.${MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType ?: "")}"
          try {
            val connection = pictureStoringTask.url.openConnection()
            connection.setRequestProperty("Content-Type", "image/*")
            connection.setRequestProperty("Accept", "image/*")
            connection.connect()

            // The body comes from a second stream opened by openStream(), not from the connection
            // configured above.
            // Both streams are closed by use, on errors too.
            BufferedInputStream(pictureStoringTask.url.openStream()).use { inputStream ->
              FileOutputStream(filePathName).use { outputStream ->
                val buffer = ByteArray(1024)

                // The body is copied in chunks of up to 1024 bytes until read returns -1 at the
                // end of the stream.
                while (true) {
                  val bytesRead = inputStream.read(buffer)
                  if (bytesRead == -1) {
                    break
                  }
                  outputStream.write(buffer, 0, bytesRead)
                }

                outputStream.flush()
              }
            }
          } catch (e: IOException) {
            // An I/O error while connecting or copying removes the partial file and reports
            // ERROR_CONNECTION.
            File(filePathName).delete()
            outcome = StorePictureTaskOutcome.ERROR_CONNECTION
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          }

          // The storage check happens only after the whole download has been written.
          if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            outcome = StorePictureTaskOutcome.ERROR_NO_SD_CARD
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          }

          try {
            // Failures here delete the temporary file, and so does success once the image is stored.
            // A null result means nothing was stored, and is handled as a failure.
            MediaStore.Images.Media.insertImage(pictureStoringTask.context.contentResolver, filePathName, "", "")
              ?: throw IllegalArgumentException("The image could not be stored.")
          } catch (e: java.io.FileNotFoundException) {
            File(filePathName).delete()
            VISXLog.log("FileNotFoundException $e")
            outcome = StorePictureTaskOutcome.ERROR_SAVING
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          } catch (e: NullPointerException) {
            File(filePathName).delete()
            VISXLog.log("NullPointerException $e")
            outcome = StorePictureTaskOutcome.ERROR_SAVING
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          } catch (e: OutOfMemoryError) {
            File(filePathName).delete()
            VISXLog.log("OutOfMemoryError $e")
            outcome = StorePictureTaskOutcome.ERROR_IMAGE_TOO_BIG
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          } catch (e: IllegalArgumentException) {
            File(filePathName).delete()
            VISXLog.log("IllegalArgumentException $e")
            outcome = StorePictureTaskOutcome.ERROR_SAVING
            pictureStoringTask.outcome = outcome
            Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
            return
          }

          // On success the temporary copy is no longer needed, because MediaStore holds the stored
          // image.
          File(filePathName).delete()
          outcome = StorePictureTaskOutcome.SUCCESS
          pictureStoringTask.outcome = outcome
          Handler(Looper.getMainLooper()).post { notifyCallback(pictureStoringTask) }
        }
      }
    }
  }
}
