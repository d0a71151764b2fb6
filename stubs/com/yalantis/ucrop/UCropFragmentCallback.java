// Stand-in for uCrop (com.yalantis.ucrop), which no registry serves: only the members the app
// calls. The host of a UCropFragment (its parent fragment or its activity) implements this.
package com.yalantis.ucrop;

public interface UCropFragmentCallback {
    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
