/*
 * Previews a video, lets the user pick an output quality on a dot slider, plays the current file
 * in a child PlayerFragment, and returns the chosen path and media id through a fragment result.
 * The current media comes from a GalleryViewModel held by the parent fragment, and loading runs
 * through the fragment's own ThumbnailViewModel. onCreate starts the load, and onViewCreated
 * builds the views and the player before it attaches the LiveData observers. Each new path from
 * the view model is imported into the gallery, shown and played, and the gallery's previous
 * current file is passed to cleanupOldFile. A quality change freezes the last frame, releases the
 * player and starts a new load.
 */
package app.photoedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import app.videothumb.GalleryViewModel;
import app.videothumb.ThumbnailViewModel;
import databinding.PhotoEditBinding;
import model.MediaItem;
import model.VideoInfo;
import resources.ContainerRes;
import resources.Layouts;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlin.text.StringsKt;

import util.DimensionUtils;
import util.FontUtils;
import util.ThemeColors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

/**
 * Video preview fragment with quality selection and playback controls.
 */
public final class VideoPreviewFragment extends Fragment {

    /**
     * Factory's constructor is private, so code outside this class builds fragments through this
     * instance.
     */
    public static final Factory FACTORY = new Factory();

    // View models (like Kotlin's 'by viewModels()')
    private final Lazy viewModel;
    // Shared with the parent fragment
    private final Lazy galleryViewModel;

    // State
    private PhotoEditBinding binding;
    /**
     * Set by setupPlayer to either a new PlayerFragment or one kept by the child fragment manager.
     * Click handlers, observers and releasePlayer use it without null checks.
     */
    private PlayerFragment player;
    /**
     * Created in setupViews and added to binding.qualityContainer. Because it is an inner view, it
     * reads this fragment's ThumbnailViewModel while measuring, drawing and handling touches.
     */
    private QualityChooseView qualityChooseView;
    /**
     * True from showProcessing until resetProgress. applyQuality reads it to cancel a load that is
     * still running before it starts another one.
     */
    private boolean isPreparing;

