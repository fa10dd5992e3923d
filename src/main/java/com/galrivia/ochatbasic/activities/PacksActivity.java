/*
 * Shows the emoji packs in a grid and turns a pack pick into a shared image. If the data provider
 * has no packs yet, it opens the splash screen and finishes. Otherwise a tapped pack opens
 * PackDetailsActivity with request code 1. The media id it returns is shared either at once or,
 * when an interstitial ad is ready, after the ad, with mPendingMediaId carrying the id across. The
 * two pick-image mode flags and mImPackageName decide the outcome: in intent-filter mode the file
 * is posted as a sticky FileHolder and the activity finishes, and otherwise a share intent goes to
 * the messenger. A floating-icon menu item also schedules a one-time tap-target overlay two
 * seconds after the menu is prepared.
 */
package com.galrivia.ochatbasic.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galrivia.floatingicon.activities.FloatingIconActivity;
import com.galrivia.floatingicon.activities.ProcessPhoenixActivity;
import com.galrivia.floatingicon.model.ChatApps.ChatPackage;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.utils.AccessibilityUtils;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.callback.ActionBarCallback;
import com.galrivia.ochatbasic.adapter.PacksAdapter;
import com.galrivia.ochatbasic.provider.PacksDataProvider;
import com.galrivia.ochatbasic.fragment.EmojiRequestDialogFragment;
import com.galrivia.ochatbasic.holder.FileHolder;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.DisplaySizes;
import com.galrivia.ochatbasic.helper.InterstitialAdHelper;
import com.galrivia.ochatbasic.helper.InterstitialAdHelper.AdCase;
import com.galrivia.ochatbasic.helper.InterstitialAdHelper.AdEventListener;
import com.galrivia.ochatbasic.helper.InviteFriendsHelper;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.listener.OutOfMemoryListener;
import com.galrivia.ochatbasic.listener.PackSelectionListener;
import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.sharing.ImageSharingHelper;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * PacksAdapter reports taps through onPackSelected, and a pack-details result that flags an
 * out-of-memory error ends in onOutOfMemory.
 */
