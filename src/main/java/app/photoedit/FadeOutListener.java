/*
 * Ends a flash-button swap started in onOptionClicked: once the slide finishes, it hides the
 * outgoing button and clears the fragment's switching flag so flash clicks work again.
 */
package app.photoedit;

import android.animation.Animator;
import android.view.View;

class FadeOutListener extends CameraFragment.NoOpAnimatorListener {
    final CameraFragment fragment;
    final View targetView;

    FadeOutListener(CameraFragment fragment, View targetView) {
        fragment.super();
        this.fragment = fragment;
        this.targetView = targetView;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CameraFragment.setSwitching(fragment, false);
        targetView.setVisibility(View.INVISIBLE);
    }
}
