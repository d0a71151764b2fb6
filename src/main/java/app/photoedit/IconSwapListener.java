/*
 * Second half of the toggle animation from onToggleClicked: once the toggle button has shrunk to
 * zero width, it sets the icon for the now-active camera and scales the button back to full width
 * over 100 ms.
 */
package app.photoedit;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import resources.DrawableIds;

class IconSwapListener extends CameraFragment.NoOpAnimatorListener {
    final CameraFragment fragment;

    IconSwapListener(CameraFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        CameraFragment.getToggleButton(fragment).setImageResource((CameraFragment.getCameraView(fragment).isFrontCamera()) ? DrawableIds.TOGGLE_ICON_FRONT : DrawableIds.TOGGLE_ICON_BACK);
        ObjectAnimator.ofFloat(CameraFragment.getToggleButton(fragment), "scaleX", 1f).setDuration(100).start();
    }
}
