/*
 * Hosts a single photo for editing. It shows the photo with crop, filter and painter tool buttons
 * that open child screens. It also has a select button, a save/back exit and, for multi-pick, a
 * numbered checkbox bound to an EditViewModel scoped to this fragment. The media id is resolved
 * lazily, either by importing the FILE_PATH argument or from the MEDIA_ID argument. Child screens
 * report edited paths back through activity-level fragment results, which update the view model
 * and reload the image. onViewCreated wires the UI, applies any initial selection, and then may
 * open the cropper at once when a fixed aspect ratio and a single pick are requested.
 */
package app.photoedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import databinding.PhotoEditBinding;

import imageloader.ImageLoader;

import kotlin.Function;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import model.MediaItem;

import org.cyvoza.mediamanager.component.Squarely;

import resources.AnimRes;
import resources.ContainerRes;
import resources.DrawableIds;

import util.ThemeColors;

import viewmodel.EditViewModel;

public final class PhotoEditFragment extends Fragment {

    /**
     * Assigned in onCreateView, so it is non-null from then on; every setup and listener method
     * dereferences it without a check.
     */
    private PhotoEditBinding binding;

    /**
     * Resolves the view model on first call through the lazy built in the constructor; later calls
     * return the same instance.
     */
    private final EditViewModel getViewModel() {
        return (EditViewModel) viewModel.getValue();
    }
    private final Lazy viewModel;

    private final Animation getHideAnimation() {
        return (Animation) hideAnimation.getValue();
    }
    /**
     * Each animation lazy loads its resource with the fragment's context on first use, which
     * happens from the toggle click, after the fragment is attached.
     */
    private final Lazy hideAnimation;

    private final Animation getExpandAnimation() {
        return (Animation) expandAnimation.getValue();
    }
    private final Lazy expandAnimation;

    private final Animation getShowAnimation() {
        return (Animation) showAnimation.getValue();
    }
    private final Lazy showAnimation;


    private final Animation getCollapseAnimation() {
        return (Animation) collapseAnimation.getValue();
    }
    private final Lazy collapseAnimation;

    /**
     * Runs after toolsVisible has been flipped, so the branch reflects the new state. Example:
     * starting from true, a click sets false, so the tools lose clickability and play the hide
     * animation while the toggle plays the collapse animation.
     */
    private final void toggleTools() {
        if (toolsVisible) {
            forEachTool(
                    tool->{
                        tool.startAnimation(getShowAnimation());
                        // Clickability is restored only in the visible branch, so hidden tools
                        // cannot be tapped while invisible.
                        tool.setClickable(true);
                        return Unit.INSTANCE;
                    }
            );
            binding.toolsToggle.startAnimation(getExpandAnimation());

        } else {
            forEachTool(tool->{
                tool.setClickable(false);
                tool.startAnimation(getHideAnimation());
                return Unit.INSTANCE;
            });
            binding.toolsToggle.startAnimation(getCollapseAnimation());
        }
    }

    /**
     * Applies action to the crop, filter and painter buttons only. The toggle button is not
     * included.
     */
    private final void forEachTool(Function1<View, Unit> action) {
        for (Squarely button : CollectionsKt.listOf(
                binding.cropButton,
                binding.filterButton,
                binding.painterButton
        )) {
            action.invoke(button);
        }
    }




    /**
     * Marks the media as selected only when the IS_SELECTED argument is true. The argument
     * defaults to false when absent.
     */
    private final void loadSelection() {
        if (requireArguments().getBoolean("IS_SELECTED", false)) {
            getViewModel().select(getMediaId());
        }
    }

    /**
     * Marks the media as checked in the view model only if the checkbox is currently unchecked. It
     * then sends the back result and pops this screen, in that order, so the result is posted
     * before the back stack changes.
     */
    private final void saveAndExit() {
        if (!binding.aspectCheckbox.getCheckedCustomNumericalCheckBox()) {
            getViewModel().setChecked(getMediaId(), true);
        }
        notifyBack();
        navigateBack();
    }

