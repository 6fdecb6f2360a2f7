/*
 * One object serves three listener interfaces, and each callback casts target to the type it
 * needs. An instance must therefore be built with the target that matches the interface it is
 * registered for: a WebViewFragment for pull-to-refresh, a View for content committed by a
 * keyboard, and a CountDownLatch for a task continuation. A mismatched target fails with
 * ClassCastException only when that callback runs. A refresh reloads the fragment's WebView, a
 * commit is repackaged and handed to the view's receive-content pipeline, and a finished task
 * releases one latch count.
 */
package androidx.core.view.inputmethod

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.calritra.electricity.ui.fragments.WebViewFragment

import java.util.concurrent.CountDownLatch

// Shared callback holder: `target` is the captured target, `branch` selects the branch for interfaces used by several callers.
class SharedCallback(@JvmField val target: Any?, @JvmField val branch: Int) :
    InputConnectionCompat.OnCommitContentListener,
    Continuation<Any?, Any?>,
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val fragment = target as WebViewFragment
        val webView = fragment.binding.webView
        // getUrl() is null before any page has loaded, so a refresh then loads the fixed portal
        // address instead of the current page.
        webView.loadUrl(webView.getUrl() ?: "https://portal.example");
    }

    override fun onCommitContent(contentInfoCompat: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val view = target as View;
        var bundle2: Bundle? = bundle;
        // When INPUT_CONTENT_GRANT_READ_URI_PERMISSION is set, permission is requested before the
        // content is passed on, and a failed request refuses the whole commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
            flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            try {
                contentInfoCompat.requestPermission()
            } catch (ex: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    ex
                )
                return false
            }
            // The caller's bundle is copied rather than changed, and the copy also carries the
            // unwrapped platform InputContentInfo.
            val inputContentInfo = contentInfoCompat.unwrap() as Parcelable?
            if (bundle2 == null) {
                bundle2 = Bundle()
            } else {
                bundle2 = Bundle(bundle2)
            }
            bundle2!!.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val clip =
            ClipData(contentInfoCompat.description, ClipData.Item(contentInfoCompat.contentUri))
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(contentInfoCompat.linkUri)
        builder.setExtras(bundle2)
        // performReceiveContent returns whatever part the view did not consume, so the commit
        // counts as accepted only when nothing is left over.
        return ViewCompat.performReceiveContent(view, builder.build()) == null
    }

    override fun then(task: Task<Any?>): Any? {
        // Counts down the latch and returns null whatever the task outcome.
        val latch = target as CountDownLatch
        latch.countDown();
        return null
    }
}
