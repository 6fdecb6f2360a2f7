package webview.gesture

import android.graphics.PointF
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.calritra.electricity.ui.fragments.WebViewFragment
import kotlin.math.abs

/**
 * Custom implementation of an [View.OnTouchListener] which prevents the webpage from using pull-to-refresh if the user is
 * swiping in a horizontal direction. Also allows webpages via query parameter to deactivate the pull-to-refresh gesture
 * completely.
 */
class PullToRefreshTouchListener(private val fragment: WebViewFragment) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // When the page URL carries disablePullToRefresh=true, every event leaves refresh
        // disabled, so no later gesture can switch it back on while that parameter is present.
        if (Uri.parse(fragment.binding.webView.url)
                .getQueryParameter("disablePullToRefresh") == "true"
        ) {
            fragment.binding.swipeToRefresh.isEnabled = false
        } else {
            // save the start and end x,y coordinates from the event if present
            if (event != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    fragment.touchStartPoint = PointF(event.x, event.y)
                }
            }

            // Refresh is allowed only while the finger stays within 50px horizontally and at least
            // 50px vertically of the down point: from (100,100), a move to (130,180) enables it,
            // but (170,180) disables it.
            if (event != null && event.action == MotionEvent.ACTION_MOVE) {
                fragment.touchEndPoint = PointF(event.x, event.y)

                // check if user is swiping up or down and allow the SwipeRefreshRefreshLayout to show
                fragment.binding.swipeToRefresh.isEnabled =
                    abs((fragment.touchEndPoint?.x ?: 0f) - (fragment.touchStartPoint?.x ?: 0f)) <= 50f && abs(
                        (fragment.touchEndPoint?.y
                            ?: 0f) - (fragment.touchStartPoint?.y ?: 0f)
                    ) >= 50f
            } else {
                // Any event other than a move, or a null event, re-enables refresh.
                fragment.binding.swipeToRefresh.isEnabled = true
            }
        }

        // The event is still passed to the view, so the page keeps receiving touches.
        return view?.onTouchEvent(event) ?: true
    }
}
