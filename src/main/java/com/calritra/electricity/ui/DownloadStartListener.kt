/*
 * Turns a WebView download request into a DownloadManager job saved to the public Downloads
 * folder, sending along the WebView's cookies and user agent. The built request is stored on the
 * activity before any permission check. On older Android versions without storage permission, the
 * whole call is parked in activity.pendingDownload while the permission is requested. Otherwise
 * the job is enqueued, its id goes to activity.downloadId, and downloadCompleteReceiver is
 * registered for completion broadcasts.
 */
package com.calritra.electricity.ui

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context.DOWNLOAD_SERVICE
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import android.widget.Toast.makeText

import androidx.core.content.ContextCompat

import min.ge.energi.R

import timber.log.Timber

class DownloadStartListener(
    private val activity: MainActivity,
    private val downloadCompleteReceiver: BroadcastReceiver
) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        try {
            activity.downloadRequest = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // Sends the same cookies the WebView holds for this URL, because the download
                // manager fetches the file itself and does not share the WebView's cookie jar.
                addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                addRequestHeader("User-Agent", userAgent)
                setDescription(activity.getString(R.string.download_file))
                // The same name, guessed from the URL, Content-Disposition and MIME type, serves
                // as both the notification title and the file name in Downloads.
                setTitle(
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    )
                )
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    )
                )
            }

            // Below API 30 writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
            // Without it, the download starts again once the user has granted it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The lambda captures every argument, so a later call reruns this method unchanged
                // and rebuilds the request.
                activity.pendingDownload = { onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength) }
                activity.requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                return
            }

            // If enqueue throws, downloadId becomes 0 and an error toast replaces the started
            // toast.
            activity.downloadId = try {
                val id = (activity.getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(
                    activity.downloadRequest
                )
                makeText(
                    activity,
                    activity.getString(R.string.download_file),
                    LENGTH_LONG
                ).show()
                id
            } catch (ex: Exception) {
                Timber.e(ex)
                makeText(
                    activity,
                    activity.getString(R.string.download_error_message),
                    LENGTH_SHORT
                ).show()
                0
            }
            // The receiver is registered after both a successful and a failed enqueue, but not on
            // the permission path, which has already returned.
            activity.registerReceiver(
                downloadCompleteReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        } catch (ex: Exception) {
            // A failure while building the request is only logged, for example a URL whose scheme
            // is not http or https, which DownloadManager.Request rejects.
            Timber.e(ex)
        }
    }

}
