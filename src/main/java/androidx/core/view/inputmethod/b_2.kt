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

// Shared callback holder: `c` is the captured target, `b` selects the branch for interfaces used by several callers.
class b_2(@JvmField val c: Any?, @JvmField val b: Int) :
    InputConnectionCompat.OnCommitContentListener,
    Continuation<Any?, Any?>,
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val fragment = c as WebViewFragment
        val webView = fragment.binding.webView
        webView.loadUrl(webView.getUrl() ?: "https://portal.example");
    }

    override fun onCommitContent(contentInfoCompat: InputContentInfoCompat, n: Int, bundle: Bundle?): Boolean {
        val view = c as View;
        var bundle2: Bundle? = bundle;
        // When bit 1 of n is set, permission is requested before the content is passed on, and a
        // failed request refuses the whole commit.
        if (Build.VERSION.SDK_INT >= 25 && n and 1 != 0) {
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
            val inputContentInfo = contentInfoCompat.unwrap() as Parcelable?
            if (bundle2 == null) {
                bundle2 = Bundle()
            } else {
                bundle2 = Bundle(bundle2)
            }
            bundle2!!.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val contentInfo = contentInfoCompat
        val clip =
            ClipData(contentInfo.description, ClipData.Item(contentInfo.contentUri))
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(contentInfo.linkUri)
        builder.setExtras(bundle2)
        return if (ViewCompat.performReceiveContent(view, builder.build()) == null) true else false
    }

    override fun then(task: Task<Any?>): Any? {
        // Counts down the latch and returns null whatever the task outcome.
        val deadListener = c as CountDownLatch
        deadListener.countDown();
        return null
    }
}
