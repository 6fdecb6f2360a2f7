package androidx.core.view.inputmethod

import android.content.ClipData
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.core.os.CancellationSignal
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.fragment.app.SpecialEffectsController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.Logger
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.calritra.electricity.ui.fragments.WebViewFragment

import io.enode.link.util.KitContext

import java.io.File
import java.util.concurrent.CountDownLatch

// Shared callback holder: `c` is the captured target, `b` selects the branch for interfaces used by several callers.
class b_2(@JvmField val c: Any?, @JvmField val b: Int) :
    InputConnectionCompat.OnCommitContentListener,
    CancellationSignal.OnCancelListener,
    SynchronizationGuard.CriticalSection<Any?>,
    AccessibilityViewCommand,
    CanvasCompat.CanvasOperation,
    Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>,
    SuccessContinuation<Any?, Any?>,
    SwipeRefreshLayout.OnRefreshListener,
    ActivityResultCallback<Any?> {
    /**
     * Returns false, reporting the action as unhandled, without touching the sheet whenever
     * dragHandle.f is false.
     */
    override fun perform(view: View): Boolean {
        val dragHandle = c as BottomSheetDragHandleView

        if (!dragHandle.f) {
            return false;
        }

        val sheetBehavior = dragHandle.d;
        val swapEdgeState = !sheetBehavior.b;
        val currentState = sheetBehavior.getState()
        val newState: Int
        // From collapsed or expanded, the sheet goes to half-expanded when sheetBehavior.b is
        // false; otherwise it jumps to the opposite end.
        if (currentState == BottomSheetBehavior.STATE_COLLAPSED) {
            newState = if (swapEdgeState) BottomSheetBehavior.STATE_HALF_EXPANDED else BottomSheetBehavior.STATE_EXPANDED
        } else if (currentState == BottomSheetBehavior.STATE_EXPANDED) {
            newState = if (swapEdgeState) BottomSheetBehavior.STATE_HALF_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
        } else {
            // Any other state, such as dragging, settling, half-expanded or hidden, resolves to
            // expanded or collapsed depending on dragHandle.g.
            val fallbackState =  if (dragHandle.g) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            newState = fallbackState
        }
        sheetBehavior.setState(newState);

        return true
    }

    /**
     * The result must be a Map; any other type throws ClassCastException.
     */
    override fun onActivityResult(result: Any?) {
        KitContext.c(c as KitContext, result as Map<*, *>);
    }

    /**
     * Runs once the deferred native component is provided, storing it in the proxy's b.
     */
    override fun handle(deferred: Provider<Any?>) {
        val proxy = c as CrashlyticsNativeComponentDeferredProxy;
        Logger.b.b("Crashlytics native component now available.", null);
        val nativeComponent: CrashlyticsNativeComponent = deferred.get() as CrashlyticsNativeComponent;
        proxy.b.set(nativeComponent);
    }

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
                contentInfoCompat.a.c()
            } catch (ex: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    ex
                )
                return false
            }
            val inputContentInfo = contentInfoCompat.a.a() as Parcelable?
            if (bundle2 == null) {
                bundle2 = Bundle()
            } else {
                bundle2 = Bundle(bundle2)
            }
            bundle2!!.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val contentInfo = contentInfoCompat.a
        val clip =
            ClipData(contentInfoCompat.a.description, ClipData.Item(contentInfo.b()))
        val builder = ContentInfoCompat.Builder(clip, 2)
        builder.d(contentInfo.d())
        builder.b(bundle2)
        return if (ViewCompat.O(view, builder.a()) == null) true else false
    }

    override fun execute(): Any? {
        val store = c
        // b picks the critical section: 2 and 3 run one call on the store, and any other value
        // treats c as a WorkInitializer and returns null.
        return when(b) {
            2 -> {
               (store as EventStore).g()
            }
            3 -> {
                (store as ClientHealthMetricsStore).c()
            }
            else -> {
                val initializer = c as WorkInitializer
                // Every transport context from initializer.b.H() is passed to initializer.c.a with
                // the value 1.
                for (transportContext in initializer.b.H() as Iterable<TransportContext>) {
                    initializer.c.a(transportContext, 1)
                }
                null
            }
        }
    }

    override fun run(canvas: Canvas) {
        val navigationView = c as NavigationView
        NavigationView.g(navigationView, canvas);
    }

    /**
     * Cancellation is forwarded to the operation's a().
     */
    override fun onCancel() {
        val operation = c as SpecialEffectsController.Operation
        operation.a()
    }

    override fun then(task: Task<Any?>): Any? {
        // b 9 handles an enqueue result. It returns true on success even if deleting the report
        // file fails, which is only logged. Other b values count down the latch and return null
        // whatever the task outcome.
        return when(b) {
            9 -> {
                val reportingListener = c as SessionReportingCoordinator;
                if (task.isSuccessful()) {
                    val report: CrashlyticsReportWithSessionId =
                        task.getResult() as CrashlyticsReportWithSessionId
                    Logger.b.b(
                        "Crashlytics report successfully enqueued to DataTransport: " + report.c(),
                        null
                    )
                    val reportFile: File = report.b()
                    if (reportFile.delete()) {
                        Logger.b.b(
                            "Deleted report file: " + reportFile.getPath(), null
                        )
                    } else {
                        Logger.b.e(
                            "Crashlytics could not delete report file: " + reportFile.getPath(),
                            null
                        )
                    }
                    true
                } else {
                    Logger.b.e(
                        "Crashlytics report could not be enqueued to DataTransport",
                        task.getException()
                    )
                    false
                }
            }
            else -> {
                val deadListener = c as CountDownLatch
                deadListener.countDown();
                null
            }
        }
    }

    /**
     * Ignores its argument and completes at once with the captured fetch response.
     */
    override fun then(configContainer: Any?): Task<Any?> {
        val fetchResponse = c as ConfigFetchHandler.FetchResponse
        return Tasks.forResult<Any?>(fetchResponse)
    }
}