public class PacksActivity extends AppCompatActivity implements PackSelectionListener,
		OutOfMemoryListener {

	private static final String TAG = LogUtils.truncateTag(PacksActivity.class.getSimpleName());

	/**
	 * Built lazily by getPacksAdapter, so the RecyclerView and the filter action mode share one
	 * instance.
	 */
	private PacksAdapter mPacksAdapter;
	/**
	 * Handed to the filter action-mode callback together with the adapter.
	 */
	private TextView mFilterNoResultsTextView;

	private InterstitialAdHelper mInterstitialAdHelper;

	/**
	 * Language of the default locale, used for the adapter's titles and for the localized pack
	 * name sent to the details screen.
	 */
	private String mLanguageCode;
	private PacksDataProvider packRepository;
	/**
	 * Grid metrics in pixels, filled by calculateGridLayout; they must be set before initView
	 * builds the layout manager and adapter.
	 */
	private int mCardSpacing;
	private int spanCount;
	private int packWidth;
	private int packHeight;

	/**
	 * Written only by restoreState and saved again in onSaveInstanceState under
	 * "file_to_share_path".
	 */
	private File mFileToSharePath;
	/**
	 * Target messenger package; it comes from the launching intent and can be replaced by
	 * pack-details results, then is resolved through ChatPackage.findByPackage.
	 */
	private String mImPackageName;
	/**
	 * Pick-image request modes; both are cleared by setCancelledResult, after which isImMode
	 * returns false.
	 */
	private boolean mImModePickImageRequestFromTopIcon;
	private boolean mImModePickImageRequestFromIntentFilter;

	/**
	 * Media id held while the interstitial ad is on screen, read back by PacksUpdateCallback.
	 */
	private int mPendingMediaId;
	/**
	 * Created on the main looper the first time the overlay is scheduled.
	 */
	private Handler mHandler;
	private TapTargetView tapTargetView;
	/**
	 * The only runnable posted to mHandler; kept so it can be removed by reference.
	 */
	private Runnable educationalRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start time used only for the timing log at the end of onCreate.
		long startTime = System.currentTimeMillis();

		setContentView(R.layout.activity_packs);

		mLanguageCode = Locale.getDefault().getLanguage();
		setupToolbar();

		packRepository = OchatBasicApplication.getInstance().getPacksDataProvider();
		// On this path none of the later setup runs, so mInterstitialAdHelper stays null, which
		// onDestroy checks for.
		if (packRepository.getPacks().isEmpty()) {
			Intent splashScreenIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(splashScreenIntent);
			finish();
		} else {
			mImPackageName = getIntent().getStringExtra("im_package_name");
			// Must come before initView: createLayoutManager reads spanCount, and initAdapter
			// reads packWidth, packHeight and mCardSpacing.
			calculateGridLayout();

			initView();

			mImModePickImageRequestFromTopIcon = getIntent().getBooleanExtra("im_mode_pick_image_request_from_top_icon", false);
			mImModePickImageRequestFromIntentFilter = getIntent().getBooleanExtra("im_mode_pick_image_request_from_intent_filter", false);
			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
			}

			// Runs after restoreState. The saved state is passed so the top-icon ad event counts
			// only on a fresh launch, not on recreation.
			initInterstitialAdHelper(savedInstanceState);

			long timePassed = System.currentTimeMillis() - startTime;
			LogUtils.logTiming("PacksActivity onCreate() method occupied " + timePassed + " ms");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hide the tap target once the accessibility service has been enabled.
		if (AccessibilityUtils.isActivationAvailable(this) &&
			AccessibilityUtils.isAccessibilityServiceEnabled(this) &&
			(tapTargetView != null && tapTargetView.isVisible())) {
			tapTargetView.dismiss(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// educationalRunnable is the only pending post, so this removes it.
		if (mHandler != null && educationalRunnable != null) {
			mHandler.removeCallbacks(educationalRunnable);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		LogUtils.logDebug(TAG, "onCreateOptionsMenu() called");
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Item ids 100 (filter) and 101 (floating icon) are matched again in onOptionsItemSelected
		// and onPrepareOptionsMenu.
		final MenuItem filterItem = menu.add(
			Menu.NONE,
			100,
			1,
			R.string.menu_filter
		);
		filterItem.setIcon(R.drawable.ic_menu_filter);
		MenuItemCompat.setShowAsAction(filterItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		final MenuItem floatingIconItem = menu.add(
			Menu.NONE,
			101,
			2,
			R.string.floating_icon
		);
		// With a custom action view, clicks land on that view, so setupFloatingIconButton attaches
		// its own click and long-click listeners.
		floatingIconItem.setActionView(R.layout.floating_icon_menu_item_layout);
		MenuItemCompat.setShowAsAction(floatingIconItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs each time the menu is prepared, including after invalidateOptionsMenu in
		// onActivityResult, so overlay scheduling and listeners are redone for the current view.
		final View floatingIconMenuItem = menu.findItem(101)
			.getActionView();

		if (floatingIconMenuItem != null) {
			showEducationalOverlay(floatingIconMenuItem);
			setupFloatingIconButton(floatingIconMenuItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtils.logDebug(TAG, "onSaveInstanceState() called");
		// Only a non-null path is saved. restoreState reads a missing key as an empty string and
		// leaves the field null.
		if (mFileToSharePath != null) {
			outState.putString("file_to_share_path", mFileToSharePath.getAbsolutePath());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.request_emoji_menu_item:
				LogUtils.logDebug(TAG, "Request emoji main_menu item clicked.");
				EmojiRequestDialogFragment emojiRequestDialogFragment = new EmojiRequestDialogFragment();
				emojiRequestDialogFragment.show(getSupportFragmentManager(), "new_emoji_dialog_fragment_tag");
				break;

			case R.id.rate_app_menu_item:
				LogUtils.logDebug(TAG, "Rate app main_menu item clicked.");
				AppUtils.openOchatBasicInPlayStore(this);
				break;

			case R.id.feedback_menu_item:
				LogUtils.logDebug(TAG, "Feedback main_menu item clicked.");
				Intent mailIntent = new Intent(this, FeedbackActivity.class);
				startActivity(mailIntent);
				break;

			case R.id.other_apps_menu_item:
				LogUtils.logDebug(TAG, "Other apps main_menu item clicked.");
				AppUtils.openDeveloperPageInPlayStore(this);
				break;

			case R.id.invite_friends_menu_item:
				LogUtils.logDebug(TAG, "Invite friends main_menu item clicked.");

				// Play Services availability is checked before building the invite intent. On
				// failure the user gets a dialog or a snackbar instead.
				final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
				if (connectionResult != ConnectionResult.SUCCESS) {
					LogUtils.logError(TAG, "GooglePlayServices are unavailable, show a corresponding error dialog.");
					showPlayServicesError(connectionResult);
				} else {
					Intent inviteIntent = new InviteFriendsHelper().createInviteIntent();
					// Request code 100 is not handled in onActivityResult here, so this result
					// only reaches the superclass.
					startActivityForResult(inviteIntent, 100);
				}
				break;

			// Floating icon menu item
			case 101:
				LogUtils.logDebug(TAG, "Floating icon menu item is pressed");
				final Intent floatingActivationIntent = new Intent(
					PacksActivity.this,
					FloatingIconActivity.class
				);
				startActivity(floatingActivationIntent);
				break;

			// Filter menu item
			case 100:
				LogUtils.logDebug(TAG, "Filter main menu item clicked");
				// Filtering runs in an action mode that works on the shared adapter and the
				// no-results view.
				startActionMode(new ActionBarCallback(getMenuInflater(), getPacksAdapter(), mFilterNoResultsTextView));
				break;

			default:
				// Unhandled ids return false so other handlers may process them.
				return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.logDebug(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

		// Request code 1 comes from onPackSelected. A null data skips everything, including the
		// pack-details result.
		if (requestCode == 1 && data != null) {
			final boolean packOutOfMemoryHappened = data.getBooleanExtra("out_of_memory_error_happened_key", false);
			if (packOutOfMemoryHappened) {
				onOutOfMemory();
			}

			boolean topIconPreferenceChanged = data.getBooleanExtra("top_icon_preference_changed", false);
			if (topIconPreferenceChanged) {
				invalidateOptionsMenu();
			}

			// In a pick-image mode the messenger from the launching intent is kept. Otherwise the
			// one reported by the details screen is used.
			if (!isImMode()) {
				mImPackageName = data.getStringExtra("messenger_package_name");
			}

			// handlePackDetailsResult may still override mImPackageName from the "im_package_name"
			// extra.
			handlePackDetailsResult(resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null when onCreate took the splash-screen path.
		if (mInterstitialAdHelper != null) {
			mInterstitialAdHelper.clearAdListener(mInterstitialAdHelper.getTopIconAd());
		}
	}

	/**
	 * Makes the floating-icon action view behave like a menu item: a tap opens
	 * FloatingIconActivity, and a long press shows the item title as a toast.
	 */
	private void setupFloatingIconButton(final View menuItem) {
		menuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final Intent floatingActivationIntent = new Intent(
					PacksActivity.this,
					FloatingIconActivity.class
				);
				PacksActivity.this.startActivity(floatingActivationIntent);
			}
		});

		menuItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View view) {
				showToast(view.getHeight());
				// Returning false reports the long press as not consumed.
				return false;
			}

			private void showToast(int verticalMenuOffset) {
				final Toast toast = Toast.makeText(
					PacksActivity.this.getApplicationContext(),
					PacksActivity.this.getString(R.string.floating_icon),
					Toast.LENGTH_SHORT
				);

				// The offset is relative to the screen center. For example, a 1920 px screen and a
				// 144 px item view give -960 + 144 = -816, placing the toast one item height below
				// the top.
				final int yOffset = -AppUtils.getScreenHeight(PacksActivity.this) / 2 + verticalMenuOffset;
				toast.setGravity(Gravity.CENTER, 0, yOffset);

				toast.show();
			}
		});
	}

	/**
	 * Highlights the floating-icon view with a cancelable overlay; tapping the target opens
	 * FloatingIconActivity.
	 */
	private void showFloatingIconTapTarget(View menuItem) {
		tapTargetView = TapTargetView.showFor(this, TapTarget.forView(
			menuItem,
			getString(R.string.floating_icon),
			getString(R.string.floating_icon_description)
		).drawShadow(true)
			.cancelable(true)
			.outerCircleAlpha(0.9f)
			.transparentTarget(true), new TapTargetView.Listener() {
			@Override
			public void onTargetClick(final TapTargetView view) {
				super.onTargetClick(view);

				LogUtils.logDebug(TAG, "Floating icon menu item clicked");
				final Intent floatingActivationIntent = new Intent(
					PacksActivity.this,
					FloatingIconActivity.class
				);
				PacksActivity.this.startActivity(floatingActivationIntent);
			}
		});

		// Cleared as soon as the overlay is shown, so later menu preparations take the "not
		// needed" branch of showEducationalOverlay.
		IconPreferences.setEducationalOverlayNeeded(this, false);
	}

	/**
	 * Handles three cases. An enabled accessibility service dismisses any visible overlay. An
	 * overlay already shown once is skipped. Otherwise a delayed overlay is scheduled.
	 */
	private void showEducationalOverlay(final View menuItem) {
		if (AccessibilityUtils.isActivationAvailable(this)
			&& AccessibilityUtils.isAccessibilityServiceEnabled(this)) {
			if (tapTargetView != null && tapTargetView.isVisible()) {
				LogUtils.logDebug(TAG, "Accessibility service was enabled, mTapTargetView should be hidden");
				tapTargetView.dismiss(true);
			}
		} else if (!IconPreferences.isEducationalOverlayNeeded(this)) {
			LogUtils.logDebug(TAG, "Educational overlay for Floating Icon is not needed");
		} else {
			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper());
			}

			final long educationalOverlayDelay = TimeUnit.SECONDS.toMillis(2L);
			// Delayed by 2 s. onPause cancels it if the user leaves first. A post still pending
			// from an earlier menu is dropped, and the new one targets the current menu view.
			mHandler.removeCallbacks(educationalRunnable);
			educationalRunnable = null;
			mHandler.postDelayed(createEducationalRunnable(menuItem), educationalOverlayDelay);
		}
	}

	/**
	 * Returns the cached runnable if one exists, and otherwise builds one bound to the given menu
	 * view.
	 */
	private Runnable createEducationalRunnable(final View menuItem) {
		// Kept so onPause can remove it by reference.
		if (educationalRunnable == null) {
			educationalRunnable = new Runnable() {
				@Override
				public void run() {
					showFloatingIconTapTarget(menuItem);
				}
			};
		}

		return educationalRunnable;
	}

	/**
	 * A resolvable error shows the Play Services dialog. An unresolvable error, or a null dialog,
	 * falls back to a snackbar.
	 */
	private void showPlayServicesError(int connectionResult) {
		final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		LogUtils.logWarn(TAG, "GoogleApiClient: connection failed with error code: " + connectionResult);

		if (googleApi.isUserResolvableError(connectionResult)) {
			// Code 4500 is not handled by this activity's onActivityResult.
			final int RESOLVING_CONNECTION_ERROR_REQUEST_CODE = 4500;
			final Dialog errorDialog = googleApi.getErrorDialog(
				this,
				connectionResult,
				RESOLVING_CONNECTION_ERROR_REQUEST_CODE
			);

			if (errorDialog == null) {
				LogUtils.logWarn(TAG, "showPlayServicesErrorDialog: obtained Google API availability dialog is null");
				showGpsUnresolvableSnackbar();
			} else {
				errorDialog.show();
			}
		} else {
			showGpsUnresolvableSnackbar();
		}
	}

	private void showGpsUnresolvableSnackbar() {
		final View view = findViewById(android.R.id.content);

		Snackbar.make(view, R.string.gps_unresolvable_error_message, Snackbar.LENGTH_SHORT)
			.show();
	}

	private void restoreState(Bundle savedInstanceState) {
		final String fileToShareString = savedInstanceState.getString("file_to_share_path", "");
		// With one argument this is true only for a non-null, non-empty string, so the "" default
		// leaves the field unset.
		if (StringUtils.isNoneEmpty(fileToShareString)) {
			mFileToSharePath = new File(fileToShareString);
		}
	}

	private void initInterstitialAdHelper(Bundle savedInstanceState) {
		mInterstitialAdHelper = OchatBasicApplication.getInstance().getInterstitialAdHelper();

		// The ad helper records a TOP_ICON_SHARING event only for a fresh launch from the top
		// icon.
		if (mImModePickImageRequestFromTopIcon) {
			if (savedInstanceState == null) {
				mInterstitialAdHelper.onAdvertEventOccurred(AdCase.TOP_ICON_SHARING, this.getApplicationContext());
			}
		}
	}

	/**
	 * True while either pick-image mode is active; setCancelledResult clears both flags.
	 */
	private boolean isImMode() {
		return mImModePickImageRequestFromIntentFilter || mImModePickImageRequestFromTopIcon;
	}

	/**
	 * Uses the toolbar as the action bar of this activity and sets up its icon.
	 */
	private void setupToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}
	}

	private void initView() {
		LogUtils.logDebug(TAG, "initView() called");
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(createLayoutManager());
		recyclerView.setAdapter(getPacksAdapter());
		final int paddingBottom = getResources().getDimensionPixelOffset(R.dimen.pack_card_elevation);
		// Half the card spacing on each side adds up to one full spacing. With the card widths
		// from calculatePackDimens, each row then fills the screen width exactly.
		recyclerView.setPadding(mCardSpacing / 2, recyclerView.getPaddingTop(), mCardSpacing / 2, paddingBottom);
		// A null animator turns off item add, remove and change animations, such as while
		// filtering.
		recyclerView.setItemAnimator(null);

		mFilterNoResultsTextView = (TextView) findViewById(R.id.filter_no_results_text_view);
	}

	private GridLayoutManager createLayoutManager() {
		LogUtils.logDebug(TAG, "getLayoutManager() called");
		// Each item spans one column, so every row holds spanCount packs.
		final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(final int position) {
				return 1;
			}
		});

		return layoutManager;
	}

	/**
	 * Lazily creates the adapter, so initView and the filter action mode get the same object.
	 */
	private RecyclerView.Adapter getPacksAdapter() {
		if (mPacksAdapter == null) {
			initAdapter();
		}

		return mPacksAdapter;
	}

	private void initAdapter() {
		LogUtils.logDebug(TAG, "initAdapter() called");
		Picasso picasso = OchatBasicApplication.getInstance().getImageLoader();
		mPacksAdapter = new PacksAdapter(packRepository.getPacks(), picasso, mLanguageCode);
		mPacksAdapter.setPackSelectionListener(this);

		final DisplaySizes packSizes = calculatePackDimens();
		mPacksAdapter.setDisplaySizes(packSizes);

		final Resources resources = getResources();
		// Title padding and card elevation are removed on both sides. For example, packWidth 245
		// with padding 8 + 4 gives a title width of 245 - 24 = 221.
		int padding = resources.getDimensionPixelSize(R.dimen.pack_title_padding)
			+ resources.getDimensionPixelSize(R.dimen.pack_card_elevation);
		final int textSize = resources.getDimensionPixelSize(R.dimen.pack_title_text_size);
		mPacksAdapter.setTitleParams(packWidth - padding * 2, textSize);
	}

	/**
	 * The card width includes one spacing, the icon width drops the elevation on both sides, and
	 * the height is packHeight, which already includes the text area.
	 */
	private DisplaySizes calculatePackDimens() {
		LogUtils.logDebug(TAG, "calculatePackDimens() called");
		final int paddingOffset = getResources().getDimensionPixelOffset(R.dimen.pack_card_elevation);
		int packIconHeight = packHeight;
		int packCardWidth = packWidth + mCardSpacing;
		int packIconWidth = packWidth - paddingOffset * 2;
		return new DisplaySizes(packCardWidth, packIconHeight, packIconWidth);
	}

	private void calculateGridLayout() {
		LogUtils.logDebug(TAG, "calculateOffsetsAndColumnsAmount() called");
		float packAreaWidth = getResources().getDimension(R.dimen.pack_icon_size);
		final float screenWidth = AppUtils.getScreenWidth(this);
		float spacing = getResources().getDimension(R.dimen.min_packs_grid_space);
		float packCardWidth = packAreaWidth + spacing;
		// Example with an icon size of 300, a screen of 1080 and a spacing of 20: (1080 - 20) /
		// 320 gives 3 columns, and the gap is (1080 - 900) / 4 = 45.
		int columns = (int) ((screenWidth - spacing) / packCardWidth);
		float offsetWidth = (screenWidth - columns * packAreaWidth) / (columns + 1);
		final float minOffset = packAreaWidth / 8f;
		// minOffset is 300 / 8 = 37.5, so 45 takes this branch: 4 columns of (1060 / 4) - 20 =
		// 245, and 4 * (245 + 20) + 20 = 1080. If the screen is narrower than one card, columns
		// starts at 0 and the offset equals the screen width, so this branch yields 1 column.
		if (offsetWidth > minOffset) {
			// One more column fits: shrink the packs and keep the minimal spacing
			columns += 1;
			packAreaWidth = (screenWidth - spacing) / columns - spacing;
		} else {
			// With a screen of 1000 and the same dimensions, the gap is (1000 - 900) / 4 = 25,
			// which is below 37.5. Packs keep their 300 width with a spacing of 25, and 3 * 325 +
			// 25 = 1000.
			spacing = offsetWidth;
		}

		mCardSpacing = (int) spacing;
		spanCount = columns;
		packWidth = (int) packAreaWidth;
		// Height adds the title text area below the square icon.
		packHeight = packWidth + getResources().getDimensionPixelSize(R.dimen.pack_icon_text_height);
	}

	@Override
	public void onPackSelected(PackModel pack) {
		LogUtils.logDebug(TAG, "onPackItemClick() called with: pack id = [" + pack.getPackId() + "]");
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(
			preparePackDetailsIntent(pack),
			1
		);
	}

	private void handlePackDetailsResult(int resultCode, Intent data) {
		LogUtils.logDebug(TAG, "handlePackDetailsResult() called with: resultCode = [" + resultCode + "]");
		// Only an OK result that carries "media_id" leads to sharing; anything else leaves the
		// activity as it is.
		if (resultCode == RESULT_OK) {
			if (data.hasExtra("media_id")) {
				final int selectedMedia = data.getIntExtra("media_id", -1);
				// Read before the ad check, so the deferred share goes to the same messenger.
				if (data.hasExtra("im_package_name")) {
					mImPackageName = data.getStringExtra("im_package_name");
				}
				// When an ad is ready, sharing is deferred: the id is stored and
				// PacksUpdateCallback shares it once the ad flow reports onSharingFinished.
				if (mInterstitialAdHelper.isAdvertisementReadyToBeShown(mInterstitialAdHelper.getTopIconAd())) {
					mPendingMediaId = selectedMedia;
					mInterstitialAdHelper.showAdvertisement(mInterstitialAdHelper.getTopIconAd(), AdCase.TOP_ICON_SHARING, new PacksUpdateCallback());
				} else {
					final PackModel.Media media = packRepository.getMediaById(selectedMedia);

					// A null media is still passed on; shareMediaAndFinish turns it into a
					// cancelled result.
					if (media == null) {
						LogUtils.logWarn(TAG, "Media got from the cache is null, packs update is not in progress");
					}

					// This is a normal behavior, share the media from the cache
					shareMediaAndFinish(media);
				}
			}
		}
	}

	/**
	 * Resumes the deferred share after the interstitial ad, looking up mPendingMediaId, before
	 * letting the base listener run.
	 */
	private class PacksUpdateCallback extends AdEventListener {

		@Override
		public void onSharingFinished() {
			final PackModel.Media media = packRepository.getMediaById(mPendingMediaId);
			shareMediaAndFinish(media);

			super.onSharingFinished();
		}
	}

	private void shareMediaAndFinish(PackModel.Media media) {
		LogUtils.logDebug(TAG, "shareMediaAndFinish() called with: media = [" + media + "]");

		// The activity finishes here only in intent-filter mode. In other modes it stays open with
		// both mode flags cleared.
		if (media == null) {
			setResult(RESULT_CANCELED);
			LogUtils.logVerbose(TAG, "Activity is done and should be closed");
			setCancelledResult();
		} else {
			// Checked before any file is created; if storage is not mounted, only a snackbar is
			// shown and the activity stays.
			if (!isExternalStorageWritable()) {
				LogUtils.logDebug(TAG, "External storage isn't writable");
				Snackbar.make(findViewById(android.R.id.content), R.string.external_storage_issue, Snackbar.LENGTH_LONG).show();
			} else {
				final File transferFile = createTransferFile(media);
				if (transferFile == null) {
					LogUtils.logDebug(TAG, "The transfer file is null, toast will be shown");
				} else if (mImModePickImageRequestFromIntentFilter) {
					LogUtils.logStickyEvent(TAG, "RespondImageEvent");

					EventBus.getDefault().postSticky(new FileHolder(transferFile));
					finish();
				} else {
					sendEmojiToMessenger(transferFile);
				}
			}
		}
	}

	/**
	 * Returns true whenever a file was given, even if no share intent could be built.
	 */
	private boolean sendEmojiToMessenger(File transferFile) {
		boolean result = false;

		LogUtils.logDebug(TAG, "sendEmojiToMessenger() called");
		if (transferFile == null) {
			LogUtils.logDebug(TAG, "File for sharing is null");
		} else {
			LogUtils.logDebug(TAG, "mImPackageName = " + mImPackageName);
			final ChatPackage chatPackage = ChatPackage.findByPackage(mImPackageName);
			final ImageSharingHelper imageSharingHelper = new ImageSharingHelper(this);
			final Intent intent = imageSharingHelper.prepareShareIntent(transferFile, chatPackage);

			if (intent == null) {
				LogUtils.logWarn(TAG, "Intent is null");
				setResult(RESULT_CANCELED);
			} else {
				// For Twitter the share intent is aimed explicitly at its direct-message activity.
				if (chatPackage == ChatPackage.TWITTER) {
					String className = "com.twitter.app.dm.DMActivity";
					intent.setComponent(new ComponentName(ChatPackage.TWITTER.packageName, className));
				}
				startActivity(intent);
			}

			LogUtils.logVerbose(TAG, "Activity is done and should be closed");
			// Clears the mode flags after any share attempt, so later picks are handled as normal
			// browsing.
			setCancelledResult();

			result = true;
		}

		return result;
	}

	private File createTransferFile(PackModel.Media media) {
		// The media file name is mapped to an image resource id, which ImageSharingHelper turns
		// into a file for the target chat app. That step can return null.
		final int mediaResId = OchatBasicApplication.getInstance().getMediaImageResId(media.getFileName());

		final ChatPackage chatPackage = ChatPackage.findByPackage(mImPackageName);

		final ImageSharingHelper imageSharingHelper = new ImageSharingHelper(this);
		if (mImModePickImageRequestFromIntentFilter) {
			LogUtils.logDebug(TAG, "Im mode is mImModePickImageRequestFromIntentFilter");
		} else if (mImModePickImageRequestFromTopIcon) {
			LogUtils.logDebug(TAG, "Im mode is mImModePickImageRequestFromTopIcon");
		}

		return imageSharingHelper.prepareShareFile(chatPackage, mediaResId, this);
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only mount reports false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Finishes only in intent-filter mode, then resets both flags. After this, onActivityResult
	 * takes the messenger from the details result.
	 */
	private void setCancelledResult() {
		if (mImModePickImageRequestFromIntentFilter) {
			finish();
		}

		mImModePickImageRequestFromTopIcon = false;
		mImModePickImageRequestFromIntentFilter = false;
	}

	/**
	 * The details screen gets the pack id, the name localized with mLanguageCode, and both mode
	 * flags, so it can act on the current request mode.
	 */
	private Intent preparePackDetailsIntent(PackModel pack) {
		LogUtils.logDebug(TAG, "preparePackDetailsActivityIntent() called with: pack id = [" + pack.getPackId() + "]");
		final Intent packDetailsIntent = new Intent(this, PackDetailsActivity.class);
		packDetailsIntent.putExtra("pack_id", pack.getPackId());
		String packName = packRepository.getLocalizedName(pack.getNames(), mLanguageCode);
		packDetailsIntent.putExtra("pack_name", packName);
		packDetailsIntent.putExtra("im_mode_pick_image_request_from_top_icon", mImModePickImageRequestFromTopIcon);
		packDetailsIntent.putExtra("im_mode_pick_image_request_from_intent_filter", mImModePickImageRequestFromIntentFilter);
		return packDetailsIntent;
	}

	@Override
	public void onOutOfMemory() {
		ProcessPhoenixActivity.restartApp(findViewById(android.R.id.content), this);
	}
}
