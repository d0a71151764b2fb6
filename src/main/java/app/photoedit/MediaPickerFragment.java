package app.photoedit;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import databinding.MediaPickerBinding;

import app.converter.MediaGridAdapter;
import app.converter.MediaViewModel;
import app.converter.SpinnerAdapter;

import app.permissions.PermissionHelper;

import decoration.GridSpacingDecoration;

import drawable.DrawableBuilder;

import model.MediaItem;

import app.photoedit.camera.CropResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import org.cyvoza.mediamanager.component.Squarely;
import org.cyvoza.mediamanager.ui.layoutmanager.LTRGridLayoutManager;

import resources.ContainerRes;
import resources.Layouts;
import resources.Strings;

import theme.Theme;

import util.DimensionUtils;
import util.FontUtils;
import util.Resource;
import util.ThemeColors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid picker for images or videos. Camera, cropper and video editor screens open in this
 * fragment's own child container. The chosen items are reported to the activity's fragment manager
 * under the REQUEST_CODE argument.
 */
public final class MediaPickerFragment extends Fragment {
   public static final Companion Companion = new Companion(null);
   private MediaPickerBinding binding;
   private BottomSheetBehavior attachmentSheetBehavior;
   private RecyclerView.ItemDecoration gridItemDecoration;
   private MediaGridAdapter mediaAdapter;
   private Dialog progressDialog;
   private final Lazy viewModel$delegate;
   /** Added to the child manager in onViewCreated and removed in onDestroyView, so it is there once. */
   private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged$lambda$20(this);
   /**
    * True while the child back stack is empty. While it is false, grid taps and the camera and
    * video tiles are ignored, so only one child screen is open at a time.
    */
   private boolean atRoot = true;

