/*
 * Robolectric tests of MyAccountActivity's account list, each signing in one or more emails
 * through TestSupport before open() builds the activity, then driving the list and checking rows,
 * photos, preferences and the DataStore. The rows() and photo() helpers read rows through the
 * adapter or the visible children, always offset past header views. The remove() and pickAccount()
 * helpers replay the row menu and the add-account picker. All tests reach the same
 * AppController.getInstance() data, and each test uses its own email addresses.
 */
package com.dorlenex.inspot.main.view;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.account.MyAccountActivity;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CloudDto;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static com.dorlenex.inspot.main.view.UserDevicesJobsTest.confirm;
import static com.dorlenex.inspot.main.view.UserDevicesJobsTest.pick;
import static com.dorlenex.inspot.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: My Account against the server and sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountJobsTest {
    /**
     * Set only by open(), so it stays null in any test until open() runs.
     */
    private MyAccountActivity activity;
    /**
     * The account list found in open(), read by every helper.
     */
    private ListView list;

    /**
     * TestSupport.server() is called before each test, and later tests call it again to make a
     * request fail.
     */
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /**
     * Tests call signIn() first, so the accounts are already stored when setup() runs the activity
     * through create, start and resume.
     */
    private void open() {
        activity = Robolectric.buildActivity(MyAccountActivity.class, new Intent()).setup().get();
        list = activity.findViewById(R.id.my_account_list);
    }

    @Test
    public void listsTheAccountsWithTheActiveMarkedAndTheirPhotos() {
        signIn("acc-list-1@example.com");
        signIn("acc-list-2@example.com");
        open();
        // The second sign-in is the active account and is listed last, marked " *" by rows().
        assertEquals(List.of("acc-list-1@example.com", "acc-list-2@example.com *"), rows());
        // photo() idles 100 ms on each call, so waitFor keeps advancing the looper until both rows
        // show the 96 pixel bitmap.
        waitFor("both photos", () -> photo(0) && photo(1));
        // The key is the email plus "_google_photo"; the "" default makes the next check fail when
        // nothing was kept.
        String kept = AppController.getInstance().getSharedPreferences().getString("acc-list-1@example.com_google_photo", "");
        assertTrue(kept.contains("/picture/"));
    }

    @Test
    public void aRecycledRowDropsThePhotoOfItsFormerAccount() {
        signIn("acc-recycle-1@example.com");
        // An account whose photo cannot be had: its token is not the server's.
        AppController.getInstance().getDataStore().saveAccount(
                new Account("acc-recycle-2@example.com", "stale", new Cloud("stale-cloud")), false);
        open();
        waitFor("the photo", () -> photo(0));
        // The first account's row sits at adapter position getHeaderViewsCount(), so subtracting
        // the first visible position gives its child index.
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // This rebinds the first row's view to the next position, the stale-token account, the way
        // the list recycles a scrolled-out row.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list);
        Drawable shown = ((CircleImageView) row.findViewById(R.id.profile_image)).getDrawable();
        // Any drawable except the first account's 96 pixel bitmap passes, so the recycled row must
        // not keep the earlier photo.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 96);
    }

    @Test
    public void aTapSwitchesTheActiveAccountAndTheDashboardShowsItsCloud() {
        Account first = signIn("acc-switch-1@example.com");
        // A device on the first account's cloud, created before the switch, so that cloud has
        // content when the dashboard loads it.
        TestSupport.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .createNetworkDevice(first.getToken(), new AddDeviceDto("SWITCH000001", first.getCloud().getUid()), cb));
        // The cloud name is read from the server now and later compared with the dashboard text.
        String name = TestSupport.<DataJson<CloudDto>>send(cb -> AppController.getInstance().getCloudRest()
                .getCloud(first.getToken(), first.getCloud().getUid(), cb)).getData().getName();
        signIn("acc-switch-2@example.com");
        // commit() writes the country preference synchronously, so it is stored before the
        // activity opens.
        AppController.getInstance().getSharedPreferences().edit().putString("country_iso", "SK").commit();
        open();
        // By the assertion below, the click at position 1 is expected to select the first
        // signed-in account, not the active second one.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // A successful switch ends with the activity finishing.
        waitFor("back to the dashboard", () -> activity.isFinishing());
        assertEquals(first.getEmail(), AppController.getInstance().getDataStore().getActiveAccount().getEmail());

        // A fresh dashboard must show the cloud name of the newly active account.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("the cloud", () -> name.equals(((TextView) dashboard.findViewById(R.id.dashboard_cloud_name_txt)).getText().toString()));
    }

    @Test
    public void aFailedSignInShowsWhyAndTheScreenStays() {
        signIn("acc-fail-1@example.com");
        signIn("acc-fail-2@example.com");
        open();
        // Both photos are loaded before the failure is armed, so no photo request is left to take
        // the failed answer.
        waitFor("both photos", () -> photo(0) && photo(1));
        // The next request, the sign-in started by the click, is set to answer with status 500.
        TestSupport.server().failNext(500);
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Authentication failed : SUN_ERR_SERVER",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // On a failed switch the activity stays open and the active account is not replaced.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addSignsInANewEmailAndRefusesAStoredOne() {
        signIn("acc-add-1@example.com");
        open();
        assertEquals(List.of("acc-add-1@example.com *"), rows());
        // A new email is added as the last row and becomes active, while the screen stays open.
        pickAccount("acc-add-2@example.com");
        waitFor("the new account", () -> rows().equals(List.of("acc-add-1@example.com", "acc-add-2@example.com *")));
        assertEquals("acc-add-2@example.com", AppController.getInstance().getDataStore().getActiveAccount().getEmail());
        assertFalse(activity.isFinishing());

        // Picking an email that is already stored shows the exists message and adds no row.
        pickAccount("acc-add-1@example.com");
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.my_account_email_exist_message),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(2, rows().size());
    }

    @Test
    public void removeSwitchesToANeighbourAndTheLastOneLeavesTheApp() {
        Account first = signIn("acc-remove-1@example.com");
        Account second = signIn("acc-remove-2@example.com");
        open();
        // Removing the active second row makes its neighbour, the first account, active.
        remove(1);
        waitFor("the neighbour signed in", () -> rows().equals(List.of("acc-remove-1@example.com *")));
        DataStore store = AppController.getInstance().getDataStore();
        assertEquals(first.getEmail(), store.getActiveAccount().getEmail());
        // The removed account's cloud is dropped from the DataStore as well.
        assertNull(store.getCloud(second.getCloud().getUid()));

        // Removing the only remaining account starts IntroActivity with EXIT set and
        // FLAG_ACTIVITY_CLEAR_TOP, and also drops its cloud.
        remove(0);
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(store.getCloud(first.getCloud().getUid()));
    }

    // ---- helpers ----

    private void remove(int index) {
        // The index is an account index: header count added and first visible position subtracted
        // to reach the child view.
        list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition())
                .findViewById(R.id.my_account_row_item_more_btn).performClick();
        // pick() and confirm() from UserDevicesJobsTest act on the latest popup window and latest
        // dialog, so the order here is fixed.
        pick(activity.getString(R.string.my_account_menu_remove));
        confirm();
        // Idling lets the posted removal and any following sign-in run before the caller checks
        // the list.
        shadowOf(getMainLooper()).idle();
    }

    /** The add button, then the Google account picker answered with the email (the person's part). */
    private void pickAccount(String email) {
        activity.findViewById(R.id.add_account_floating_btn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The add button starts the picker for a result, so the intent is taken from the pending
        // results and answered below.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The reply carries the chosen email under AccountManager.KEY_ACCOUNT_NAME with RESULT_OK,
        // as the account picker returns it.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    /** Each row's email, with " *" when it is marked active. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Positions start after the headers, since getCount() on the list's adapter includes them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row for each position, so rows off screen are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.my_account_adapter_item_email)).getText()
                    + (row.findViewById(R.id.my_account_adapter_item_selected).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    /**
     * Whether the row shows the stand-in's 96 pixel picture rather than the layout's 40 pixel
     * placeholder. Also lets 100 ms pass: Volley's ImageLoader hands its bitmaps over in batches.
     */
    private boolean photo(int index) {
        // The looper clock moves forward 100 ms on every call, so polling this helper lets pending
        // image deliveries happen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlike rows(), this reads the view actually on screen, which is where a loaded image is
        // set.
        View row = list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
        Drawable shown = ((CircleImageView) row.findViewById(R.id.profile_image)).getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 96;
    }
}