    /**
     * Posts the result on the activity's fragment manager, so any listener registered there under
     * REQUEST_BACK_KEY receives it, not just this fragment's parent.
     */
    private final void notifyBack() {
        Bundle result = new Bundle();
        result.putBoolean("NAVIGATE_BACK_RESULT", true);
        requireActivity().getSupportFragmentManager()
                .setFragmentResult("REQUEST_BACK_KEY", result);
    }


    /**
     * Sends the send-clicked result and then leaves this screen through the same back navigation
     * used by save.
     */
    private final void notifySend() {
        Bundle result = new Bundle();
        result.putBoolean("REQUEST_SEND_CLICKED", true);
        requireActivity().getSupportFragmentManager()
                .setFragmentResult("REQUEST_SEND_KEY", result);
        navigateBack();
    }


    private final void setupSelectButton() {
        Squarely selectButton = binding.selectButton;
        selectButton.setBackgroundTintSquarely(ThemeColors.INSTANCE.getIconTint());
        // Selection happens before notifySend so the view model already holds this media when the
        // send result is handled. An already selected item is not selected twice.
        selectButton.setOnClickListener(view -> {
            if(!getViewModel().isSelected(getMediaId())) {
                getViewModel().select(getMediaId());
            }

            notifySend();
        });
    }

    private final void setupAspectCheckbox(){
        // The checkbox only makes sense for multi-pick. With maxCount absent (default 1), equal to
        // 1, or in edit mode, it is removed from layout and no observers are attached.
        if(requireArguments().getInt("maxCount", 1) == 1 || isEditMode()) {
            binding.aspectCheckbox.setVisibility(View.GONE);
            return;
        }
        // Observers are bound to the view lifecycle, so they are dropped when the view is
        // destroyed and re-added on the next onViewCreated. A null checked value is shown as
        // unchecked.
        getViewModel().getCheckedLiveData(getMediaId()).observe(getViewLifecycleOwner(),
                new LiveDataObserver((Function1<Boolean, Unit>) it -> {
                    binding.aspectCheckbox.setCheckedCustomNumericalCheckBox(it != null ? it : false);
                    return Unit.INSTANCE;
                }));

        getViewModel().getNumberLiveData(getMediaId()).observe(getViewLifecycleOwner(),
                new LiveDataObserver((Function1<Integer, Unit>) it -> {
                    // A null number leaves the previously shown number in place.
                    if (it != null)
                        binding.aspectCheckbox.setNumberCustomNumericalCheckBox(it);
                    return Unit.INSTANCE;
                }));

        // Tapping the checkbox removes the current media item from the view model when it exists.
        // A missing item makes the tap a no-op.
        binding.aspectCheckbox.setOnClickListener(view->{
            MediaItem mediaItem = getViewModel().getItem(getMediaId());
            if(mediaItem != null) {
                getViewModel().remove(mediaItem);
            }
        });

    }

    /**
     * Applies tints and the initial tool visibility before attaching the toggle listener. The
     * click flips the flag, updates visibility, and only then animates.
     */
    private final void setupListeners() {
        updateTints();
        updateToolVisibility();

        binding.toolsToggle.setOnClickListener(v -> {
            toolsVisible = !toolsVisible;
            updateToolVisibility();
            toggleTools();
        });
    }

    private final void updateTints() {
        // The toggle button is included here, unlike forEachTool, so all four buttons share the
        // theme's background and icon tints.
        for (Squarely button : CollectionsKt.listOf(
                binding.filterButton, binding.cropButton,
                binding.painterButton, binding.toolsToggle)) {
            final ThemeColors themeColorProvider = ThemeColors.INSTANCE;
            button.setBackgroundTintSquarely(themeColorProvider.getBackgroundTint());
            button.setIconTintSquarely(themeColorProvider.getIconTint());
        }
    }

    private final void updateToolVisibility() {
        forEachTool(t -> {
            // INVISIBLE rather than GONE keeps the tools' layout space while they are hidden.
            t.setVisibility(toolsVisible ? View.VISIBLE : View.INVISIBLE);
            return Unit.INSTANCE;
        });
    }

