/*
 * Checks a shop's comment list, reached from the shop details footer, and the writing screen it
 * opens. The list shows the StubServer's comments in order. The writing screen refuses text that
 * is too short and a zero score, each with a toast. A valid comment is stored on the server, sets
 * result code 10000, and shows first once the list gets that result. A film's list, opened with
 * type 2, shows only that film's comments. A second test posts with a camera photo that cannot be
 * read, and expects the post to fail and store nothing.
 */
package com.brinotra.activity.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.shop.ShopDetailsActivityTest;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shop's comments from its details' footer; writing one, with the empty text refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CommentListActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void theCommentsAreListedAndANewOneWithTextAndScoreJoinsThem() throws Exception {
		Screens.user("1");
		// Screens.user("1") logs in user 1001 of mall 1 before the first shop's details open.
		ShopDetailsActivity_v2 shop = ShopDetailsActivityTest.details(0);
		shop.findViewById(R.id.common_footer_details_comment_layout_v2).performClick();
		CommentListActivity comments = Screens.next(shop);
		Looping.until(() -> texts(comments.listView).contains("拿铁很好喝，环境也安静|"));
		// The seed data's order holds: 阿强 comes before 小红.
		assertTrue(texts(comments.listView).indexOf("阿强|") < texts(comments.listView).indexOf("小红|"));

		comments.findViewById(R.id.new_share).performClick();
		CommentActivity write = Screens.next(comments);
		View save = write.findViewById(R.id.new_share);
		// Saving with empty text is refused with the too-short toast.
		save.performClick();
		assertEquals("评论不能少于5个字哦...", ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.comment_content)).setText("   ");
		((RatingBar) write.findViewById(R.id.comment_mallcoolevel)).setRating(4);
		// Three spaces with a score still count as too short, so blank characters do not make up
		// the length.
		save.performClick();
		assertEquals("评论不能少于5个字哦...", ShadowToast.getTextOfLatestToast());
		((RatingBar) write.findViewById(R.id.comment_mallcoolevel)).setRating(0);
		((EditText) write.findViewById(R.id.comment_content)).setText("焦糖玛奇朵很香甜");
		// With enough text but a score of 0, the score toast shows instead.
		save.performClick();
		assertEquals("给评个分吧!", ShadowToast.getTextOfLatestToast());
		JSONArray stored = server.data.getJSONArray("comments");
		// Still four stored comments: none of the refused saves reached the server.
		assertEquals(4, stored.length());

		((RatingBar) write.findViewById(R.id.comment_mallcoolevel)).setRating(4.5f);
		// The 4.5-star rating is stored as score 9.0, twice the stars. The new entry joins the
		// text, rid 101, that score and the user's name.
		save.performClick();
		Looping.until(write::isFinishing);
		JSONObject added = stored.getJSONObject(4);
		assertEquals("焦糖玛奇朵很香甜 101 9.0 小明", added.getString("c") + " " + added.get("rid") + " " + added.get("s") + " " + added.get("n"));
		assertEquals(10000, shadowOf(write).getResultCode());
		// The list is handed request and result code 10000 by hand, which makes it reload with the
		// new comment at the top.
		comments.onActivityResult(10000, 10000, null);
		Looping.until(() -> texts(comments.listView).startsWith("小明|") && texts(comments.listView).contains("焦糖玛奇朵很香甜|"));

		// A film's comments, as the film's screen opens them (type 2), are its own.
		Intent film = new Intent().putExtra("rid", 101).putExtra("t", 2);
		// Built directly with rid 101 and t 2, without going through the film's screen.
		CommentListActivity filmComments = Robolectric.buildActivity(CommentListActivity.class, film).setup().visible().get();
		Looping.until(() -> texts(filmComments.listView).contains("特效震撼，值得二刷|"));
		assertTrue(!texts(filmComments.listView).contains("拿铁很好喝，环境也安静|"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aShortCommentWhosePhotoCannotBeReadIsNotPostedWithoutIt() throws Exception {
		Screens.user("1");
		// External storage is reported as mounted, so the screen can place the photo file under
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShopDetailsActivity_v2 shop = ShopDetailsActivityTest.details(0);
		shop.findViewById(R.id.common_footer_details_comment_layout_v2).performClick();
		CommentListActivity comments = Screens.next(shop);
		comments.findViewById(R.id.new_share).performClick();
		CommentActivity write = Screens.next(comments);
		write.findViewById(R.id.comment_takephoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent camera = shadowOf(write).getNextStartedActivity();
		// The camera app reports a photo but leaves a file that is no picture, where the screen made room for it.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Brinotra/img/weibo.jpg"))) {
			out.write("no picture".getBytes("UTF-8"));
		}
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, null);
		((EditText) write.findViewById(R.id.comment_content)).setText("不错");
		((RatingBar) write.findViewById(R.id.comment_mallcoolevel)).setRating(4);
		View save = write.findViewById(R.id.new_share);
		save.performClick();
		// The save button is disabled while posting, and being enabled again marks the end of the
		// attempt.
		Looping.until(save::isEnabled);
		// The post fails with a toast, no comment is added, and the screen stays open.
		assertEquals("评论失败", ShadowToast.getTextOfLatestToast());
		assertEquals(4, server.data.getJSONArray("comments").length());
		assertTrue(!write.isFinishing());
	}
}