   public MediaPickerFragment() {
      // The view model is scoped to this fragment as its own store owner.
      FragmentProvider fragmentProvider = new FragmentProvider(this);
      // Lazy with no synchronization. The owner is this fragment itself, so resolving it more than
      // once would give the same store.
      Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new OwnerProvider(fragmentProvider));
      this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(
         this,
         Reflection.getOrCreateKotlinClass(MediaViewModel.class),
         new ViewModelStoreProvider(owner),
         new ExtrasProvider(null, owner),
         new FactoryProvider(this, owner)
      );
   }

   /**
    * Expands the send sheet when sending is enabled and hides it otherwise. 3 and 5 are
    * BottomSheetBehavior.STATE_EXPANDED and STATE_HIDDEN.
    */
   private static final Unit toggleSendSheet$lambda$1$lambda$0(final MediaPickerFragment fragment, final Boolean visible) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      BottomSheetBehavior behavior = null;
      if (visible) {
         BottomSheetBehavior current = fragment.attachmentSheetBehavior;
         // Throws if onViewCreated has not yet built the behavior.
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("attachmentSendContainer");
         } else {
            behavior = current;
         }

         behavior.setState(3);
      } else {
         BottomSheetBehavior current = fragment.attachmentSheetBehavior;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("attachmentSendContainer");
         } else {
            behavior = current;
         }

         behavior.setState(5);
      }

      return Unit.INSTANCE;
   }

   /**
    * The position indexes the album list last published by getMediaListData. refreshSpinnerItems
    * inserts in that same order, so it maps straight to prepareMediaAt.
    */
   private static final void onSpinnerItemSelected$lambda$4(
      final MediaPickerFragment fragment, final AdapterView parent, final View itemView, final int position, final long id
   ) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      MediaPickerBinding viewBinding = fragment.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setListSelection(position);
      fragment.getViewModel().prepareMediaAt(position);
   }

   /**
    * Rebuilds the dropdown from scratch. Inserting each item at its own index keeps adapter order
    * equal to list order. An empty list leaves the dropdown empty.
    */
   private static final Unit refreshSpinnerItems$lambda$6(final SpinnerAdapter spinnerAdapter, final ArrayList items) {
      Intrinsics.checkNotNullParameter(spinnerAdapter, "$spinnerAdapter");
      spinnerAdapter.clear();
      int size = items.size();

      for (int index = 0; index < size; index++) {
         spinnerAdapter.insert(items.get(index), index);
      }

      spinnerAdapter.notifyDataSetChanged();
      return Unit.INSTANCE;
   }

   /**
    * The old size must be read before submitList, because once the diff completes getCurrentList
    * already holds the new list. With no adapter, the size counts as 0 and the update is dropped.
    */
   private static final Unit updateMediaList$lambda$12(final MediaPickerFragment fragment, final List items) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      MediaGridAdapter adapter = fragment.mediaAdapter;
      List currentList;
      int size;
      if (adapter != null && (currentList = adapter.getCurrentList()) != null) {
         size = currentList.size();
      } else {
         size = 0;
      }

      MediaGridAdapter currentAdapter = fragment.mediaAdapter;
      if (currentAdapter != null) {
         int previousSize = size;
         currentAdapter.submitList(items, () -> scrollToTopAfterUpdate$lambda$12$lambda$11(fragment, previousSize, items));
      }

      return Unit.INSTANCE;
   }

   /**
    * Runs once the diff is committed. It hides the loading bar on every update. It jumps to the
    * top only when the count changed, e.g. 120 to 45 items after switching albums. A same-size
    * refresh keeps the scroll position.
    */
   private static final void scrollToTopAfterUpdate$lambda$12$lambda$11(
      final MediaPickerFragment fragment, final int previousSize, final List items
   ) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.hideProgressIndicator();
      if (previousSize != items.size()) {
         MediaPickerBinding viewBinding = fragment.binding;
         if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
         }

         RecyclerView.LayoutManager layoutManager = viewBinding.mediaRecyclerView.getLayoutManager();
         if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
         }
      }
   }

   /**
    * Opens the camera in video mode only when mediaType is "video"; any other value opens photo
    * mode. The screen is pushed on the child back stack.
    */
   private final void openSelectionFragment() {
      boolean isVideo = Intrinsics.areEqual(this.getMediaType(), "video");
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, CameraFragment.newInstance(isVideo), CameraFragment.TAG)
         .addToBackStack(CameraFragment.TAG)
         .commit();
      // Cleared so that popping back from the camera to the root reloads the media list (see
      // onBackStackChanged).
      this.getViewModel().setConverting(false);
   }

   /**
    * Aspect ratio defaults to 0 x 0 when the arguments lack it, and the cropper shape defaults to
    * "rectangle".
    */
   private final void openCropperForIndex(final int index) {
      String tag = PhotoEditFragment.class.getSimpleName();
      Bundle arguments = this.requireArguments();
      Intrinsics.checkNotNullExpressionValue(arguments, "requireArguments(...)");
      int aspectRatioWidth = arguments.getInt("aspectRatioWidth", 0);
      int aspectRatioHeight = arguments.getInt("aspectRatioHeight", 0);
      String cropperShape = arguments.getString("cropperShape", "rectangle");
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      int containerId = ContainerRes.fragmentContainer;
      PhotoEditFragment.Factory companion = PhotoEditFragment.Companion;
      // getString with a default never returns null, so this check cannot fail.
      Intrinsics.checkNotNull(cropperShape);
      transaction.replace(
            containerId,
            PhotoEditFragment.Companion.newInstanceDefault(companion, index, aspectRatioWidth, aspectRatioHeight, cropperShape, this.getMaxCount(), false, 32, null),
            tag
         )
         .addToBackStack(tag)
         .commit();
      // Set so that popping back from the cropper to the root does not trigger a reload.
      this.getViewModel().setConverting(true);
   }

   /**
    * Same as openCropperForIndex but for a file returned by the camera. The converting flag is
    * left unchanged.
    */
   private final void openCropperForPath(final String path) {
      String tag = PhotoEditFragment.class.getSimpleName();
      Bundle arguments = this.requireArguments();
      Intrinsics.checkNotNullExpressionValue(arguments, "requireArguments(...)");
      int aspectRatioWidth = arguments.getInt("aspectRatioWidth", 0);
      int aspectRatioHeight = arguments.getInt("aspectRatioHeight", 0);
      String cropperShape = arguments.getString("cropperShape", "rectangle");
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      int containerId = ContainerRes.fragmentContainer;
      PhotoEditFragment.Factory companion = PhotoEditFragment.Companion;
      Intrinsics.checkNotNull(cropperShape);
      transaction.replace(
            containerId,
            PhotoEditFragment.Companion.newInstanceFromFileDefault(companion, path, aspectRatioWidth, aspectRatioHeight, cropperShape, this.getMaxCount(), false, false, 96, null),
            tag
         )
         .addToBackStack(tag)
         .commit();
   }

   /**
    * Opens the video editor for a grid item by its id, and marks converting so returning to the
    * root skips the reload.
    */
   private final void openPreviewFor(final MediaItem item) {
      String tag = VideoEditFragment.class.getSimpleName();
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, VideoEditFragment.Companion.newInstance(item.getId(), this.getMaxCount(), false), tag)
         .addToBackStack(tag)
         .commit();
      this.getViewModel().setConverting(true);
   }

   /**
    * Opens the video editor for a camera-recorded file. The converting flag is left as it is.
    */
   private final void openPreviewForPath(final String path) {
      String tag = VideoEditFragment.class.getSimpleName();
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, VideoEditFragment.Companion.newInstanceForPath(path, this.getMaxCount(), false, false), tag)
         .addToBackStack(tag)
         .commit();
   }

   /**
    * Span count is screen width over item width in px, with integer division. E.g. 1080 px and a
    * 100 dp item at 3x density (300 px) give 3 columns. The item width must not exceed the screen
    * width, or the span count drops to 0.
    */
   private final void updateGridLayout() {
      int screenWidth = DimensionUtils.screenDimens.x;
      MediaGridAdapter.Companion adapterCompanion = MediaGridAdapter.Companion;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      int spanCount = screenWidth / DimensionUtils.dpToPx(adapterCompanion.getItemWidth(context));
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.mediaRecyclerView.setLayoutManager(new LTRGridLayoutManager(this.requireContext(), spanCount));
      // The previous decoration is removed before the new one is added, so after each rotation
      // exactly one spacing decoration is attached.
      RecyclerView.ItemDecoration oldDecoration = this.gridItemDecoration;
      if (oldDecoration != null) {
         viewBinding = this.binding;
         if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
         }

         viewBinding.mediaRecyclerView.removeItemDecoration(oldDecoration);
      }

      this.gridItemDecoration = new GridSpacingDecoration(spanCount, 4, false);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      RecyclerView recyclerView = viewBinding.mediaRecyclerView;
      RecyclerView.ItemDecoration newDecoration = this.gridItemDecoration;
      Intrinsics.checkNotNull(newDecoration);
      recyclerView.addItemDecoration(newDecoration);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // Keeps the list at least one screen tall even with few items.
      viewBinding.mediaRecyclerView.setMinimumHeight(DimensionUtils.screenDimens.y);
   }

   /**
    * Tells the caller the picker was left without sending. Nothing is sent when there is no
    * REQUEST_CODE argument.
    */
   private final void sendNavigateBackResult() {
      String requestCode = this.requireArguments().getString("REQUEST_CODE");
      if (requestCode != null) {
         Bundle result = new Bundle();
         result.putBoolean("NAVIGATE_BACK_RESULT", true);
         this.requireActivity().getSupportFragmentManager().setFragmentResult(requestCode, result);
      }
   }

   /**
    * Registered with this fragment as lifecycle owner, so the listener is dropped when the
    * fragment is destroyed. Registering again on view recreation replaces the earlier listener for
    * the same key.
    */
   private final void registerSendListener() {
      this.requireActivity()
         .getSupportFragmentManager()
         .setFragmentResultListener(
            "REQUEST_SEND_KEY", this, (requestKey, bundle) -> registerSendListener$lambda$16(this, requestKey, bundle)
         );
   }

   private static final void registerSendListener$lambda$16(
      final MediaPickerFragment fragment, final String requestKey, final Bundle bundle
   ) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      Intrinsics.checkNotNullParameter(requestKey, "requestKey");
      Intrinsics.checkNotNullParameter(bundle, "bundle");
      // Images return here without finishing; for them, finishing happens when status becomes
      // "finish". Other types add their paths and finish at once.
      if (Intrinsics.areEqual(requestKey, "REQUEST_SEND_KEY") && bundle.getBoolean("REQUEST_SEND_CLICKED")) {
         if (Intrinsics.areEqual(fragment.getMediaType(), "image")) {
            fragment.getViewModel().scanMediaForHeic();
            return;
         }

         fragment.getViewModel().addSelectedPaths();
         fragment.finishWithResult();
      }
   }

   /**
    * Bound to the view lifecycle, so no updates arrive while the view is gone.
    */
   private final void observeViewModel() {
      LiveData status = this.getViewModel().getStatusData();
      LifecycleOwner owner = this.getViewLifecycleOwner();
      status.observe(owner, new FunctionObserver(value -> observeViewModel$lambda$24(this, (String) value)));
   }

   /**
    * "loading" shows a blocking dialog. "finish" closes it and returns the result. Any other
    * status is ignored.
    */
   private static final Unit observeViewModel$lambda$24(final MediaPickerFragment fragment, final String status) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (Intrinsics.areEqual(status, "loading")) {
         fragment.showLoadingDialog();
      } else if (Intrinsics.areEqual(status, "finish")) {
         Dialog dialog = fragment.progressDialog;
         if (dialog != null) {
            dialog.dismiss();
         }

         MediaItem[] allMedia = fragment.getViewModel().getAllMedia();
         // Warns when fewer paths were kept than media items exist, e.g. 3 paths for 5 items.
         if (fragment.getViewModel().getPaths().size() < allMedia.length) {
            DimensionUtils.showToast(fragment.requireContext(), Strings.maxSelectionReached);
         }

         fragment.finishWithResult();
      }

      return Unit.INSTANCE;
   }

   /**
    * Not cancelable, so back cannot dismiss it; only a "finish" status closes it.
    */
   private final void showLoadingDialog() {
      Dialog dialog = new Dialog(this.requireContext());
      dialog.setCancelable(false);
      dialog.setContentView(Layouts.dialogLoading);
      dialog.show();
      this.progressDialog = dialog;
   }

   /**
    * 0 is View.VISIBLE. Stays shown until the first list update is committed.
    */
   private final void showProgressIndicator() {
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.progressIndicator.setIndeterminate(true);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.progressIndicator.setVisibility(0);
   }

   /**
    * 8 is View.GONE.
    */
   private final void hideProgressIndicator() {
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.progressIndicator.setVisibility(8);
   }

   private final boolean isNotAtRoot() {
      return !this.atRoot;
   }

   /**
    * Defaults to a single item when the argument is missing.
    */
   private final int getMaxCount() {
      return this.requireArguments().getInt("maxCount", 1);
   }

   /**
    * Defaults to "image" when the argument is missing. Only "image" and "video" are compared
    * anywhere in this class.
    */
   private final String getMediaType() {
      return this.requireArguments().getString("mediaType", "image");
   }

   private final MediaViewModel getViewModel() {
      return (MediaViewModel) this.viewModel$delegate.getValue();
   }

   /**
    * Publishes the selection summary under REQUEST_CODE, then leaves. Any exception, e.g. from
    * requireContext on a detached fragment, is printed and swallowed, and the picker then stays
    * open.
    */
   private final void finishWithResult() {
      try {
         String requestCode = this.requireArguments().getString("REQUEST_CODE");
         if (requestCode != null) {
            boolean isVideo = Intrinsics.areEqual(this.getMediaType(), "video");
            Bundle result = new Bundle();
            MediaViewModel viewModel = this.getViewModel();
            Context context = this.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            result.putString("RESULT_ARRAY_DATA", viewModel.getSummaryText(isVideo, context));
            this.requireActivity().getSupportFragmentManager().setFragmentResult(requestCode, result);
         }

         this.popBackStackOrFinish();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Without storage permission the album dropdown is made INVISIBLE (4), which keeps its space in
    * the layout.
    */
   private final void updateStorageBanner() {
      PermissionHelper.Companion permissions = PermissionHelper.companion;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      boolean hasPermission = permissions.hasStoragePermission(context);
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumInputLayout.setVisibility(hasPermission ? 0 : 4);
   }

   /**
    * Handles camera results. It reloads media so the new capture appears, then opens the cropper
    * for an image or the editor for a video. A result with neither flag opens nothing, and null
    * data skips everything.
    */
   private static final Unit handleCropResult$lambda$7(final MediaPickerFragment fragment, final Resource resource) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      CropResult result = (CropResult) resource.getData();
      if (result != null) {
         DimensionUtils.scanFile(fragment.requireContext(), result.uri);
         MediaViewModel viewModel = fragment.getViewModel();
         Context context = fragment.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
         viewModel.loadMedia(context);
         if (result.isImage) {
            fragment.openCropperForPath(result.uri);
         } else if (result.isVideo) {
            String uri = result.uri;
            Intrinsics.checkNotNullExpressionValue(uri, "Uri");
            fragment.openPreviewForPath(uri);
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Same branching as the send-key listener in registerSendListener.
    */
   private static final void onSendClicked$lambda$18(final MediaPickerFragment fragment, final View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (Intrinsics.areEqual(fragment.getMediaType(), "image")) {
         fragment.getViewModel().scanMediaForHeic();
         return;
      }

      fragment.getViewModel().addSelectedPaths();
      fragment.finishWithResult();
   }

   /**
    * Leaving by the close button reports navigate-back before popping.
    */
   private static final void onCloseClicked$lambda$19(final MediaPickerFragment fragment, final View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.sendNavigateBackResult();
      fragment.popBackStackOrFinish();
   }

   /**
    * Root means the child back stack is empty. Returning to the root reloads media unless the
    * cropper or video editor has set the converting flag.
    */
   private static final void onBackStackChanged$lambda$20(final MediaPickerFragment fragment) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      boolean isRoot;
      if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
         isRoot = true;
      } else {
         isRoot = false;
      }

      fragment.atRoot = isRoot;
      if (isRoot && !fragment.getViewModel().getConverting()) {
         MediaViewModel viewModel = fragment.getViewModel();
         Context context = fragment.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
         viewModel.loadMedia(context);
      }
   }

   private static final Unit showSelectedCount$lambda$26(final MediaPickerFragment fragment, final Integer count) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      MediaPickerBinding viewBinding = fragment.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.selectedCount.setTextSquarelyTextView(count.toString());
      return Unit.INSTANCE;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      View view = inflater.inflate(Layouts.mediaPicker, container, false);
      Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
      return view;
   }

   /**
    * Media is reloaded on every resume, and then the converting flag is set, which lets the send
    * sheet show once something is selected.
    */
   @Override
   public void onResume() {
      super.onResume();
      MediaViewModel viewModel = this.getViewModel();
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      viewModel.loadMedia(context);
      this.getViewModel().setConvertingFlag(true);
   }

   @Override
   public void onDestroyView() {
      this.getChildFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
      super.onDestroyView();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      // Observed before binding is assigned. This is fine because LiveData delivers only once the
      // view lifecycle is started, after this method returns.
      LiveData cameraResults = CameraFragment.getResults();
      LifecycleOwner owner = this.getViewLifecycleOwner();
      cameraResults.observe(owner, new FunctionObserver(value -> handleCropResult$lambda$7(this, (Resource) value)));
      this.binding = MediaPickerBinding.bind(view);
      this.showProgressIndicator();
      this.updateGridLayout();
      this.registerSendListener();
      this.observeViewModel();
      this.getChildFragmentManager().addOnBackStackChangedListener(this.backStackListener);
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.mediaRecyclerView.setItemAnimator(null);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      View recyclerView = viewBinding.mediaRecyclerView;
      ThemeColors colors = ThemeColors.INSTANCE;
      recyclerView.setBackgroundColor(colors.backgroundColor());
      LiveData selectedCountData = this.getViewModel().getCanConvert();
      owner = this.getViewLifecycleOwner();
      selectedCountData.observe(owner, new FunctionObserver(value -> showSelectedCount$lambda$26(this, (Integer) value)));
      LiveData enableButtonData = this.getViewModel().getEnableButton();
      owner = this.getViewLifecycleOwner();
      enableButtonData.observe(owner, new FunctionObserver(value -> toggleSendSheet$lambda$1$lambda$0(this, (Boolean) value)));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      BottomSheetBehavior behavior = BottomSheetBehavior.from(viewBinding.attachmentSendContainer);
      behavior.setHideable(true);
      this.attachmentSheetBehavior = behavior;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      MediaViewModel viewModel = this.getViewModel();
      int maxCount = this.getMaxCount();
      MediaGridAdapter.MediaGridListener listener = new MediaGridAdapter.MediaGridListener() {
         // Runs after audio and camera are granted. It rebinds the holder at position 0 and then
         // opens the camera.
         private void openSelectionAfterGrant(final MediaPickerFragment fragment) {
            Intrinsics.checkNotNullParameter(fragment, "this$0");
            MediaPickerFragment.access$resetFirstHolder(fragment);
            MediaPickerFragment.access$openSelectionFragment(fragment);
         }

         // Runs after storage and camera are granted. It updates the album dropdown visibility and
         // reloads media.
         private void refreshAfterGrant(final MediaPickerFragment fragment, final List granted) {
            Intrinsics.checkNotNullParameter(fragment, "this$0");
            MediaPickerFragment.access$updateStorageBanner(fragment);
            MediaViewModel viewModel = MediaPickerFragment.access$getViewModel(fragment);
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            viewModel.loadMedia(context);
         }

         @Override
         public void onCameraClick() {
            if (MediaPickerFragment.access$isNotAtRoot(MediaPickerFragment.this)) {
               return;
            }

            PermissionHelper.Companion permissions = PermissionHelper.companion;
            FragmentActivity activity = MediaPickerFragment.this.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            PermissionHelper.PermissionRequestBuilder request = permissions.requestStorageAndCamera(activity).enableRationale();
            MediaPickerFragment fragment = MediaPickerFragment.this;
            PermissionHelper.PermissionRequestBuilder grantedRequest = request.onGranted(granted -> refreshAfterGrant(fragment, (List) granted));
            Context requestContext = MediaPickerFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requestContext, "requireContext(...)");
            grantedRequest.request(requestContext);
         }

         @Override
         public void onVideoClick() {
            if (MediaPickerFragment.access$isNotAtRoot(MediaPickerFragment.this)) {
               return;
            }

            PermissionHelper.Companion permissions = PermissionHelper.companion;
            FragmentActivity activity = MediaPickerFragment.this.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            PermissionHelper.PermissionRequestBuilder request = permissions.requestAudioAndCamera(activity).enableRationale();
            MediaPickerFragment fragment = MediaPickerFragment.this;
            PermissionHelper.PermissionRequestBuilder grantedRequest = request.onAllGranted(() -> openSelectionAfterGrant(fragment));
            Context requestContext = MediaPickerFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requestContext, "requireContext(...)");
            grantedRequest.request(requestContext);
         }

         // Images open the cropper by media id. Videos look up the item and open the editor;
         // nothing opens when no item has that id.
         @Override
         public void onItemClick(int mediaId, boolean isVideo) {
            if (!MediaPickerFragment.access$isNotAtRoot(MediaPickerFragment.this)) {
               if (!isVideo) {
                  MediaPickerFragment.access$openCropperForIndex(MediaPickerFragment.this, mediaId);
                  return;
               }

               MediaItem item = MediaPickerFragment.access$getViewModel(MediaPickerFragment.this).getMediaAt(mediaId);
               if (item != null) {
                  MediaPickerFragment.access$openPreviewFor(MediaPickerFragment.this, item);
               }
            }
         }
      };
      this.mediaAdapter = new MediaGridAdapter(context, viewModel, maxCount, listener);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.mediaRecyclerView.setAdapter(this.mediaAdapter);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.topBar.setBackgroundColor(colors.backgroundColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      Drawable background = viewBinding.albumSelector.getBackground();
      int backgroundColor = colors.backgroundColor();
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
      background.setColorFilter(new PorterDuffColorFilter(backgroundColor, mode));
      // The list has a single state and no empty-state entry, so its one color is also the
      // fallback. The icon therefore gets the text color in every state.
      int[][] states = {{android.R.attr.state_enabled}};
      int[] stateColors = {colors.textColor()};
      ColorStateList tintList = new ColorStateList(states, stateColors);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumInputLayout.setEndIconTintList(tintList);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumInputLayout.setBoxBackgroundColor(colors.backgroundColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      ImageView closeIcon = viewBinding.closeButton;
      int textColor = colors.textColor();
      closeIcon.setColorFilter(new PorterDuffColorFilter(textColor, mode));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      MaterialAutoCompleteTextView dropdown = viewBinding.albumDropdown;
      int dropdownColor = colors.backgroundColor();
      dropdown.setDropDownBackgroundDrawable(new ColorDrawable(dropdownColor));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setTextColor(colors.textColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      TextView dropdownText = viewBinding.albumDropdown;
      Context fontContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(fontContext, "requireContext(...)");
      dropdownText.setTypeface(FontUtils.getTypeface(fontContext));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setOnItemClickListener(
         (parent, itemView, position, id) -> onSpinnerItemSelected$lambda$4(this, parent, itemView, position, id)
      );
      Context spinnerContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(spinnerContext, "requireContext(...)");
      ArrayList spinnerItems = new ArrayList<>();
      SpinnerAdapter spinnerAdapter = new SpinnerAdapter(spinnerContext, spinnerItems);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // Placeholder text until an album is chosen.
      viewBinding.albumDropdown.setText(Strings.spinnerDefault);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setAdapter(spinnerAdapter);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setDropDownWidth(DimensionUtils.screenDimens.x);
      LiveData mediaListData = this.getViewModel().getMediaListData();
      owner = this.getViewLifecycleOwner();
      mediaListData.observe(owner, new FunctionObserver(value -> refreshSpinnerItems$lambda$6(spinnerAdapter, (ArrayList) value)));
      LiveData combinedItems = this.getViewModel().getCombinedItems();
      owner = this.getViewLifecycleOwner();
      combinedItems.observe(owner, new FunctionObserver(value -> updateMediaList$lambda$12(this, (List) value)));
      MediaViewModel loadingViewModel = this.getViewModel();
      Context loadContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(loadContext, "requireContext(...)");
      loadingViewModel.loadMedia(loadContext);

      try {
         viewBinding = this.binding;
         if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
         }

         // Mask 1 defaults the corner radius to 0, while 270 is passed through as the gradient
         // angle. A failure here is printed, and the view keeps its existing background.
         viewBinding.sendBackground.setBackground(buildRoundedBackground$default(this, 0.0F, 270, 1, null));
      } catch (Throwable e) {
         e.printStackTrace();
      }

      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      Squarely sendButton = viewBinding.sendButton;
      ThemeColors accentColors = ThemeColors.INSTANCE;
      sendButton.setBackgroundTintSquarely(accentColors.getAccentColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.selectedCount.setBackgroundColorSquarelyTextView(accentColors.getAccentColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.sendButton.setOnClickListener(clicked -> onSendClicked$lambda$18(this, clicked));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.closeButton.setOnClickListener(clicked -> onCloseClicked$lambda$19(this, clicked));
      this.updateStorageBanner();
   }

   /**
    * Three-stop gradient whose colors depend only on whether the theme is LIGHT. Values above
    * Integer.MAX_VALUE are written as long and cast to int, which keeps the low 32 bits as the
    * ARGB value.
    */
   private final Drawable buildRoundedBackground(final float cornerRadius, final int angle) {
      ThemeColors colors = ThemeColors.INSTANCE;
      Theme theme = colors.getTheme();
      Theme light = Theme.LIGHT;
      int startColor = theme == light ? 16777215 : 0;
      long centerColor = colors.getTheme() == light ? 3019898879L : 3003121664L;
      long endColor = colors.getTheme() == light ? 4294967295L : 4278190080L;
      return new DrawableBuilder()
         .rectangle()
         .cornerRadius(DimensionUtils.dpToPx(cornerRadius))
         .roundedCorners(true)
         .gradient()
         .angle(angle)
         .startColor(startColor)
         .centerColor((int) centerColor)
         .endColor((int) endColor)
         .build();
   }

   // Default-argument bridge: bit 1 defaults the corner radius, bit 2 the angle.
   static Drawable buildRoundedBackground$default(MediaPickerFragment fragment, float cornerRadius, int angle, int mask, Object marker) {
      return fragment.buildRoundedBackground((mask & 1) != 0 ? 0.0F : cornerRadius, (mask & 2) != 0 ? 0 : angle);
   }

   /**
    * Static bridges that let the anonymous listener and the back callback reach private members.
    */
   public static final void access$resetFirstHolder(MediaPickerFragment fragment) {
      fragment.resetFirstHolder();
   }

   public static final MediaPickerBinding access$getBinding$p(MediaPickerFragment fragment) {
      return fragment.binding;
   }

   public static final boolean access$isNotAtRoot(MediaPickerFragment fragment) {
      return fragment.isNotAtRoot();
   }

   public static final MediaViewModel access$getViewModel(MediaPickerFragment fragment) {
      return fragment.getViewModel();
   }

   public static final void access$updateStorageBanner(MediaPickerFragment fragment) {
      fragment.updateStorageBanner();
   }

   public static final void access$openSelectionFragment(MediaPickerFragment fragment) {
      fragment.openSelectionFragment();
   }

   public static final void access$openCropperForIndex(MediaPickerFragment fragment, int index) {
      fragment.openCropperForIndex(index);
   }

   public static final void access$openPreviewFor(MediaPickerFragment fragment, MediaItem item) {
      fragment.openPreviewFor(item);
   }

   public static final void access$sendNavigateBackResult(MediaPickerFragment fragment) {
      fragment.sendNavigateBackResult();
   }

   /**
    * Only called when the activity handles the change itself; otherwise the fragment is recreated.
    * Screen size is refreshed first because updateGridLayout reads the cached screenDimens.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      Intrinsics.checkNotNullParameter(newConfig, "newConfig");
      super.onConfigurationChanged(newConfig);
      DimensionUtils.refreshScreenDimens(this.requireActivity());
      this.updateGridLayout();
   }

   /**
    * Rebinds position 0 only if its holder exists and is a MediaViewHolder. An off-screen position
    * gives a null holder and is skipped.
    */
   private final void resetFirstHolder() {
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      RecyclerView.ViewHolder holder = viewBinding.mediaRecyclerView.findViewHolderForAdapterPosition(0);
      if (holder != null && holder instanceof MediaGridAdapter.MediaViewHolder) {
         ((MediaGridAdapter.MediaViewHolder) holder).refresh();
      }
   }

   /**
    * Pops from the parent's child stack when this fragment is nested, otherwise from the
    * activity's stack. popBackStack is asynchronous.
    */
   public final void popBackStackOrFinish() {
      Fragment parent = this.getParentFragment();
      if (parent != null) {
         parent.getChildFragmentManager().popBackStack();
         return;
      }

      this.requireActivity().getSupportFragmentManager().popBackStack();
   }

   /**
    * Back first closes an open album dropdown. Otherwise it reports navigate-back and leaves. The
    * callback lives as long as this fragment.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            MediaPickerBinding viewBinding = MediaPickerFragment.access$getBinding$p(MediaPickerFragment.this);
            if (viewBinding == null) {
               Intrinsics.throwUninitializedPropertyAccessException("binding");
               viewBinding = null;
            }

            if (viewBinding.albumDropdown.isPopupShowing()) {
               viewBinding = MediaPickerFragment.access$getBinding$p(MediaPickerFragment.this);
               if (viewBinding == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  viewBinding = null;
               }

               viewBinding.albumDropdown.dismissDropDown();
               return;
            }

            MediaPickerFragment.access$sendNavigateBackResult(MediaPickerFragment.this);
            MediaPickerFragment.this.popBackStackOrFinish();
         }
      });
      // The view model query is the media type, "image" by default.
      this.getViewModel().setQuery(this.getMediaType());
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Every argument read elsewhere in this class is set here. requestCode becomes the fragment
       * result key on the activity's manager.
       */
      public final MediaPickerFragment newInstance(
         int aspectRatioWidth, int aspectRatioHeight, final String cropperShape, final int maxCount, final String mediaType, final String requestCode
      ) {
         Intrinsics.checkNotNullParameter(cropperShape, "cropperShape");
         Intrinsics.checkNotNullParameter(mediaType, "mediaType");
         Intrinsics.checkNotNullParameter(requestCode, "requestCode");
         Bundle arguments = new Bundle();
         arguments.putInt("aspectRatioWidth", aspectRatioWidth);
         arguments.putInt("aspectRatioHeight", aspectRatioHeight);
         arguments.putString("cropperShape", cropperShape);
         arguments.putInt("maxCount", maxCount);
         arguments.putString("mediaType", mediaType);
         arguments.putString("REQUEST_CODE", requestCode);
         MediaPickerFragment fragment = new MediaPickerFragment();
         fragment.setArguments(arguments);
         return fragment;
      }
   }
}