    private final void setupCropClick() {
        // If the view model has no path yet for this media, the FILE_PATH argument is imported
        // first. The path is then read again, and the cropper opens only if a path now exists,
        // using the aspect and shape arguments.
        binding.cropButton.setOnClickListener(v -> {
            if(getFilePath() == null) {
                String filePath = requireArguments().getString("FILE_PATH");
                if (filePath!=null) {
                    getViewModel().importFile(requireContext(), filePath, false);
                }
            }
            String imagePath = getFilePath();
            if (imagePath != null)
                showFragment(PhotoCropFragment.FACTORY.newInstance(getMediaId(), imagePath,
                        argWidth(), argHeight(), argShape()));
        });
    }

    private final void setupFilterClick() {
        // Same import-then-recheck sequence as the crop button, opening the filter screen with the
        // media id and image path.
        binding.filterButton.setOnClickListener(v -> {
            if(getFilePath() == null) {
                String filePath = requireArguments().getString("FILE_PATH");
                if (filePath!=null) {
                    getViewModel().importFile(requireContext(), filePath, false);
                }
            }
            String imagePath = getFilePath();
            if (imagePath != null)
                showFragment(PhotoFilterFragment.Companion.create(getMediaId(), imagePath));
        });
    }

    private final void setupPainterClick() {
        // Same import-then-recheck sequence, opening the painter screen with the media id and
        // image path.
        binding.painterButton.setOnClickListener(v -> {
            if(getFilePath() == null) {
                String filePath = requireArguments().getString("FILE_PATH");
                if (filePath!=null) {
                    getViewModel().importFile(requireContext(), filePath, false);
                }
            }
            String imagePath = getFilePath();
            if (imagePath != null)
                showFragment(PhotoPainterFragment.Factory.create(
                        getMediaId(),
                        imagePath
                ));
        });
    }