    /**
     * The fragment itself owns viewModel. Its parent fragment owns galleryViewModel, so GalleryViewModel
     * state is shared with the parent. Both lazies use NONE and must only be read on the main
     * thread.
     */
    public VideoPreviewFragment() {
        // The fragment is its own owner for ThumbnailViewModel. ownerLazy is shared by the store,
        // extras and factory providers, so the owner is resolved once and all three see the same
        // object.
        FragmentProvider fragmentProvider = new FragmentProvider(this);
        Lazy ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new OwnerProvider(fragmentProvider));
        // createViewModelLazy creates the view model on the first read of viewModel, using the
        // three providers. A null extras function means the owner's default extras are used.
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(ThumbnailViewModel.class),
                new ViewModelStoreProvider(ownerLazy), new CreationExtrasProvider(null, ownerLazy),
                new FactoryProvider(this, ownerLazy));

        // The parent is looked up only when galleryViewModel is first read. requireParentFragment throws
        // if this fragment is not nested in another fragment.
        Function0 parentOwner = () -> requireParentFragment();
        // parentOwnerLazy is shared by the three providers below, so the parent is looked up once
        // and reused by all of them.
        Lazy parentOwnerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ParentOwnerProvider(parentOwner));
        // GalleryViewModel comes from the parent's store with the parent's extras and factory, so
        // this fragment gets the same instance the parent holds.
        galleryViewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(GalleryViewModel.class),
                new StoreOwnerProvider(parentOwnerLazy), new CreationExtrasOwnerProvider(null, parentOwnerLazy),
                new OwnerFactoryProvider(this, parentOwnerLazy));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; binding and all setup happen in onViewCreated.
        return inflater.inflate(Layouts.video_preview, container, false);
    }

    // Stops and releases the player before the fragment goes away
    @Override
    public void onDestroyView() {
        releasePlayer();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Bind the inflated view
        binding = PhotoEditBinding.bind(view);
        // Lets LiveData expressions in the layout binding follow this fragment's lifecycle.
        binding.setLifecycleOwner(this);
        
        // setupViews must run before setupQualityChooser because it assigns binding and
        // qualityChooseView. setupPlayer must run before the observers so that player exists
        // when a path or loading value arrives.
        setupViews();
        setupQualityChooser();
        setupPlayer();
        // Each observer is bound to getViewLifecycleOwner, so a recreated view attaches a fresh
        // set and the old set is removed when the old view is destroyed.
        observeLoading();
        observeFilePath();
        observeProgress();
    }

    /**
     * Shared by the close button, the back button and the system back press. It passes the
     * gallery's current path to cleanupOldFile and leaves without posting a fragment result,
     * unlike the apply button.
     */
    public final void finishEditing() {
        GalleryViewModel gallery = getGalleryViewModel();
        Context context = requireContext();
        gallery.cleanupOldFile(context, gallery.getCurrentPath());
        navigateBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the current media into the view model
        if (getGalleryViewModel().getCurrentMedia() != null) {
            MediaItem media = getGalleryViewModel().getCurrentMedia();
            VideoInfo videoInfo = media.getVideoInfo();
            if (videoInfo != null) {
                // Resets the media's quality setting to its default before loading, so an earlier
                // choice on this media does not carry over.
                videoInfo.setCurrentSetting(videoInfo.getDefaultSetting());
            }
            
            // The constructor only set up the lazy, so this call creates ThumbnailViewModel in
            // this fragment's store before any view exists.
            getViewModel().loadVideo(getGalleryViewModel().getCurrentMedia());
        } else {
            // With no current media there is nothing to preview, so the fragment pops itself. The
            // rest of onCreate still runs, including registering the back callback.
            navigateBack();
        }
        
        // Register back press handler
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is tied to this fragment as lifecycle owner, so it is active only
                // while the fragment is started and is removed when the fragment is destroyed.
                finishEditing();
            }
        });

        // With the current path cleared, the first onPathChanged passes null to cleanupOldFile.
        getGalleryViewModel().setCurrentPath(null);
    }
    
    private void setupViews() {
        // Apply theme colors
        binding.headerView.setBackgroundColor(ThemeColors.INSTANCE.getPrimaryColor());

        // getBackground is dereferenced, so qualityPanel must have a background in the layout.
        // SRC_ATOP tints only where that background is already drawn.
        Drawable background = binding.qualityPanel.getBackground();
        background.setColorFilter(ThemeColors.INSTANCE.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        binding.titleText.setTextColor(ThemeColors.INSTANCE.textColor());
        binding.qualityText.setTextColor(ThemeColors.INSTANCE.textColor());
        binding.videoInfoText.setTextColor(ThemeColors.INSTANCE.textColor());
        binding.backButton.setTextColor(ThemeColors.INSTANCE.textColor());
        binding.closeButton.setTextColor(ThemeColors.INSTANCE.textColor());

        // Set fonts
        binding.titleText.setTypeface(FontUtils.getTypeface(requireContext()));
        binding.qualityText.setTypeface(FontUtils.getTypeface(requireContext()));
        
        // Setup click listeners
        binding.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Ignores clicks that arrive after the fragment is detached, when requireActivity
                // would throw.
                if (!isAdded()) {
                    return;
                }
                
                // RESULT_PATH holds the latest value of the path LiveData and may be null.
                // RESULT_MEDIA_ID is the media id set in onPathChanged.
                Bundle result = new Bundle();
                result.putString("RESULT_PATH", getViewModel().getPathLiveData().getValue());
                result.putInt("RESULT_MEDIA_ID", getViewModel().getResultMediaId());
                // The result is posted on the activity's fragment manager under the key
                // NewVideoFilterFragment, so a listener registered there with that key receives
                // it.
                requireActivity().getSupportFragmentManager()
                    .setFragmentResult("NewVideoFilterFragment", result);
                navigateBack();
            }
        });
        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finishEditing();
            }
        });
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finishEditing();
            }
        });
        
        // Create quality choose view
        Context context = requireContext();
        // The chooser starts hidden and disabled and is switched on further down in this same
        // method.
        QualityChooseView chooseView = new QualityChooseView(context);
        chooseView.setVisibility(View.GONE);
        chooseView.setEnabled(false);
        qualityChooseView = chooseView;
        
        binding.qualityContainer.addView(qualityChooseView);

        // Video info text
        TextView infoText = binding.videoInfoText;
        Context infoContext = requireContext();
        infoText.setTypeface(FontUtils.getTypeface(infoContext));

        // Without current media or video info, the info text keeps whatever the layout gave it.
        MediaItem currentMedia = getGalleryViewModel().getCurrentMedia();
        if (currentMedia != null) {
            VideoInfo videoInfo = currentMedia.getVideoInfo();
            if (videoInfo != null) {
                String label = videoInfo.getDisplayText();
                if (StringsKt.isBlank(label)) {
                    label = videoInfo.getFallbackText();
                }

                // For width 1920 and height 1080, the text starts with "1920x1080,  ", followed by
                // the detail text, "  ~  " and the label.
                infoText.setText(String.format("%sx%s,  %s  ~  %s", videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getDetailText(), label));
            }
        }

        // These steps run whether or not media was found, so the chooser is visible and enabled
        // even without video info.
        binding.titleText.setVisibility(View.VISIBLE);
        binding.qualityText.setVisibility(View.VISIBLE);
        qualityChooseView.setVisibility(View.VISIBLE);
        qualityChooseView.setEnabled(true);

        binding.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // setupPlayer runs after setupViews in onViewCreated, so player is set before any
                // click can arrive.
                player.togglePlayback();
            }
        });

        binding.progressView.setAnim(false);
    }

    private void setupQualityChooser() {
        // Missing arguments and a missing maxCount key both give 1, which hides the selection
        // checkbox and skips the observers below. Factory.create always stores the key.
        int maxCount = getArguments() == null ? 1 : getArguments().getInt("maxCount", 1);
        if (maxCount == 1) {
            binding.selectCheckBox.setVisibility(View.GONE);
            return;
        }

        MediaItem media = getGalleryViewModel().getCurrentMedia();
        if (media != null) {
            
            // Both LiveData values are keyed by the media id. observeContains drives the checked
            // state and observeItemIndex drives the number drawn on the checkbox.
            LiveData containsData = getGalleryViewModel().observeContains(media.getId());
            LifecycleOwner owner = getViewLifecycleOwner();
            Function1 checkedObserver = (value) -> updateCheckedState((Boolean) value);
            containsData.observe(owner, new FunctionObserver(checkedObserver));
            
            LiveData indexData = getGalleryViewModel().observeItemIndex(media.getId());
            LifecycleOwner indexOwner = getViewLifecycleOwner();
            Function1 indexObserver = (value) -> syncSelectedCount((Integer) value);
            indexData.observe(indexOwner, new FunctionObserver(indexObserver));
            
            binding.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A click only asks the gallery view model to update. The observers above then redraw
                    // the checkbox.
                    getGalleryViewModel().updateMedia(media);
                }
            });
        }
    }

    private Unit updateCheckedState(Boolean checked) {

        // A null value from the LiveData counts as unchecked.
        binding.selectCheckBox.setCheckedCustomNumericalCheckBox(checked != null ? checked : false);
        return Unit.INSTANCE;
    }

    private Unit syncSelectedCount(Integer count) {

        // A null index leaves the number currently shown unchanged.
        if (count != null) {
            binding.selectCheckBox.setNumberCustomNumericalCheckBox(count);
        }
        return Unit.INSTANCE;
    }

    private void setupPlayer() {
        // Playback starts from the view model's original path. Later paths are swapped in by
        // setUri in onPathChanged.
        PlayerFragment.PlaybackRequest request = new PlayerFragment.PlaybackRequest(Uri.parse(getViewModel().getPath()), false);
        request.setAutoPlay(true);
        request.setRepeatOne(true);

        // A new player is built on every call, even when the kept one below replaces it and the
        // new one is never added.
        player = PlayerFragment.Companion.newInstance(request);

        String simpleName = PlayerFragment.class.getSimpleName();
        // A player kept by the child fragment manager from an earlier view (back stack, rotation)
        // is reused, so a recreated view does not add a second one.
        Fragment kept = getChildFragmentManager().findFragmentByTag(simpleName);
        if (kept instanceof PlayerFragment) {
            player = (PlayerFragment) kept;
        } else {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(ContainerRes.player_container, player, simpleName).commit();
        }
        // The listener is set again on each view creation, so a kept player reports to the current
        // binding.
        player.setListener(new PlayerFragment.PlayerListener() {

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onUriError(Uri uri) {
            }

            @Override
            public void onControllerVisibilityChanged(int visibility) {
            }

            @Override
            public void onPlaybackEnded() {
                player.reloadAndPlay();
            }

            @Override
            public void onPlayClick() {
                player.togglePlayback();
            }

            @Override
            public void onPlayingChanged(boolean playing) {
                if (playing) {
                    // INVISIBLE keeps the button's layout space.
                    binding.playButton.setVisibility(View.INVISIBLE);
                } else {
                    binding.playButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Observe loading state
    private void observeLoading() {
        LiveData isLoading = getViewModel().isLoading();
        LifecycleOwner owner = getViewLifecycleOwner();
        // onLoadingChanged unboxes the value, so isLoading must never post null.
        Function1 observer = (value) -> onLoadingChanged((Boolean) value);
        isLoading.observe(owner, new FunctionObserver(observer));
    }

    /**
     * The value is unboxed, so it must be non-null. When it is false, the frozen preview image is hidden and the controls come back.
     */
    private Unit onLoadingChanged(Boolean loading) {

        // Toggle the processing overlay
        if (loading) {
            showProcessing();
        } else {
            hidePreviewImage();
            resetProgress();
        }

        return Unit.INSTANCE;
    }

    // Observe progress
    private void observeProgress() {
        LiveData progress = getViewModel().getProgress();
        LifecycleOwner owner = getViewLifecycleOwner();
        Function1 observer = (value) -> updateProgress((Integer) value);
        progress.observe(owner, new FunctionObserver(observer));
    }

    private Unit updateProgress(Integer progress) {

        // The value is unboxed, so it must be non-null. Negative values are skipped and the bar
        // stays at its last position: for example, -1 changes nothing, while 0 and above are
        // drawn.
        if (progress >= 0) {
            binding.progressView.setProgress(progress);
        }
        return Unit.INSTANCE;
    }

    // Observe file path
    private void observeFilePath() {
        LiveData pathLiveData = getViewModel().getPathLiveData();
        LifecycleOwner owner = getViewLifecycleOwner();
        Function1 observer = (value) -> onPathChanged((String) value);

        // LiveData delivers its latest value to a newly active observer, so a path produced
        // earlier is handled again when the view is recreated.
        pathLiveData.observe(owner, new FunctionObserver(observer));
    }

    private Unit onPathChanged(String path) {
        
        ThumbnailViewModel thumbnailViewModel = getViewModel();
        // The view model's own source path maps to the original video id. Any other path is a new
        // file that is imported into the gallery, and the id returned becomes the result id.
        // Intrinsics.areEqual treats two nulls as equal.
        int mediaId;

        // Resolve the media index for the new path
        if (Intrinsics.areEqual(path, getViewModel().getPath())) {
            mediaId = getViewModel().getVideoId();
        } else {
            mediaId = getGalleryViewModel().importFile(path, true, requireContext());
        }
        // The id must be set before findMedia below reads it.
        thumbnailViewModel.setResultMediaId(mediaId);

        // Update UI with video info if available

        MediaItem mediaItem = getGalleryViewModel().findMedia(getViewModel().getResultMediaId());
        // The lookup uses the id stored just above, so for a new path the media shown is the
        // imported file.
        if (mediaItem != null) {
            if (mediaItem.getVideoInfo() == null) {
                // Video info is probed only while the item has none, and the result is stored on
                // the item for later paths.
                mediaItem.setVideoInfo(getViewModel().probeVideo(path, requireContext()));
            }
            VideoInfo videoInfo = mediaItem.getVideoInfo();
            if (videoInfo != null) {
                // A blank display text falls back to the fallback text, the same rule setupViews
                // uses.
                String label = StringsKt.isBlank(videoInfo.getDisplayText()) ? videoInfo.getFallbackText() : videoInfo.getDisplayText();
                binding.videoInfoText.setText(String.format("%sx%s,  %s  ~  %s", videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getDetailText(), label));
            }
        }

        // Swaps the player's source to the new file; applyQuality released the old one before the
        // load started.
        player.setUri(Uri.parse(path));

        // Cleanup old files
        getGalleryViewModel().cleanupOldFile(requireContext(), getGalleryViewModel().getCurrentPath());

        // cleanupOldFile gets the previous current path before it is replaced, so swapping these
        // two calls would pass the new file to cleanupOldFile instead.
        getGalleryViewModel().setCurrentPath(path);

        return Unit.INSTANCE;
    }
    
    // Show processing overlay
    private void showProcessing() {
        binding.applyButton.setVisibility(View.INVISIBLE);
        binding.playButton.setVisibility(View.GONE);
        binding.progressView.setVisibility(View.VISIBLE);
        // isPreparing lets applyQuality cancel this load if another quality is picked before it
        // finishes.
        isPreparing = true;
    }
    
    // Reset progress state
    private void resetProgress() {
        binding.progressView.setProgress(0);
        binding.applyButton.setVisibility(View.VISIBLE);
        binding.playButton.setVisibility(View.VISIBLE);
        binding.progressView.setVisibility(View.GONE);
        isPreparing = false;
    }
    
    // Hide preview image
    private void hidePreviewImage() {
        binding.previewImage.setVisibility(View.GONE);
    }
    
    // Stop and release the player
    private void releasePlayer() {
        // player is assigned in onViewCreated, so this needs the view to have been created.
        player.pause();

        player.releasePlayer();
    }
    
    // Navigate back
    private void navigateBack() {

        // A nested fragment pops its parent's child back stack; one added straight to the activity
        // pops the activity's stack. In both cases only the top entry is popped.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.getChildFragmentManager().popBackStack();
        } else {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }
    
    private ThumbnailViewModel getViewModel() {
        return (ThumbnailViewModel) viewModel.getValue();
    }

    private GalleryViewModel getGalleryViewModel() {
        return (GalleryViewModel) galleryViewModel.getValue();
    }
    
    public static final class Factory {

        private Factory() {}


        /**
         * maxCount is kept in the arguments bundle, which survives fragment recreation, and
         * setupQualityChooser reads it from there.
         */
        public final VideoPreviewFragment create(int maxCount) {
            Bundle bundle = new Bundle();

            bundle.putInt("maxCount", maxCount);
            VideoPreviewFragment fragment = new VideoPreviewFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    // Quality choose view component
    public final class QualityChooseView extends View {
        private Paint paint;
        private TextPaint textPaint;
        /**
         * dotDiameter, gap, startPadding and itemSpacing are pixel sizes set in onMeasure. onDraw
         * and onTouchEvent use them to place every dot.
         */
        private int dotDiameter;
        private int gap;
        private int startPadding;
        private int itemSpacing;
        /**
         * dragging, pressedOnSelected, touchDownX and initialIndex hold the state of one gesture,
         * from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
         */
        private boolean dragging;
        private boolean pressedOnSelected;
        private float touchDownX;
        private int initialIndex;
        private int disabledColor;

        public QualityChooseView(Context context) {
            super(context);
            initPaints();
        }

        private void initPaints() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(DimensionUtils.dp(12.0f));
            textPaint.setColor(-3289651);
            disabledColor = -6184543;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int centerY = getMeasuredHeight() / 2;

            int itemCount = getViewModel().getVideoInformation().getOptionCount();
            for (int index = 0; index < itemCount; index++) {
                // The centre of dot i is startPadding + i*(itemSpacing + 2*gap + dotDiameter) +
                // dotDiameter/2. With dotDiameter 48, gap 6, startPadding 54 and itemSpacing 100
                // px, dot 0 is at 78 and dot 1 at 238.
                int cx = startPadding + (itemSpacing + gap * 2 + dotDiameter) * index + dotDiameter / 2;
                if (index <= getViewModel().getVideoInformation().getCurrentSetting()) {
                    int color = ThemeColors.INSTANCE.getAccentColor();
                    paint.setColor(color);
                } else {
                    paint.setColor(-6184543);
                }
                int currentColor = paint.getColor();

                // For options up to and including the current setting, the enabled state decides
                // the colour: the accent colour when enabled, disabledColor otherwise.
                if (index <= getViewModel().getVideoInformation().getCurrentSetting()) {
                    if (isEnabled()) {
                        paint.setColor(ThemeColors.INSTANCE.getAccentColor());
                    } else {
                        paint.setColor(disabledColor);
                    }
                }

                // Only the current option gets the 6dp radius; every other dot, selected or not,
                // is drawn at 4dp.
                int radius = (index == getViewModel().getVideoInformation().getCurrentSetting()) ? DimensionUtils.dp(6f) : DimensionUtils.dp(4f);
                canvas.drawCircle(cx, centerY, radius, paint);

                paint.setColor(currentColor);

                // Each dot after the first gets a 2dp-tall bar to its left, itemSpacing wide. With
                // the numbers above, dot 1's bar runs from 238-24-6-100 = 108 to 208, leaving a 6
                // px gap on each side.
                if (index != 0)  {
                    int left = cx - (dotDiameter / 2) - gap - itemSpacing;
                    int lineColor = paint.getColor();

                    if (index <= getViewModel().getVideoInformation().getCurrentSetting()) {
                        if (isEnabled()) {
                            paint.setColor(ThemeColors.INSTANCE.getAccentColor());
                        } else {
                            paint.setColor(disabledColor);
                        }
                    }

                    canvas.drawRect(left, centerY - DimensionUtils.dp(1f), left + itemSpacing, DimensionUtils.dp(1f) + centerY, paint);

                    paint.setColor(lineColor);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            dotDiameter = DimensionUtils.dp(16f);
            gap = DimensionUtils.dp(2f);
            startPadding = DimensionUtils.dp(18f);
            // itemSpacing divides the width left after all dots, an allowance of 8*gap and padding
            // on both sides among the spaces between options. Integer division applies, and
            // Math.max keeps the divisor at least 1 for 0 or 1 options. For example, width 1080
            // with four 48 px dots, gap 6 and padding 54 gives (1080-192-48-108)/3 = 244.
            itemSpacing = (getMeasuredWidth() - dotDiameter * getViewModel().getVideoInformation().getOptionCount() - gap * 8 - startPadding * 2) / Math.max(1, getViewModel().getVideoInformation().getOptionCount() - 1);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false leaves the touch unconsumed while the chooser is disabled.
            if (!isEnabled()) {
                return false;
            }

            float touchX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Stops parent views from intercepting the rest of a gesture that started on the
                // chooser.
                getParent().requestDisallowInterceptTouchEvent(true);

                int len = getViewModel().getVideoInformation().getOptionCount();
                for (int index = 0; index < len; index++) {
                    int cx = startPadding + (itemSpacing + gap * 2 + dotDiameter) * index + dotDiameter / 2;
                    // A down within 15dp either side of a dot's centre records the gesture start.
                    // Only a down on the current option can later turn into a drag. A down
                    // anywhere else is still consumed, so the up event still arrives.
                    if (touchX > cx - DimensionUtils.dp(15f) && touchX < cx + DimensionUtils.dp(15f)) {
                        pressedOnSelected = index == getViewModel().getVideoInformation().getCurrentSetting();
                        touchDownX = touchX;
                        initialIndex = getViewModel().getVideoInformation().getCurrentSetting();

                        return true;
                    }
                }
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (pressedOnSelected) {
                    // A drag starts only after the finger moves at least dpToPx(0.5) from the down
                    // point; until then the move is ignored.
                    if (Math.abs(touchDownX - touchX) >= DimensionUtils.dpToPx(0.5f, true)) {
                        dragging = true;
                        pressedOnSelected = false;
                    }
                } else if (dragging) {

                    int len = getViewModel().getVideoInformation().getOptionCount();
                    for (int index = 0; index < len; index++) {
                        int cx = startPadding + (gap * 2 + itemSpacing + dotDiameter) * index + dotDiameter / 2;
                        // While dragging, each dot's hit range is half the spacing plus half a dot
                        // plus a gap on each side, so neighbouring ranges meet. With the numbers
                        // above, hitWidth is 50+24+6 = 80 and the centres are 160 apart.
                        int hitWidth = itemSpacing / 2 + dotDiameter / 2 + gap;
                        if (touchX > cx - hitWidth && touchX < cx + hitWidth) {
                            if (getViewModel().getVideoInformation().getCurrentSetting() != index) {
                                // Each change of index during a drag starts a new quality load.
                                applyQuality(index);
                                invalidate();
                            }
                            return true;
                        }
                    }
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Without a drag, the release selects the dot under the finger, using the same
                // 15dp range as the down.
                if (!dragging) {

                    int len = getViewModel().getVideoInformation().getOptionCount();
                    for (int index = 0; index < len; index++) {
                        int cx = startPadding + (itemSpacing + gap * 2 + dotDiameter) * index + dotDiameter / 2;
                        if (touchX > cx - DimensionUtils.dp(15f) && touchX < cx + DimensionUtils.dp(15f)) {
                            if (getViewModel().getVideoInformation().getCurrentSetting() != index) {
                                applyQuality(index);
                                invalidate();
                            }
                            break;
                        }
                    }
                } else if (getViewModel().getVideoInformation().getCurrentSetting() != this.initialIndex) {
                    // After a drag, applyQuality runs again with the current setting when that
                    // setting differs from the one at the start of the gesture.
                    applyQuality(getViewModel().getVideoInformation().getCurrentSetting());
                }
                // Both flags are reset on up or cancel so the next gesture starts from the down
                // state.
                pressedOnSelected = false;
                dragging = false;
            }

            return true;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Redraws so that onDraw switches the selected dots between the accent colour and
            // disabledColor.
            invalidate();
        }
    }

    // Apply quality
    private void applyQuality(int qualityIndex) {

        // cancelLoading stops the running load, and resetProgress clears isPreparing and restores
        // the buttons before the new load starts.
        if (isPreparing) {
            getViewModel().cancelLoading();
            resetProgress();
        }

        try {
            if (player.isPlaying()) {
                player.pause();
            }
            // The last frame is shown before the player is released, so the preview is not blank
            // while the new quality loads; onLoadingChanged hides it when loading ends.
            showPreviewBitmap();
            player.releasePlayer();

            getViewModel().loadQuality(qualityIndex, requireContext());
        } catch (Exception e) {
            // Any exception here is printed and not rethrown, so the touch handler that called
            // applyQuality carries on.
            e.printStackTrace();
        }
    }

    private void showPreviewBitmap() {
        Bitmap frameBitmap = getViewModel().getFrame();
        // When getFrame returns null, the preview image keeps its current image and visibility.
        if (frameBitmap != null) {
            binding.previewImage.setImageBitmap(frameBitmap);
            binding.previewImage.setVisibility(View.VISIBLE);
        }
    }
}
