/*
 * Tests of the Facebook share and like flows. The Login activity opens a feed WebDialog at setup,
 * and closing it without posting shows a reminder toast, finishes the screen and leaves no stored
 * post id. The like and share dialogs of FacebookClass appear one after the other, and the screen
 * finishes once both are closed.
 */
package org.galnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.example.hotline81_pwc.fb.Login;
import com.example.hotline81_pwc.ui.FacebookClass;
import com.example.hotline81_pwc.ui.OpenActivity;
import com.example.hotline81_pwc.ui.OpenActivityFB;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends AppTest {

	@Test
	public void shareLogsInThenOffersTheFeedDialogAndNothingIsPosted() {
		OpenActivity open = Robolectric.buildActivity(OpenActivity.class).setup().get();
		open.findViewById(R.id.FBLikeButton).performClick();
		Intent login = nextActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		Login fb = Robolectric.buildActivity(Login.class, login).setup().get();
		// The feed dialog is already showing right after setup, with no click needed on the login
		// screen.
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed instanceof WebDialog);
		assertTrue(feed.isShowing());
		feed.dismiss();
		// The toast and the finish happen in posted work, so the looper is idled after dismiss.
		idle();
		assertTrue(toast().startsWith("提醒您，您的贈點動作未完成"));
		assertTrue(fb.isFinishing());
		assertEquals("", prefs.getString("FB_SHARE_POST_ID", ""));
		// After the first share, the open screen's button goes straight to the feed dialog instead
		// of starting the login screen.
		OpenActivityFB after = Robolectric.buildActivity(OpenActivityFB.class).setup().get();
		after.findViewById(R.id.FBLikeButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	@Test
	public void likeAndShareDialogsFollowEachOther() {
		ActivityController<FacebookClass> c = Robolectric.buildActivity(FacebookClass.class).setup();
		Dialog like = ShadowDialog.getLatestDialog();
		assertTrue(like.findViewById(R.id.mybrowser) != null);
		like.dismiss();
		idle();
		// The share dialog is a different instance that appears only after the like dialog closes.
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share != like && share.isShowing());
		share.dismiss();
		idle();
		assertTrue(c.get().isFinishing());
		// The reminder toast is checked only after the screen has been paused, stopped and
		// destroyed.
		c.pause().stop().destroy();
		assertTrue(toast().startsWith("提醒您，您的贈點動作未完成"));
	}
}
