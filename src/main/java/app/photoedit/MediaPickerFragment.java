/*
 * Shows a grid of device images or videos with an album dropdown, selection count and send sheet,
 * all driven by LiveData from a fragment-scoped MediaViewModel. onCreate sets the view model query
 * from the mediaType argument and installs a back handler. onViewCreated binds views, registers
 * the observers and the child back stack listener, then triggers the first media load. Tile taps
 * open camera or editor screens on the child back stack, and the atRoot flag, kept by the back
 * stack listener, makes every tap a no-op while such a screen is on top. Send, close and back end
 * by posting a fragment result keyed by REQUEST_CODE and popping a back stack.
 */
package app.photoedit;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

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
 * Grid picker for images or videos. Camera, photo editor and video editor screens open in this
 * fragment's own child container. The chosen items are reported to the activity's fragment manager
 * under the REQUEST_CODE argument.
 */
public final class MediaPickerFragment extends Fragment {
   /**
    * Builds instances with the argument bundle that the getters and editor launchers read.
    */
   public static final Companion Companion = new Companion(null);
   /**
    * Assigned in onViewCreated; every read goes through a null check that throws
    * UninitializedPropertyAccessException, so any use before the view is bound fails loudly
    * instead of with a NullPointerException.
    */
   private MediaPickerBinding binding;
   /**
    * The enable-button observer is registered before this is assigned, which works because
    * LiveData only delivers once the view lifecycle is started, after onViewCreated has returned.
    */
   private BottomSheetBehavior attachmentSheetBehavior;
   /**
    * Remembered so updateGridLayout can remove the previous spacing decoration before adding one
    * for the new span count; otherwise decorations would pile up on each configuration change.
    */
   private RecyclerView.ItemDecoration gridItemDecoration;
   /**
    * Null until onViewCreated creates it; updateMediaList skips submission while it is null.
    */
   private MediaGridAdapter mediaAdapter;
   /**
    * Holds only the most recent loading dialog, which the "finish" status dismisses.
    */
   private Dialog progressDialog;
   /**
    * Resolved on first getViewModel call; the same MediaViewModel instance serves the grid
    * adapter, observers and click handlers.
    */
   private final Lazy viewModelLazy;
   /** Added to the child manager in onViewCreated and removed in onDestroyView, so it is there once. */
   private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged(this);
   /**
    * True while the child back stack is empty; starts true because no child screen is open when
    * the fragment is created.
    */
   private boolean atRoot = true;

