/*
 * Callback that receives a touch event together with the reader activity.
 */
package com.miritro.thailawlibrary.epubreader;

import android.view.MotionEvent;

public interface OnMotionEventDispatchListener {

    public void onMotionEventDispatch(EpubReaderActivity activity, MotionEvent motionEvent);

}
