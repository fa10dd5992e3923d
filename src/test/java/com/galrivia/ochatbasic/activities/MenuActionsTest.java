/*
 * Drives PacksActivity under Robolectric through its toolbar menu, its handling of pack-details
 * results and its delayed floating-icon hint, and drives FeedbackActivity on its own. Most tests
 * call start() to build the activity and idle half a second. They then act through menu() or the
 * icon action view, and read outcomes from the next started intent, the latest dialog or toast, or
 * views found in the window decor. Shadow helpers such as handle() and turnIconOn() change what
 * the package manager and settings report, so they must run before the action whose outcome they
 * affect.
 */
package com.galrivia.ochatbasic.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrivia.floatingicon.activities.FloatingIconActivity;
import com.galrivia.floatingicon.activities.ProcessPhoenixActivity;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.JsonHelper;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    /**
     * Market URI the store actions must produce; tests compare intent data strings against it
     * exactly.
     */
    private static final String STORE = "market://details?id=com.galrivia.ochatbasic";
    /**
     * Web page expected when the market URI cannot be resolved; the invite text must also contain
     * it.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.galrivia.ochatbasic";
    private Application app;
    private ActivityController<PacksActivity> controller;
    private PacksActivity activity;

    @Before
    public void setUp() throws Exception {
        // Sets the private static preferences field of IconPreferences to null by reflection
        // before each test, so no object held there by an earlier test carries over.
        Field prefs = IconPreferences.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Fills the application-wide data provider with packs parsed from JSON before any activity
        // is built.
        OchatBasicApplication.getInstance().getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app));
    }

    private void start() {
        // setup() runs create, start, post-create, resume and visible; the 500 ms idle then runs
        // posted work while staying short of the 2 s delay the hint tests rely on.
        controller = Robolectric.buildActivity(PacksActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    /**
     * Advances the paused main looper's clock and runs each task that comes due; delayed posts
     * fire only once the total idled time covers their delay.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void menu(int id) {
        // Invokes the item as if the user chose it, then idles 100 ms so posted work such as
        // showing a dialog completes before asserting.
        toolbarMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    private View iconItem() {
        // Returns the action view of the item with id 101, which the floating-icon tests click,
        // long-click and locate on screen.
        return toolbarMenu().findItem(101).getActionView();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private Intent next() {
        // Each call consumes one recorded startActivity intent, so successive calls walk through
        // them in order and return null once none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    private TapTargetView tapTarget() {
        // Only the decor's last child is checked; if it is not a TapTargetView the result is null,
        // which tests read as no hint shown.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TapTargetView ? (TapTargetView) last : null;
    }

    private TextView snackbar(int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private String snackbarText() {
        // A missing text view means no snackbar is attached to the window.
        TextView text = snackbar(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void handle(String uri, String action) {
        // Registers a resolver for exactly this action and URI pair; intents that differ in action
        // or data still resolve to nothing.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    private void turnIconOn() {
        // Grants overlay drawing and the usage-stats app op for this uid and package, the two
        // conditions these tests use to put the floating icon on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The five menu items: request dialog -> store, store, developer page, feedback, Play services error dialog. */
    @Test
    public void menuItemsOpenDialogStoreFeedbackAndDeveloperPage() {
        start();
        menu(R.id.request_emoji_menu_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.new_emoji_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.new_emoji_dialog_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button starts the market URI and closes the dialog; resolver checks are off
        // here, so the intent is recorded unchanged.
        assertEquals(STORE, next().getDataString());
        assertFalse(dialog.isShowing());

        menu(R.id.rate_app_menu_item);
        assertEquals(STORE, next().getDataString());
        menu(R.id.other_apps_menu_item);
        // The developer page uses the market dev URI with the id exactly as shown.
        assertEquals("market://dev?id=DEVELOPER_ID", next().getDataString());
        menu(R.id.feedback_menu_item);
        assertEquals(FeedbackActivity.class.getName(), next().getComponent().getClassName());
        menu(R.id.invite_friends_menu_item);
        // Without Play services installed, invite shows a different dialog from the request
        // dialog, and no snackbar or activity start follows.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(snackbarText());
        assertNull(next());
    }

    /** Rules: market: falls back to the web page; Cancel only closes the request dialog. */
    @Test
    public void storeFallsBackToWebAndCancelOnlyCloses() {
        start();
        handle(WEB, Intent.ACTION_VIEW);
        // checkActivities(true) makes startActivity throw for intents nothing resolves; only WEB
        // is registered, so the market intent fails and the recorded intent is the web fallback.
        shadowOf(app).checkActivities(true);
        menu(R.id.rate_app_menu_item);
        assertEquals(WEB, next().getDataString());

        menu(R.id.request_emoji_menu_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel must close the dialog without starting anything, unlike the positive button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertNull(next());
    }

    /** Rule: FeedbackActivity mails the developer (subject: app, version) or toasts; it always closes. */
    @Test
    public void feedbackMailsOrToastsAndFinishes() {
        Intent feedback = new Intent(app, FeedbackActivity.class);
        // With no mailto handler registered, the activity toasts no_mail_app, finishes and starts
        // nothing.
        FeedbackActivity noMail = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        assertEquals(app.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast());
        assertTrue(noMail.isFinishing());
        assertNull(shadowOf(noMail).getNextStartedActivity());

        String mailto = "mailto:" + app.getString(R.string.developer_email);
        // Registering a SENDTO handler for the developer address lets the second instance send
        // mail instead of toasting.
        handle(mailto, Intent.ACTION_SENDTO);
        FeedbackActivity withMail = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        Intent mail = shadowOf(withMail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(mailto, mail.getDataString());
        // The subject joins the app name and version with the word feedback; this test expects
        // version 1.4.
        assertEquals("Ochat Basic 1.4 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(withMail.isFinishing());
    }

    /** Rule: with Play services available, invite starts the invite chooser for result 100. */
    @Test
    public void inviteWithPlayServicesStartsChooser() throws Exception {
        start();
        // Reads the first element of the static array field zzx of class zzh and passes it to
        // getBytes of class zze to build a Signature. Both packages below are installed with that
        // signature and versionCode 12451000, which this test uses to make Play services count as
        // available.
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 12451000;
            info.signatures = new Signature[]{signature};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        menu(R.id.invite_friends_menu_item);
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // The invite flow starts a chooser for result with request code 100, wrapping a plain-text
        // send whose text includes the web link.
        assertEquals(100, invite.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, invite.intent.getAction());
        Intent send = invite.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(WEB));
    }

    /** An out-of-memory pack-details result offers a restart that relaunches via ProcessPhoenixActivity. */
    @Test
    public void outOfMemoryOffersRestart() {
        start();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent details = next();
        // A cancel result without the out-of-memory extra must show no snackbar.
        shadowOf(activity).receiveResult(details, PacksActivity.RESULT_CANCELED, new Intent());
        idle(100);
        assertNull(snackbarText());

        shadowOf(activity).receiveResult(details, PacksActivity.RESULT_CANCELED,
                new Intent().putExtra("out_of_memory_error_happened_key", true));
        idle(100);
        // Setting out_of_memory_error_happened_key to true on the result turns the same cancel
        // into a restart offer.
        assertEquals(app.getString(R.string.restart_app_message), snackbarText());
        TextView action = snackbar(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.restart_app_action), action.getText().toString());
        // The action starts ProcessPhoenixActivity carrying a splash-screen relaunch intent,
        // finishes this activity and kills the process, which ShadowProcess records.
        action.performClick();
        Intent phoenix = next();
        assertEquals(ProcessPhoenixActivity.class.getName(), phoenix.getComponent().getClassName());
        Intent relaunch = phoenix.getParcelableExtra("phoenix_restart_intent");
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The icon item opens FloatingIconActivity, toasts its name; 2 s later a tap target that opens it. */
    @Test
    public void floatingIconItemOpensToastsAndTapTargetLeadsToIt() {
        start();
        iconItem().performClick();
        assertEquals(FloatingIconActivity.class.getName(), next().getComponent().getClassName());
        // A long click only toasts the item's label; the hint is not yet shown because its delay
        // has not elapsed.
        iconItem().performLongClick();
        assertEquals(app.getString(R.string.floating_icon), ShadowToast.getTextOfLatestToast());
        assertNull(tapTarget());

        // Idling 2 s reaches the delayed hint, and showing it clears the educational-overlay flag.
        idle(2000);
        TapTargetView target = tapTarget();
        assertNotNull(target);
        assertFalse(IconPreferences.isEducationalOverlayNeeded(app));
        int[] at = new int[2];
        iconItem().getLocationOnScreen(at);
        // An ACTION_UP at the icon item's centre in screen coordinates counts as tapping the
        // target, and must open FloatingIconActivity just as a direct click does.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                at[0] + iconItem().getWidth() / 2f, at[1] + iconItem().getHeight() / 2f, 0));
        assertEquals(FloatingIconActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Rules: the tap target hides at resume once the icon is on, and shows only once. */
    @Test
    public void tapTargetHidesWhenIconIsOnAndShowsOnce() {
        start();
        idle(2000);
        assertTrue(tapTarget().isVisible());
        turnIconOn();
        // Pausing and resuming with the icon on removes the already visible hint.
        controller.pause().resume();
        assertNull(tapTarget());

        // Turning the top icon off and rebuilding the menu must not bring the hint back, because
        // it was already shown once.
        IconPreferences.setTopIconEnabled(app, false);
        activity.invalidateOptionsMenu();
        idle(3000);
        assertNull(tapTarget());
    }

    /** Rules: leaving before 2 s cancels the tap target; none while the icon is on. */
    @Test
    public void noTapTargetAfterEarlyLeaveOrWithIconOn() {
        start();
        // Pausing before 2 s cancels the pending hint, and the overlay flag stays set so the hint
        // can still appear later.
        controller.pause();
        idle(3000);
        assertNull(tapTarget());
        assertTrue(IconPreferences.isEducationalOverlayNeeded(app));

        // With the icon on, a resume and menu rebuild schedule no hint even after 3 s.
        turnIconOn();
        controller.resume();
        activity.invalidateOptionsMenu();
        idle(3000);
        assertNull(tapTarget());
    }
}