   /**
    * One owner Lazy is shared by the store, extras and factory providers so all three resolve the
    * same owner. ExtrasProvider gets no provider function, so extras come from that owner's
    * defaults or are empty.
    */
   public MediaPickerFragment() {
      // The view model is scoped to this fragment as its own store owner.
      FragmentProvider fragmentProvider = new FragmentProvider(this);
      Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new OwnerProvider(fragmentProvider));
      this.viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(
         this,
         Reflection.getOrCreateKotlinClass(MediaViewModel.class),
         new ViewModelStoreProvider(owner),
         new ExtrasProvider(null, owner),
         new FactoryProvider(this, owner)
      );
   }

   /**
    * Expands the send sheet when sending is enabled and hides it otherwise.
    */
   private static final Unit toggleSendSheet(final MediaPickerFragment fragment, final Boolean visible) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      BottomSheetBehavior behavior = null;
      // Unboxing needs a non-null value, so a null posted to the enable-button LiveData throws
      // here.
      if (visible) {
         BottomSheetBehavior current = fragment.attachmentSheetBehavior;
         if (current == null) {
            // Throws with the attachmentSendContainer name if onViewCreated has not yet built the
            // behavior, so setState below is never reached with null.
            Intrinsics.throwUninitializedPropertyAccessException("attachmentSendContainer");
         } else {
            behavior = current;
         }

         behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      } else {
         BottomSheetBehavior current = fragment.attachmentSheetBehavior;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("attachmentSendContainer");
         } else {
            behavior = current;
         }

         // Hiding works because onViewCreated made the behavior hideable; without that
         // STATE_HIDDEN would not take effect.
         behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
      }

      return Unit.INSTANCE;
   }

   /**
    * The dropdown position is passed unchanged to prepareMediaAt, so the dropdown order must match
    * the view model's album list, which refreshSpinnerItems keeps by inserting each entry at its
    * own index.
    */
   private static final void onSpinnerItemSelected(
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
    * Rebuilds the dropdown entries from the album list in order; for example three albums end up
    * at positions 0, 1 and 2. A null list throws at size().
    */
   private static final Unit refreshSpinnerItems(final SpinnerAdapter spinnerAdapter, final ArrayList items) {
      Intrinsics.checkNotNullParameter(spinnerAdapter, "$spinnerAdapter");
      spinnerAdapter.clear();
      int size = items.size();

      for (int index = 0; index < size; index++) {
         spinnerAdapter.insert(items.get(index), index);
      }

      // Notifies once after all inserts, so the dropdown redraws a single time per album update.
      spinnerAdapter.notifyDataSetChanged();
      return Unit.INSTANCE;
   }

   /**
    * Captures how many items were shown before the new list is submitted, so the commit callback
    * can tell whether the count changed.
    */
   private static final Unit updateMediaList(final MediaPickerFragment fragment, final List items) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      MediaGridAdapter adapter = fragment.mediaAdapter;
      List currentList;
      int size;
      // No adapter or no current list counts as zero items, so the first real submission always
      // differs in size unless it is empty too.
      if (adapter != null && (currentList = adapter.getCurrentList()) != null) {
         size = currentList.size();
      } else {
         size = 0;
      }

      MediaGridAdapter currentAdapter = fragment.mediaAdapter;
      if (currentAdapter != null) {
         int previousSize = size;
         // The callback runs after the adapter has committed the new list; previousSize is copied
         // into a separate local so the lambda can capture it.
         currentAdapter.submitList(items, () -> scrollToTopAfterUpdate(fragment, previousSize, items));
      }

      return Unit.INSTANCE;
   }

   /**
    * Hides the progress indicator on every commit, which is how the indicator shown in
    * onViewCreated goes away. It scrolls to the top only when the count changed: going from 40
    * items to 41 after a new capture scrolls, while a 40-item update with changed contents keeps
    * the position.
    */
   private static final void scrollToTopAfterUpdate(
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
    * A mediaType of "video" opens a video camera; any other value, including the default "image",
    * opens a photo camera. Adding to the child back stack makes atRoot false, which blocks further
    * tile taps.
    */
   private final void openCameraFragment() {
      boolean isVideo = Intrinsics.areEqual(this.getMediaType(), "video");
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, CameraFragment.newInstance(isVideo), CameraFragment.TAG)
         .addToBackStack(CameraFragment.TAG)
         .commit();
      // Clearing the flag means that when the child stack empties again, onBackStackChanged
      // reloads media so a capture shows up in the grid.
      this.getViewModel().setConverting(false);
   }

   /**
    * Opens the photo editor for a grid item by its media id, passing the crop settings from the
    * arguments along with maxCount.
    */
   private final void openPhotoEditorFor(final int mediaId) {
      String tag = PhotoEditFragment.class.getSimpleName();
      Bundle arguments = this.requireArguments();
      Intrinsics.checkNotNullExpressionValue(arguments, "requireArguments(...)");
      // Zero when the arguments lack these keys; newInstance always writes them.
      int aspectRatioWidth = arguments.getInt("aspectRatioWidth", 0);
      int aspectRatioHeight = arguments.getInt("aspectRatioHeight", 0);
      String cropperShape = arguments.getString("cropperShape", "rectangle");
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      int containerId = ContainerRes.fragmentContainer;
      // Bundle.getString with a default returns that default when the key is missing or maps to
      // null, so this check passes and a rectangle shape is used.
      Intrinsics.checkNotNull(cropperShape);
      transaction.replace(
            containerId,
            PhotoEditFragment.Companion.newInstance(mediaId, aspectRatioWidth, aspectRatioHeight, cropperShape, this.getMaxCount(), false),
            tag
         )
         .addToBackStack(tag)
         .commit();
      // Set so that popping back from the photo editor to the root does not trigger a reload.
      this.getViewModel().setConverting(true);
   }

   /**
    * Same as openPhotoEditorFor but for a file returned by the camera. The converting flag is
    * left unchanged.
    */
   private final void openPhotoEditorForPath(final String path) {
      String tag = PhotoEditFragment.class.getSimpleName();
      Bundle arguments = this.requireArguments();
      Intrinsics.checkNotNullExpressionValue(arguments, "requireArguments(...)");
      int aspectRatioWidth = arguments.getInt("aspectRatioWidth", 0);
      int aspectRatioHeight = arguments.getInt("aspectRatioHeight", 0);
      String cropperShape = arguments.getString("cropperShape", "rectangle");
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      int containerId = ContainerRes.fragmentContainer;
      Intrinsics.checkNotNull(cropperShape);
      transaction.replace(
            containerId,
            PhotoEditFragment.Companion.newInstanceFromFile(path, aspectRatioWidth, aspectRatioHeight, cropperShape, this.getMaxCount(), false, false),
            tag
         )
         .addToBackStack(tag)
         .commit();
   }

   /**
    * Opens the video editor with the item's id and maxCount.
    */
   private final void openVideoEditorFor(final MediaItem item) {
      String tag = VideoEditFragment.class.getSimpleName();
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, VideoEditFragment.Companion.newInstance(item.getId(), this.getMaxCount(), false), tag)
         .addToBackStack(tag)
         .commit();
      this.getViewModel().setConverting(true);
   }

   /**
    * Called only from handleCameraResult, with the path of the captured file.
    */
   private final void openVideoEditorForPath(final String path) {
      String tag = VideoEditFragment.class.getSimpleName();
      this.getChildFragmentManager()
         .beginTransaction()
         .replace(ContainerRes.fragmentContainer, VideoEditFragment.Companion.newInstanceForPath(path, this.getMaxCount(), false, false), tag)
         .addToBackStack(tag)
         .commit();
   }

   /**
    * Span count is screen width in pixels divided by the item width converted from dp, using
    * integer division: a 1080 px screen with 270 px items gives 4 columns and 1000 px gives 3.
    */
   private final void updateGridLayout() {
      int screenWidth = DimensionUtils.screenDimens.x;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      int spanCount = screenWidth / DimensionUtils.dpToPx(MediaGridAdapter.Companion.getItemWidth(context));
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // A new layout manager replaces the old one on each call, so a span change takes effect
      // immediately.
      viewBinding.mediaRecyclerView.setLayoutManager(new LTRGridLayoutManager(this.requireContext(), spanCount));
      // The old decoration was sized for the previous span count, so it must be removed before the
      // new one is added.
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

      RecyclerView.ItemDecoration newDecoration = this.gridItemDecoration;
      Intrinsics.checkNotNull(newDecoration);
      viewBinding.mediaRecyclerView.addItemDecoration(newDecoration);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // Minimum height equals the screen height in pixels, so a short list still fills the screen.
      viewBinding.mediaRecyclerView.setMinimumHeight(DimensionUtils.screenDimens.y);
   }

   /**
    * Tells the caller the picker was left without sending. Nothing is posted when REQUEST_CODE is
    * absent. Used by the close button and the back handler, never by send.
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
    * The listener is tied to this fragment's lifecycle. A later registration with the same key
    * replaces this one, so repeated onViewCreated calls do not stack listeners.
    */
   private final void registerSendListener() {
      this.requireActivity()
         .getSupportFragmentManager()
         .setFragmentResultListener(
            "REQUEST_SEND_KEY", this, (requestKey, bundle) -> onSendResult(this, requestKey, bundle)
         );
   }

   /**
    * Follows the same branch as the send button. For images the method stops after
    * scanMediaForHeic, so the only finish in this class for that case is the "finish" status in
    * onStatusChanged. Other media types add the selected paths and finish at once.
    */
   private static final void onSendResult(
      final MediaPickerFragment fragment, final String requestKey, final Bundle bundle
   ) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      Intrinsics.checkNotNullParameter(requestKey, "requestKey");
      Intrinsics.checkNotNullParameter(bundle, "bundle");
      // A result with another key or without the clicked flag is ignored.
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
    * Observed with the view lifecycle, so status updates stop when the view is destroyed and
    * resume with the next view.
    */
   private final void observeViewModel() {
      LiveData status = this.getViewModel().getStatusData();
      LifecycleOwner owner = this.getViewLifecycleOwner();
      status.observe(owner, new FunctionObserver(value -> onStatusChanged(this, (String) value)));
   }

   /**
    * "loading" opens a blocking dialog. "finish" dismisses it, warns when fewer paths were
    * collected than all media (for example 3 paths out of 5 items), and then finishes. Any other
    * status does nothing.
    */
   private static final Unit onStatusChanged(final MediaPickerFragment fragment, final String status) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (Intrinsics.areEqual(status, "loading")) {
         fragment.showLoadingDialog();
      } else if (Intrinsics.areEqual(status, "finish")) {
         Dialog dialog = fragment.progressDialog;
         if (dialog != null) {
            dialog.dismiss();
         }

         MediaItem[] allMedia = fragment.getViewModel().getAllMedia();
         if (fragment.getViewModel().getPaths().size() < allMedia.length) {
            DimensionUtils.showToast(fragment.requireContext(), Strings.maxSelectionReached);
         }

         fragment.finishWithResult();
      }

      return Unit.INSTANCE;
   }

   /**
    * Not cancelable, so back and outside taps do not close it. Each call creates a new dialog and
    * overwrites progressDialog, so only the latest one is dismissed on "finish".
    */
   private final void showLoadingDialog() {
      Dialog dialog = new Dialog(this.requireContext());
      dialog.setCancelable(false);
      dialog.setContentView(Layouts.dialogLoading);
      dialog.show();
      this.progressDialog = dialog;
   }

   /**
    * Stays shown until the first list update is committed.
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

      viewBinding.progressIndicator.setVisibility(View.VISIBLE);
   }

   private final void hideProgressIndicator() {
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.progressIndicator.setVisibility(View.GONE);
   }

   private final boolean isNotAtRoot() {
      return !this.atRoot;
   }

   /**
    * Defaults to a single selection when the argument is missing.
    */
   private final int getMaxCount() {
      return this.requireArguments().getInt("maxCount", 1);
   }

   /**
    * Defaults to "image"; every branch in this class compares against "image" or "video".
    */
   private final String getMediaType() {
      return this.requireArguments().getString("mediaType", "image");
   }

   private final MediaViewModel getViewModel() {
      return (MediaViewModel) this.viewModelLazy.getValue();
   }

   /**
    * Serializes the view model's selection with getResultJson into RESULT_ARRAY_DATA and posts it
    * under REQUEST_CODE. The stack is popped whether or not a code was present. Any exception, for
    * example from requireContext when detached, is printed and swallowed, and in that case the pop
    * is skipped.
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
            result.putString("RESULT_ARRAY_DATA", viewModel.getResultJson(isVideo, context));
            this.requireActivity().getSupportFragmentManager().setFragmentResult(requestCode, result);
         }

         this.popBackStackOrFinish();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Without storage permission the album dropdown is made INVISIBLE, which keeps its space in
    * the layout.
    */
   private final void updateAlbumInputVisibility() {
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      boolean hasPermission = PermissionHelper.companion.hasStoragePermission(context);
      MediaPickerBinding viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumInputLayout.setVisibility(hasPermission ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Handles camera results. It reloads media so the new capture appears, then opens the photo
    * editor for an image or the video editor for a video. A result with neither flag opens
    * nothing, and null data skips everything.
    */
   private static final Unit handleCameraResult(final MediaPickerFragment fragment, final Resource resource) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      CropResult result = (CropResult) resource.getData();
      if (result != null) {
         DimensionUtils.scanFile(fragment.requireContext(), result.uri);
         MediaViewModel viewModel = fragment.getViewModel();
         Context context = fragment.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
         viewModel.loadMedia(context);
         if (result.isImage) {
            // Image is checked first, so a result with both flags opens the photo editor.
            fragment.openPhotoEditorForPath(result.uri);
         } else if (result.isVideo) {
            String uri = result.uri;
            Intrinsics.checkNotNullExpressionValue(uri, "Uri");
            fragment.openVideoEditorForPath(uri);
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Images stop after scanMediaForHeic here, with finishing left to the "finish" status. Other
    * media types add the selected paths and finish at once.
    */
   private static final void onSendClicked(final MediaPickerFragment fragment, final View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (Intrinsics.areEqual(fragment.getMediaType(), "image")) {
         fragment.getViewModel().scanMediaForHeic();
         return;
      }

      fragment.getViewModel().addSelectedPaths();
      fragment.finishWithResult();
   }

   /**
    * The navigate-back result is posted before the pop, so the caller receives it even though this
    * fragment then leaves the stack.
    */
   private static final void onCloseClicked(final MediaPickerFragment fragment, final View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.sendNavigateBackResult();
      fragment.popBackStackOrFinish();
   }

   /**
    * Root means the child back stack is empty. Returning to the root reloads media unless the
    * photo editor or video editor has set the converting flag.
    */
   private static final void onBackStackChanged(final MediaPickerFragment fragment) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      boolean isRoot;
      if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
         isRoot = true;
      } else {
         isRoot = false;
      }

      // atRoot is updated before the reload check, so tile taps are accepted again as soon as the
      // grid is back on top.
      fragment.atRoot = isRoot;
      if (isRoot && !fragment.getViewModel().getConverting()) {
         MediaViewModel viewModel = fragment.getViewModel();
         Context context = fragment.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
         viewModel.loadMedia(context);
      }
   }

   /**
    * count.toString throws if the LiveData ever holds null.
    */
   private static final Unit showSelectedCount(final MediaPickerFragment fragment, final Integer count) {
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
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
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
      // Reloads on every resume. On first display this follows the loadMedia call at the end of
      // onViewCreated, so that first show loads twice.
      super.onResume();
      MediaViewModel viewModel = this.getViewModel();
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      viewModel.loadMedia(context);
      this.getViewModel().setConvertingFlag(true);
   }

   @Override
   public void onDestroyView() {
      // Removed before the view is destroyed so the listener does not run against a torn-down view
      // and is not added a second time by the next onViewCreated.
      this.getChildFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
      super.onDestroyView();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      // Camera results are observed with the view lifecycle, so each new view registers a fresh
      // observer and the old one is dropped.
      LiveData cameraResults = CameraFragment.getResults();
      LifecycleOwner owner = this.getViewLifecycleOwner();
      cameraResults.observe(owner, new FunctionObserver(value -> handleCameraResult(this, (Resource) value)));
      // Binding must be assigned before any helper below reads it; each helper throws if it is
      // still null.
      this.binding = MediaPickerBinding.bind(view);
      // Stays visible until scrollToTopAfterUpdate runs after the first list commit.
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

      // With no item animator, list updates and selection changes redraw in place without change
      // animations.
      viewBinding.mediaRecyclerView.setItemAnimator(null);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      ThemeColors colors = ThemeColors.INSTANCE;
      viewBinding.mediaRecyclerView.setBackgroundColor(colors.backgroundColor());
      LiveData selectedCountData = this.getViewModel().getSelectedCount();
      owner = this.getViewLifecycleOwner();
      selectedCountData.observe(owner, new FunctionObserver(value -> showSelectedCount(this, (Integer) value)));
      LiveData enableButtonData = this.getViewModel().getEnableButton();
      owner = this.getViewLifecycleOwner();
      enableButtonData.observe(owner, new FunctionObserver(value -> toggleSendSheet(this, (Boolean) value)));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // BottomSheetBehavior.from throws IllegalArgumentException unless the container sits in a
      // CoordinatorLayout with a bottom sheet behavior.
      BottomSheetBehavior behavior = BottomSheetBehavior.from(viewBinding.attachmentSendContainer);
      behavior.setHideable(true);
      this.attachmentSheetBehavior = behavior;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      MediaViewModel viewModel = this.getViewModel();
      int maxCount = this.getMaxCount();
      // Each callback returns at once while a child screen is on top, so taps that reach the grid
      // behind an editor or camera are ignored.
      MediaGridAdapter.MediaGridListener listener = new MediaGridAdapter.MediaGridListener() {
         // Refreshes the first tile's holder before the camera opens, once every requested
         // permission has been granted.
         private void openCameraAfterGrant(final MediaPickerFragment fragment) {
            Intrinsics.checkNotNullParameter(fragment, "this$0");
            fragment.resetFirstHolder();
            fragment.openCameraFragment();
         }

         // After storage access is granted, the album input is shown and media is reloaded so the
         // grid fills without leaving the screen.
         private void refreshAfterGrant(final MediaPickerFragment fragment, final List granted) {
            Intrinsics.checkNotNullParameter(fragment, "this$0");
            fragment.updateAlbumInputVisibility();
            MediaViewModel viewModel = fragment.getViewModel();
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            viewModel.loadMedia(context);
         }

         @Override
         public void onPermissionTileClick() {
            if (isNotAtRoot()) {
               return;
            }

            FragmentActivity activity = MediaPickerFragment.this.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            // Requests storage and camera access with a rationale; refreshAfterGrant runs through
            // onGranted.
            PermissionHelper.PermissionRequestBuilder request = PermissionHelper.companion.requestStorageAndCamera(activity).enableRationale();
            PermissionHelper.PermissionRequestBuilder grantedRequest = request.onGranted(granted -> refreshAfterGrant(MediaPickerFragment.this, (List) granted));
            Context requestContext = MediaPickerFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requestContext, "requireContext(...)");
            grantedRequest.request(requestContext);
         }

         @Override
         public void onCameraTileClick() {
            if (isNotAtRoot()) {
               return;
            }

            FragmentActivity activity = MediaPickerFragment.this.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            // Requests audio and camera access; the camera opens only when all of them are
            // granted.
            PermissionHelper.PermissionRequestBuilder request = PermissionHelper.companion.requestAudioAndCamera(activity).enableRationale();
            PermissionHelper.PermissionRequestBuilder grantedRequest = request.onAllGranted(() -> openCameraAfterGrant(MediaPickerFragment.this));
            Context requestContext = MediaPickerFragment.this.requireContext();
            Intrinsics.checkNotNullExpressionValue(requestContext, "requireContext(...)");
            grantedRequest.request(requestContext);
         }

         // Images open the photo editor by media id. Videos look up the item and open the editor;
         // nothing opens when no item has that id.
         @Override
         public void onItemClick(int mediaId, boolean isVideo) {
            if (!isNotAtRoot()) {
               if (!isVideo) {
                  openPhotoEditorFor(mediaId);
                  return;
               }

               MediaItem item = getViewModel().getMedia(mediaId);
               if (item != null) {
                  openVideoEditorFor(item);
               }
            }
         }
      };
      // The adapter gets the view model and maxCount, which it uses to enforce the selection limit
      // and report taps to the listener above.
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

      // SRC_ATOP paints the background color over the selector's drawable while keeping its shape.
      Drawable background = viewBinding.albumSelector.getBackground();
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
      background.setColorFilter(new PorterDuffColorFilter(colors.backgroundColor(), mode));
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

      viewBinding.closeButton.setColorFilter(new PorterDuffColorFilter(colors.textColor(), mode));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.albumDropdown.setDropDownBackgroundDrawable(new ColorDrawable(colors.backgroundColor()));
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

      Context fontContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(fontContext, "requireContext(...)");
      viewBinding.albumDropdown.setTypeface(FontUtils.getTypeface(fontContext));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // A dropdown tap forwards its position to the view model, which prepares that album's media.
      viewBinding.albumDropdown.setOnItemClickListener(
         (parent, itemView, position, id) -> onSpinnerItemSelected(this, parent, itemView, position, id)
      );
      Context spinnerContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(spinnerContext, "requireContext(...)");
      // Starts empty; refreshSpinnerItems fills it whenever the album list changes.
      ArrayList spinnerItems = new ArrayList<>();
      SpinnerAdapter spinnerAdapter = new SpinnerAdapter(spinnerContext, spinnerItems);
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // Placeholder text shown until the user picks an album.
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

      // Dropdown width is the full screen width in pixels.
      viewBinding.albumDropdown.setDropDownWidth(DimensionUtils.screenDimens.x);
      LiveData mediaListData = this.getViewModel().getMediaListData();
      owner = this.getViewLifecycleOwner();
      // The album list feeds the dropdown and the combined items feed the grid; both observers
      // exist before the load below, so its first results are shown.
      mediaListData.observe(owner, new FunctionObserver(value -> refreshSpinnerItems(spinnerAdapter, (ArrayList) value)));
      LiveData combinedItems = this.getViewModel().getCombinedItems();
      owner = this.getViewLifecycleOwner();
      combinedItems.observe(owner, new FunctionObserver(value -> updateMediaList(this, (List) value)));
      MediaViewModel loadingViewModel = this.getViewModel();
      Context loadContext = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(loadContext, "requireContext(...)");
      // First load for this view; its results arrive through the observers registered above.
      loadingViewModel.loadMedia(loadContext);

      try {
         viewBinding = this.binding;
         if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
         }

         // Square corners and a 270 degree gradient. A failure here is printed, and the view keeps
         // its existing background.
         viewBinding.sendBackground.setBackground(buildRoundedBackground(0.0F, 270));
      } catch (Throwable e) {
         e.printStackTrace();
      }

      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      // Send button and selected-count badge both use the theme accent color.
      viewBinding.sendButton.setBackgroundTintSquarely(colors.getAccentColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.selectedCount.setBackgroundColorSquarelyTextView(colors.getAccentColor());
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.sendButton.setOnClickListener(clicked -> onSendClicked(this, clicked));
      viewBinding = this.binding;
      if (viewBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         viewBinding = null;
      }

      viewBinding.closeButton.setOnClickListener(clicked -> onCloseClicked(this, clicked));
      // Set last, after the album input has been styled, so its initial visibility matches the
      // current storage permission.
      this.updateAlbumInputVisibility();
   }

   /**
    * Three-stop gradient whose colors depend only on whether the theme is LIGHT. The center values
    * above Integer.MAX_VALUE are written as long and cast to int, which keeps the low 32 bits as
    * the ARGB value.
    */
   private final Drawable buildRoundedBackground(final float cornerRadius, final int angle) {
      ThemeColors colors = ThemeColors.INSTANCE;
      Theme theme = colors.getTheme();
      Theme light = Theme.LIGHT;
      int startColor = theme == light ? 16777215 : Color.TRANSPARENT;
      long centerColor = colors.getTheme() == light ? 3019898879L : 3003121664L;
      int endColor = colors.getTheme() == light ? Color.WHITE : Color.BLACK;
      return new DrawableBuilder()
         .rectangle()
         .cornerRadius(DimensionUtils.dpToPx(cornerRadius))
         .roundedCorners(true)
         .gradient()
         .angle(angle)
         .startColor(startColor)
         .centerColor((int) centerColor)
         .endColor(endColor)
         .build();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      Intrinsics.checkNotNullParameter(newConfig, "newConfig");
      super.onConfigurationChanged(newConfig);
      DimensionUtils.refreshScreenDimens(this.requireActivity());
      this.updateGridLayout();
   }

   /**
    * Rebinds the holder at adapter position 0, if it is laid out and is a MediaViewHolder; when it
    * is off screen nothing happens.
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
    * When nested in a parent fragment, the parent's child stack is popped; otherwise the
    * activity's stack is popped. popBackStack is asynchronous, so the fragment is removed after
    * this returns.
    */
   public final void popBackStackOrFinish() {
      Fragment parent = this.getParentFragment();
      if (parent != null) {
         parent.getChildFragmentManager().popBackStack();
         return;
      }

      this.requireActivity().getSupportFragmentManager().popBackStack();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The callback is tied to this fragment's lifecycle, so it handles back only while the
      // fragment is started and is removed when it is destroyed.
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            MediaPickerBinding viewBinding = binding;
            if (viewBinding == null) {
               Intrinsics.throwUninitializedPropertyAccessException("binding");
               viewBinding = null;
            }

            // An open album dropdown is closed first, and the picker stays in place for that
            // press.
            if (viewBinding.albumDropdown.isPopupShowing()) {
               viewBinding = binding;
               if (viewBinding == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  viewBinding = null;
               }

               viewBinding.albumDropdown.dismissDropDown();
               return;
            }

            sendNavigateBackResult();
            MediaPickerFragment.this.popBackStackOrFinish();
         }
      });
      // The query is set here, before onViewCreated issues the first loadMedia, so that load
      // already uses the requested media type.
      this.getViewModel().setQuery(this.getMediaType());
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * All six argument keys the fragment reads are written here, so the getter defaults only
       * matter for instances built without this method. requestCode is checked non-null, so the
       * send and close results always have a key to post under.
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
