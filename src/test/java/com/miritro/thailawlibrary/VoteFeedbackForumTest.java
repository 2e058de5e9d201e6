package com.miritro.thailawlibrary;

import static com.miritro.thailawlibrary.TestSupport.app;
import static com.miritro.thailawlibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.miritro.rest.RestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class VoteFeedbackForumTest extends TestSupport.ShopTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5c1e2a7b9d0f4e11");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment openTab(int index) {
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs what the tab switch posted, so the returned fragment has its view.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted, such as the request it starts or the dialog it
        // dismisses.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void voteTabListsTheBooksWithStarsAndVotesOncePerDay() {
        Vote vote = (Vote) openTab(2);
        ListView list = (ListView) vote.getView().findViewById(R.id.listView);
        List<Map<String, String>> books = new ArrayList<>(shop.newBooks());
        // The expected order is by vote count, highest first, matching the list.
        books.sort((a, b) -> Integer.parseInt(b.get("vote_count")) - Integer.parseInt(a.get("vote_count")));
        waitFor("the new books", () -> list.getAdapter().getCount() == books.size());
        for (int i = 0; i < books.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(books.get(i).get("name"), ((TextView) row.findViewById(R.id.txtBookTitle)).getText().toString());
            assertEquals(books.get(i).get("vote_count"), ((TextView) row.findViewById(R.id.txtScore)).getText().toString());
            int stars = 0;
            for (int id : new int[] { R.id.imgStar1, R.id.imgStar2, R.id.imgStar3 }) {
                stars += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // Stars go to the first three rows: 3 for row 0, 2 for row 1, 1 for row 2 and none
            // from row 3 on, per max(0, 3 - i).
            assertEquals(Math.max(0, 3 - i), stars);
        }

        Map<String, String> last = books.get(books.size() - 1);
        // Voting for the least-voted book asks for confirmation naming the book.
        list.performItemClick(null, books.size() - 1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(last.get("name"), shadowOf(confirm).getMessage().toString());
        clickPositive(confirm);
        // The completion message carries the old count plus one, and the reloaded list shows it on
        // the same row.
        int votes = Integer.parseInt(last.get("vote_count")) + 1;
        waitFor("the vote", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(activity.getString(R.string.vote_complete_message, String.valueOf(votes)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("the reloaded list", () -> String.valueOf(votes).equals(
                ((TextView) list.getAdapter().getView(books.size() - 1, null, list).findViewById(R.id.txtScore)).getText().toString()));

        // A second vote in the same test, on another book, is refused with the retry title and a
        // message holding a time in yyyy-MM-dd HH:mm form.
        list.performItemClick(null, 0, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        clickPositive(again);
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != again);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.vote_retry), shadowOf(retry).getTitle().toString());
        assertTrue(shadowOf(retry).getMessage().toString().matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));

        // A 200 reply whose result is fail, fed straight to the callback, must end in the
        // connection error toast.
        vote.onRequestFinish(RestClient.RequestMethod.POST, 200, "OK", "{\"result\": \"fail\"}");
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the wait below sees only the new one; with the shop stopped the
        // vote gets no answer and ends in the same toast.
        ShadowToast.reset();
        shop.stop();
        list.performItemClick(null, 1, 0);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        waitFor("no answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackChecksItsFieldsThenReachesTheServer() {
        Feedback feedback = (Feedback) openTab(3);
        EditText message = (EditText) feedback.getView().findViewById(R.id.edtMessage);
        EditText email = (EditText) feedback.getView().findViewById(R.id.edtEmail);

        // Sending with an empty message only shows the enter-message toast.
        shadowOf(activity).clickMenuItem(9001);
        assertEquals(activity.getString(R.string.please_enter_message), ShadowToast.getTextOfLatestToast());
        message.setText("Please add the land code.");
        // An address without a domain is refused before anything reaches the shop.
        email.setText("reader@");
        shadowOf(activity).clickMenuItem(9001);
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(shop.feedback().isEmpty());

        // Offline, sending shows the connection error.
        TestSupport.setOnline(false);
        email.setText("reader@example.org");
        shadowOf(activity).clickMenuItem(9001);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        TestSupport.setOnline(true);
        shadowOf(activity).clickMenuItem(9001);
        // Success is detected by the message field being cleared; the shop then holds one entry
        // with message, email and client android, and the email is kept in preferences.
        waitFor("the answer", () -> message.getText().length() == 0);
        assertEquals(activity.getString(R.string.finish), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shop.feedback().size());
        assertEquals("Please add the land code.", shop.feedback().get(0).get("message"));
        assertEquals("reader@example.org", shop.feedback().get(0).get("email"));
        assertEquals("android", shop.feedback().get(0).get("client"));
        assertEquals("reader@example.org", activity.getSharedPreferences("USER_EMAIL_PREF", 0).getString("USER_EMAIL_KEY", null));
    }

    @Test
    public void answersThatComeAfterTheScreensAreGoneReachNoneOfThem() throws Exception {
        // HeldShop stops the shop and binds its ports itself, so requests connect but get no
        // answer until release; closing frees the ports.
        try (TestSupport.HeldShop held = new TestSupport.HeldShop(shop)) {
            Vote vote = (Vote) openTab(2);
            // The vote tab shows a loading dialog while its request waits.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            Feedback feedback = (Feedback) openTab(3);
            EditText message = (EditText) feedback.getView().findViewById(R.id.edtMessage);
            message.setText("Please add the land code.");
            shadowOf(activity).clickMenuItem(9001);
            controller.pause().stop().destroy();
            // Destroying the activity must dismiss the loading dialog.
            assertFalse(loading.isShowing());

            // After release both requests get an empty 500; once the fetch has ended and the field
            // is cleared, a 500 is also fed to the old vote fragment, and no toast may appear.
            held.release();
            waitFor("the answers", () -> !app().getDataFetcher().isFetchingNewBooks() && message.getText().length() == 0);
            vote.onRequestFinish(RestClient.RequestMethod.POST, 500, "Error", "");
            TestSupport.run(100);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void forumOpensItsPageAndKeepsOnlyForumLinksInside() {
        Forum forum = (Forum) openTab(4);
        forum.getView().findViewById(R.id.btnOpenForum).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumActivity.class.getName(), intent.getComponent().getClassName());

        ForumActivity forumActivity = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        WebView web = (WebView) forumActivity.findViewById(R.id.webView);
        String forumUrl = shadowOf(web).getLastLoadedUrl();
        // The forum page loads over http, and the ad view is hidden.
        assertTrue(forumUrl.startsWith("http://"));
        assertEquals(View.GONE, ((AdView) forumActivity.findViewById(R.id.adView)).getVisibility());

        String topic = forumUrl + "/topic/12";
        // A link under the forum URL is loaded in the same web view and starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, topic));
        assertEquals(topic, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(forumActivity).getNextStartedActivity());

        // Any other link becomes an ACTION_VIEW intent while the web view stays on the topic.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://law.example.org/act"));
        Intent outside = shadowOf(forumActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://law.example.org/act", outside.getDataString());
        assertEquals(topic, shadowOf(web).getLastLoadedUrl());

        // Offline, even a forum link is not loaded: a connection error toast shows and the
        // activity stays open.
        TestSupport.setOnline(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, forumUrl + "/topic/13"));
        assertEquals(forumActivity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(topic, shadowOf(web).getLastLoadedUrl());
        assertFalse(forumActivity.isFinishing());
    }
}
