/*
 * Extends a WebView so that double taps are reported to an optional listener. Every touch event
 * goes to a GestureDetector first, and WebView's own handling runs only when the detector does not
 * consume the event. The listener can be set or replaced at any time and is read on each double
 * tap.
 */
package com.galretec.dev.fmydroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FMLWebview extends WebView {

    private GestureDetector mDetector;
    private OnDoubleTapListener mListener;

    public FMLWebview(Context context) {
        super(context);
        init();
    }

    public FMLWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMLWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setGestureListener(OnDoubleTapListener listener) {
        mListener = listener;
    }

    private void init() {
        mDetector = new GestureDetector(getContext(), new WebViewGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A consumed event never reaches WebView, so its own double-tap handling does not see it.
        if (mDetector.onTouchEvent(event)) {

            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTapEvent();
    }

    private class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mListener != null) {
                // The listener's boolean result is ignored here.
                mListener.onDoubleTapEvent();
            }
            // Returning true even with no listener makes the second tap's down event consumed in
            // every case.
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // The move and up events that follow a double tap are consumed only while a listener
            // is set. Otherwise they pass on to WebView.
            return mListener != null;
        }

    }
}