    private final void setupBackAndClose() {
        // The callback is tied to the view lifecycle and starts enabled, so system back always
        // goes through saveAndExit while the view exists instead of a plain pop.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        saveAndExit();
                    }
                }
        );

        binding.saveButton.setOnClickListener(v -> saveAndExit());
    }


    private final void registerResultListeners() {
        // One shared listener instance handles all three child result keys. The listener is
        // registered on the activity's fragment manager with this fragment as lifecycle owner, so
        // a later registration under the same key replaces the earlier one.
        for (String requestKey : CollectionsKt.listOf("PHOTO_PAINTER_REQUEST_KEY",
                "FILTER_REQUEST_KEY",
                "PHOTO_CROPPER_REQUEST_KEY")) {
            requireActivity().getSupportFragmentManager().setFragmentResultListener(requestKey, this,
                    getResultListener());
        }
    }

    private final void loadImage(){
        // Does nothing when the view model has no item for this id. Otherwise it loads the item's
        // current path into the photo view, with a placeholder shown meanwhile.
        MediaItem item = getViewModel().getItem(getMediaId());
        if(item!=null)
            ImageLoader.INSTANCE.load(ImageLoader.RequestBuilders.INSTANCE
                    .start(requireContext(), binding.ivPhoto)
                    .path(item.getPath())
                    .placeholder(DrawableIds.PLACEHOLDER)
                    .options()
            .build());
    }

    /**
     * loadArguments runs before the click listeners and result listeners are set up. It may
     * already navigate to the cropper in this pass.
     */
    private final void setupViews() {
        loadArguments();
        setupBackAndClose();
        setupPainterClick();
        setupFilterClick();
        setupCropClick();
        registerResultListeners();
    }

    private final void showFragment(Fragment fragment) {
        // The simple class name serves as both fragment tag and back stack entry name. Because the
        // transaction is a replace added to the back stack, popping it recreates this fragment's
        // view and reruns onViewCreated.
        String tag = fragment.getClass().getSimpleName();
        getParentFragmentManager().beginTransaction()
                .replace(ContainerRes.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private final void navigateBack() {
        // When nested, the parent's child manager is the one that holds this fragment's
        // transaction; otherwise the activity's manager does.
        Fragment parent = getParentFragment();
        if (parent != null)
            parent.getChildFragmentManager().popBackStack();
        else
            requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Runs after setupListeners has set tool visibility, so GONE here overrides it for media
     * already marked edited. The toggle is hidden too, so the tools cannot be brought back.
     */
    private final void hideControlsIfNeeded() {
        MediaItem media = getViewModel().getItem(getMediaId());
        if (media != null && media.isEdited()) {
            for (View control : CollectionsKt.listOf(
                    binding.cropButton,
                    binding.filterButton,
                    binding.painterButton,
                    binding.toolsToggle)) {
                control.setVisibility(View.GONE);
            }
        }
    }

    // With a fixed aspect ratio and a single pick, the cropper is opened right away
    private final void loadArguments() {
        Bundle args = requireArguments();
        int aspectWidth = argWidth();
        int aspectHeight = argHeight();
        int maxCount = args.getInt("maxCount", 1);
        // Example: width 4, height 3, maxCount 1 and no earlier start opens the cropper. A width
        // of 0, maxCount 2, or cropStarted already set returns at once. The flag keeps the cropper
        // from reopening when this view is recreated after the cropper is popped.
        if (aspectWidth == 0 || aspectHeight == 0 || maxCount != 1 || cropStarted) return;
        if(getFilePath() == null) {
            String filePath = requireArguments().getString("FILE_PATH");
            if (filePath!=null) {
                getViewModel().importFile(requireContext(), filePath, false);
            }
        }
        String shape = args.getString("cropperShape", "rectangle");
        String imagePath = getFilePath();
        if (imagePath != null) {
            PhotoCropFragment cropFragment = PhotoCropFragment.FACTORY.newInstance(
                    getMediaId(),imagePath,aspectWidth,aspectHeight, shape);
            // Set before the transaction so the result handler can tell that the cropper was
            // opened automatically.
            cropStarted = true;
            showFragment(cropFragment);
        }
    }

    private final boolean isEditMode() {
        // Reads false when the argument is absent, as it is for fragments built by newInstance.
        return requireArguments().getBoolean("IS_EDIT_MODE");
    }

    /**
     * A zero width or height, the default, means no fixed aspect ratio in loadArguments.
     */
    private final int argWidth() {
        return requireArguments().getInt("aspectRatioWidth", 0);
    }
    private final int argHeight() {
        return requireArguments().getInt("aspectRatioHeight", 0);
    }

    private final String argShape() {
        return requireArguments().getString("cropperShape", "rectangle");
    }


    /**
     * The path comes from the view model item rather than the arguments, so it reflects any edit
     * result stored by setResultPath.
     */
    private final String getFilePath(){
        MediaItem mediaItem = getViewModel().getItem(getMediaId());
        return mediaItem!=null ? mediaItem.getPath() : null;
    }
    /**
     * The first call runs resolveMediaId, which may import a file; later calls return the cached
     * id.
     */
    private final int getMediaId() {
        return ((Number) mediaId.getValue()).intValue();
    }
    private final Lazy mediaId;

    /**
     * True once the cropper has been opened automatically by loadArguments. It is never reset
     * within this instance.
     */
    private boolean cropStarted;
    /**
     * Set when the cropper returns a path. Afterwards, a back result from the cropper no longer
     * closes this screen.
     */
    private boolean cropResultReceived;
    /**
     * Starts true, so the tools are visible and clickable when the view is first set up.
     */
    private boolean toolsVisible;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = PhotoEditBinding.inflate(inflater, container, false);
        return binding.root;
    }
    /**
     * Entry point for building instances, so that callers get correctly filled argument bundles.
     */
    public static final Factory Companion = new Factory(null);

    private final FragmentResultListener getResultListener() {
        return (FragmentResultListener) resultListener.getValue();
    }

    private final Lazy resultListener;

    /**
     * The view is recreated each time this fragment returns from a child screen on the back stack,
     * so every step here must be safe to repeat. The loadArguments guard relies on cropStarted for
     * that reason.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUi();
        restoreSelection();
        setupViews();
    }

    /**
     * hideControlsIfNeeded must come after setupListeners so its GONE visibility is not
     * overwritten.
     */
    private final void setupUi() {
        setupAspectCheckbox();
        setupSelectButton();
        loadImage();
        setupListeners();
        hideControlsIfNeeded();
    }

    private final void restoreSelection() {
        loadSelection();
    }

    public PhotoEditFragment(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Fields are initialised here, but every lazy defers work that needs arguments, context or the
     * view model until first use after attachment.
     */
    public PhotoEditFragment() {
        // The view model owner is resolved once and shared by the store, extras and factory producers
        Lazy owner = LazyKt.lazy(
                LazyThreadSafetyMode.NONE,
                new OwnerProvider(new FragmentProvider(
                        this
                ))
        );
        // The lazy resolves the view model through the owner's store, extras and factory. Since
        // the owner is this fragment, the view model lives only as long as this fragment.
        this.viewModel =
                FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(
                        EditViewModel.class),
                        new ViewModelStoreProvider(owner),
                        new CreationExtrasProvider(null, owner),
                        new FactoryProvider(this, owner));

        this.cropStarted = false;
        this.cropResultReceived = false;
        this.toolsVisible = true;

        this.hideAnimation = LazyKt.lazy(() -> {
            return createHideAnimation(this);
        });

        this.expandAnimation = LazyKt.lazy(()->{
            return createExpandAnimation(this);
        });

        this.showAnimation = LazyKt.lazy(() -> {
            return createShowAnimation(this);
        });

        this.collapseAnimation = LazyKt.lazy(() -> {
            return createCollapseAnimation(this);
        });

        this.resultListener = LazyKt.lazy(() -> {
            return createResultListener(this);
        });

         this.mediaId = LazyKt.lazy(()->{return resolveMediaId(this); });

    }

    /**
     * If the FILE_PATH key exists, even with a null value, the file is imported and the id
     * returned by importFile is used. Otherwise the MEDIA_ID argument is used, which defaults to 0
     * when absent.
     */
    private static final int resolveMediaId(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        if ($this.requireArguments().containsKey("FILE_PATH")) {
            return $this.getViewModel().importFile($this.requireContext(), $this.requireArguments().getString("FILE_PATH"), false);
        }
        return $this.requireArguments().getInt("MEDIA_ID");
    }

    private static final FragmentResultListener createResultListener(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        return (requestKey, result) -> onFragmentResult($this, requestKey, result);
    }

    /**
     * Painter and filter results store the returned path against the id in the bundle. The image
     * is reloaded only when that id is this fragment's media, so results for other items update
     * the model silently.
     */
    private static final void onFragmentResult(
            PhotoEditFragment $this, String requestKey, Bundle result
    ) {
        Intrinsics.checkNotNullParameter(requestKey, "requestKey");
        Intrinsics.checkNotNullParameter(result, "resultBundle");
        switch (requestKey) {
            case "PHOTO_PAINTER_REQUEST_KEY": {
                String path = result.getString("PHOTO_PAINTER_RESULT");
                if (path != null) {
                    int id = result.getInt("MEDIA_ID");
                    $this.getViewModel().setResultPath(id, path);
                    if ($this.getMediaId() == id)
                        $this.loadImage();
                }
                break;
            }
            case "FILTER_REQUEST_KEY": {
                String path = result.getString("FILTER_REQUEST_RESULT");
                if (path != null) {
                    int id = result.getInt("MEDIA_ID");
                    $this.getViewModel().setResultPath(id, path);
                    if ($this.getMediaId() == id)
                    $this.loadImage();
                }
                break;
            }
            case "PHOTO_CROPPER_REQUEST_KEY":
                // Leaving a cropper that was opened right away leaves this screen as well
                if (result.getBoolean("NAVIGATE_BACK_RESULT")) {
                    // Only an automatically opened cropper that has not yet delivered a path
                    // closes this screen. In edit mode the back result is posted before
                    // saveAndExit, which posts it as well.
                    if ($this.cropStarted && !$this.cropResultReceived) {
                        if ($this.isEditMode())
                            $this.notifyBack();

                        $this.saveAndExit();
                    }
                }
                // Processed even after the back branch above, so a bundle carrying both a back
                // flag and a path still stores the path.
                String path = result.getString("PHOTO_CROPPER_RESULT");
                if (path != null) {
                    int id = result.getInt("MEDIA_ID");
                    $this.getViewModel().setResultPath(id, path);
                    if ($this.getMediaId() == id)
                    $this.loadImage();
                    // Set only when a path arrives, whether or not the id matched this media.
                    $this.cropResultReceived = true;
                }
                break;
        }
    }

    private static final Animation createHideAnimation(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        return AnimationUtils.loadAnimation($this.getContext(), AnimRes.EXPAND);
    }

    private static final Animation createCollapseAnimation(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        return AnimationUtils.loadAnimation($this.getContext(), AnimRes.TOGGLE_COLLAPSE);
    }

    private static final Animation createExpandAnimation(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        return AnimationUtils.loadAnimation($this.getContext(), AnimRes.TOGGLE_EXPAND);
    }

    private static final Animation createShowAnimation(PhotoEditFragment $this) {
        Intrinsics.checkNotNullParameter($this, "this$0");
        return AnimationUtils.loadAnimation($this.getContext(), AnimRes.SHOW);
    }

    /**
     * Both builders create a new fragment and attach its arguments. newInstance identifies media
     * by id, while newInstanceFromFile passes a path that is imported when the id is first needed.
     */
    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {}

        public final PhotoEditFragment newInstance(
                int mediaId, int aspectWidth, int aspectHeight, String cropperShape, int maxCount,
                boolean isSelectedInitially
        ) {
            // The cropper shape is required to be non-null. The aspect dimensions may be 0 to mean
            // a free crop.
            Intrinsics.checkNotNullParameter(cropperShape, "cropperShape");
            Bundle args = new Bundle();
            args.putInt("MEDIA_ID", mediaId);
            args.putBoolean("IS_SELECTED", isSelectedInitially);
            args.putInt("aspectRatioWidth", aspectWidth);
            args.putInt("aspectRatioHeight", aspectHeight);
            args.putString("cropperShape", cropperShape);
            args.putInt("maxCount", maxCount);
            PhotoEditFragment fragment = new PhotoEditFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Sets IS_ROOT and IS_EDIT_MODE, which newInstance omits. Including FILE_PATH switches
         * resolveMediaId to the import path.
         */
        public final PhotoEditFragment newInstanceFromFile(
                String filePath, int aspectWidth, int aspectHeight, String cropperShape, int maxCount,
                boolean isEditMode, boolean isSelectedInitially
        ) {
            Intrinsics.checkNotNullParameter(cropperShape, "cropperShape");
            Bundle args = new Bundle();
            args.putString("FILE_PATH", filePath);
            args.putBoolean("IS_ROOT", true);
            args.putInt("aspectRatioWidth", aspectWidth);
            args.putInt("aspectRatioHeight", aspectHeight);
            args.putString("cropperShape", cropperShape);
            args.putInt("maxCount", maxCount);
            args.putBoolean("IS_EDIT_MODE", isEditMode);
            args.putBoolean("IS_SELECTED", isSelectedInitially);
            PhotoEditFragment fragment = new PhotoEditFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Returns the fragment it was built with, which makes this fragment its own view model owner.
     */
    private static final class FragmentProvider extends Lambda implements Function0 {
        final Fragment fragment;

        FragmentProvider(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        public final Fragment invoke() {
            return this.fragment;
        }
    }

    /**
     * Casts the supplied value to ViewModelStoreOwner. A non-owner would fail with
     * ClassCastException when the lazy is first read.
     */
    private static final class OwnerProvider extends Lambda implements Function0 {
        final Function0 provider;

        OwnerProvider(Function0 provider) {
            super(0);
            this.provider = provider;
        }

        public final ViewModelStoreOwner invoke() {
            return (ViewModelStoreOwner)this.provider.invoke();
        }
    }

    private static final class ViewModelStoreProvider extends Lambda implements Function0 {
        final Lazy owner;

        ViewModelStoreProvider(Lazy owner) {
            super(0);
            this.owner = owner;
        }

        /**
         * Supplies the owner's store, so the view model is kept and reused there across lookups.
         */
        public final ViewModelStore invoke() {
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.owner.getValue()).getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(viewModelStore, "owner.viewModelStore");
            return viewModelStore;
        }
    }

    private static final class CreationExtrasProvider extends Lambda implements Function0 {
        final Function0 provider;
        final Lazy owner;

        CreationExtrasProvider(Function0 provider, Lazy owner) {
            super(0);
            this.provider = provider;
            this.owner = owner;
        }

        /**
         * The provider is built with null here, so extras come from the owner's default creation
         * extras, falling back to CreationExtras.Empty when the owner offers none.
         */
        public final CreationExtras invoke() {
            if (this.provider != null) {
                CreationExtras providedExtras = (CreationExtras)this.provider.invoke();
                if (providedExtras != null) {
                    return providedExtras;
                }
            }

            ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
            boolean hasDefaults = storeOwner instanceof HasDefaultViewModelProviderFactory;
            CreationExtras extras = null;
            HasDefaultViewModelProviderFactory defaultsOwner;
            if (hasDefaults) {
                defaultsOwner = (HasDefaultViewModelProviderFactory)storeOwner;
            } else {
                defaultsOwner = null;
            }

            if (defaultsOwner != null) {
                extras = defaultsOwner.getDefaultViewModelCreationExtras();
            }

            if (extras == null) {
                return CreationExtras.Empty.INSTANCE;
            }

            return extras;
        }
    }

    private static final class FactoryProvider extends Lambda implements Function0 {
        final Fragment fragment;
        final Lazy owner;

        FactoryProvider(Fragment fragment, Lazy owner) {
            super(0);
            this.fragment = fragment;
            this.owner = owner;
        }

        /**
         * Uses the owner's default factory when the owner has one. Otherwise it uses the
         * fragment's own default factory.
         */
        public final ViewModelProvider.Factory invoke() {
            ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
            HasDefaultViewModelProviderFactory defaultsOwner;
            if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
                defaultsOwner = (HasDefaultViewModelProviderFactory)storeOwner;
            } else {
                defaultsOwner = null;
            }

            ViewModelProvider.Factory factory;
            if (defaultsOwner == null || (factory = defaultsOwner.getDefaultViewModelProviderFactory()) == null) {
                factory = this.fragment.getDefaultViewModelProviderFactory();
            }

            Intrinsics.checkNotNullExpressionValue(factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
            return factory;
        }
    }

    /**
     * Adapts a Kotlin function to a LiveData Observer. Each change is forwarded to the wrapped
     * function with the value cast by the caller's lambda type.
     */
    private static final class LiveDataObserver implements Observer, FunctionAdapter {
        private final Function1 function;

        LiveDataObserver(Function1 function) {
            Intrinsics.checkNotNullParameter(function, "function");
            this.function = function;
        }

        public final Function getFunctionDelegate() {
            return this.function;
        }

        public final void onChanged(Object obj) {
            this.function.invoke(obj);
        }

        /**
         * Two adapters are equal when they wrap equal functions, and hashCode follows the same
         * function. Equality therefore depends only on the wrapped lambda, not on the adapter
         * instance.
         */
        public final boolean equals(Object o) {
            if (o instanceof Observer && o instanceof FunctionAdapter) {
                return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter)o).getFunctionDelegate());
            }

            return false;
        }

        public final int hashCode() {
            return this.getFunctionDelegate().hashCode();
        }
    }
}
