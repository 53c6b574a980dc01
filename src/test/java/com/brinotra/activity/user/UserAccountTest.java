/*
 * Checks the user tab and the account screens through Robolectric against a StubServer rule whose
 * users, smsCodes and feedbacks data the tests read. Each test sets the login state with Screens,
 * opens screens by tapping, and fills forms with submit(), which types into fields and taps the
 * title bar's right button. Because screens are driven by hand, a finished screen's result is
 * passed up with Screens.result, and the screen after a server reply is taken with nextAfterReply.
 * The SMS flows read the code the server stored for a phone with code(), and receiveSms() puts it
 * in the phone's inbox. A @Before step binds SMSService before any test.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.service.SMSService;
import com.brinotra.stub.StubServer;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.webview.RegisterPactWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab and the account screens: log in, register, reset the password, account, edits, about, feedback. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	@Rule
	public final StubServer server = new StubServer();
	/**
	 * The application whose shadow binds services and whose content resolver receives the stubbed
	 * SMS inbox.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Robolectric hands a null binder to bindService: the code screens get the project's own SMSService. */
	@Before
	public void bindSmsService() {
		// When bindService names SMSService, the binder handed back is the one the service's own
		// onBind returns.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SMSService.class),
				Robolectric.setupService(SMSService.class).onBind(null));
	}

	@Test
	public void logInFromTheUserTabAndTheTabShowsTheUser() throws Exception {
		LocalData local = Screens.guest("1");
		// The controller is kept so the main screen can be destroyed at the end of the test.
		ActivityController<MainActivityV2> started = Robolectric.buildActivity(MainActivityV2.class).setup().visible();
		MainActivityV2 main = started.get();
		View tab = userTab(main, "登录/注册|");
		tab.findViewById(R.id.my_promotion_layout_v2).performClick();
		LoginActivity login = Screens.next(main);
		// The phone number and password log in as server user 1001, whose token must then be
		// stored locally.
		submit(login, R.id.name, "13800138000", R.id.pass, "123456");
		Looping.until(login::isFinishing);
		// A successful login finishes with result code 1000.
		assertEquals(1000, shadowOf(login).getResultCode());
		assertEquals(user("1001").getString("token"), local.getUserToken());
		Looping.until(() -> texts(tab).contains("小明|"));
		// The tab's receiver unregistered itself on the broadcast: closing the main screen doesn't do it again.
		started.destroy();
	}

	@Test
	public void logInRefusesEmptyOrShortFieldsAndShowsTheServersMessage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each call checks one rule: a blank name, a name too short, an empty password, then a
		// password too short. These are field errors shown without any server reply.
		assertEquals("用户名不能为空", submit(login, R.id.name, " ", R.id.pass, "123456"));
		assertEquals("数字，字母，下划线和中文，长度为2-20位", submit(login, R.id.name, "a", R.id.pass, "123456"));
		assertEquals("密码不能为空", submit(login, R.id.name, "小明", R.id.pass, ""));
		assertEquals("密码长度应在6-20位之间", submit(login, R.id.name, "小明", R.id.pass, "12345"));
		submit(login, R.id.name, "小明", R.id.pass, "654321");
		// A wrong password reaches the server, whose message comes back as a toast. The screen
		// stays open and no token is stored.
		Looping.until(() -> "登录的用户名和密码错误,请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", new LocalData(app).getUserToken());
	}

	@Test
	public void registerWithTheSmsCodeLogsTheNewUserIn() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.register_lin).performClick();
		RegisterPhoneActivity phone = Screens.next(login);
		Looping.until(() -> !phone.findViewById(R.id.loadingpage).isShown());
		phone.findViewById(R.id.pact_lin).performClick();
		RegisterPactWebViewActivity pact = Screens.next(phone);
		// The agreement page is loaded from the server's URL. The page itself is then fetched over
		// the connection to check its content.
		String page = shadowOf((WebView) pact.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(server.url() + "/help/register-pact.html", page);
		assertTrue(new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A").next().contains("用户服务协议"));

		// An already registered phone is refused with the server's answer shown as the field's
		// error.
		assertEquals("该手机号已注册", submitAndWait(phone, R.id.phone, "13800138000"));
		submit(phone, R.id.phone, "13900139000");
		RegisterKeyActivity key = nextAfterReply(phone);
		TextView resend = (TextView) key.findViewById(R.id.sms);
		// The resend button is disabled from the start, and its label soon shows a count starting
		// with 5.
		assertFalse(resend.isEnabled());
		Looping.until(() -> !resend.isEnabled() && resend.getText().toString().contains("(5"));
		assertEquals("验证码错误", submitAndWait(key, R.id.key, "0"));
		// The code arrives by SMS, and the key screen fills its field from the inbox without
		// typing.
		receiveSms(code("13900139000"));
		Looping.until(() -> code("13900139000").equals(text(key, R.id.key)));
		key.findViewById(R.id.new_share).performClick();
		RegisterActivity register = nextAfterReply(key);
		assertEquals("密码长度应在6-20位之间", submit(register, R.id.pass, "12345"));
		submit(register, R.id.pass, "secret1");
		Looping.until(register::isFinishing);

		assertEquals(1000, shadowOf(register).getResultCode());
		JSONArray users = server.data.getJSONArray("users");
		// The new user is the last entry in the server's users. Its password is stored as
		// Common.md5shot of the typed one.
		JSONObject created = users.getJSONObject(users.length() - 1);
		assertEquals("13900139000", created.getString("mb"));
		assertEquals(Common.md5shot("secret1"), created.getString("p"));
		assertEquals(created.getString("token"), new LocalData(app).getUserToken());
	}

	@Test
	public void resetThePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.find).performClick();
		FindPwdPhoneActivity phone = Screens.next(login);
		assertEquals("该手机号未注册", submitAndWait(phone, R.id.phone, "13900139000"));
		submit(phone, R.id.phone, "13800138000");
		FindPwdKeyActivity key = nextAfterReply(phone);
		assertEquals("验证码错误", submitAndWait(key, R.id.key, "0"));
		submit(key, R.id.key, code("13800138000"));
		FindPwdActivity reset = nextAfterReply(key);
		submit(reset, R.id.pass, "654321");
		Looping.until(reset::isFinishing);
		// Results are handed back down the stack, from the new password screen to the login
		// screen. The login screen then finishes with LOGIN_OK.
		Screens.result(key, reset);
		Screens.result(phone, key);
		Screens.result(login, phone);
		assertEquals(LoginActivity.LOGIN_OK, shadowOf(login).getResultCode());
		assertEquals(user("1001").getString("token"), new LocalData(app).getUserToken());

		// After logging out, the old password fails and only the new one logs in.
		new LocalData(app).exitLogin();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(again, R.id.name, "13800138000", R.id.pass, "123456");
		Looping.until(() -> "登录的用户名和密码错误,请重试".equals(ShadowToast.getTextOfLatestToast()));
		submit(again, R.id.name, "13800138000", R.id.pass, "654321");
		Looping.until(again::isFinishing);
	}

	@Test
	public void theKeyboardsDoneOnTheResetCodeOpensTheNewPassword() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.find).performClick();
		FindPwdPhoneActivity phone = Screens.next(login);
		submit(phone, R.id.phone, "13800138000");
		FindPwdKeyActivity key = nextAfterReply(phone);
		TextView field = (TextView) key.findViewById(R.id.key);
		field.setText(code("13800138000"));
		// The keyboard's Done on the code field submits it just as the title button does.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(FindPwdActivity.class, nextAfterReply(key).getClass());
	}

	@Test
	public void accountShowsTheUserAndLogOutShowsTheTabLoggedOut() throws Exception {
		LocalData local = Screens.user("1");
		MainActivityV2 main = Screens.main();
		View tab = userTab(main, "小明|");
		ImageView avatar = (ImageView) tab.findViewById(R.id.my_avatar_v2);
		// The avatar is the server's image, checked by its width of 32 px.
		Looping.until(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 32);
		AccountActivity account = account(main);
		// The phone is masked, with its middle five digits shown as stars.
		assertEquals("王明|先生|小明|138*****000", shown(account));

		// The title button logs out: the account screen finishes and the local token is cleared.
		// The tab shows the logged-out text only after the result reaches the main screen.
		account.findViewById(R.id.new_share).performClick();
		assertTrue(account.isFinishing());
		assertEquals("", local.getUserToken());
		Screens.result(main, account);
		Looping.until(() -> texts(main.findViewById(R.id.user)).contains("登录/注册|"));
	}

	@Test
	public void aChosenPictureBecomesTheAvatar() throws Exception {
		Screens.user("1");
		AccountActivity account = account(Screens.main());
		account.findViewById(R.id.account_img_rel).performClick();
		// Item 1 of the dialog picks a picture from the gallery.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A picked image leads to a crop request. The crop's 200×200 bitmap in the "data" extra is
		// what gets uploaded.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(account).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

		// Once the upload is done, the user's avatar "a" holds an address under the upload path.
		Looping.until(() -> user("1001").getString("a").startsWith("http://img.shopcenter.example/upload/mc/"));
		// Strips everything up to the last slash and from the first dot on. For example,
		// ".../mc/ab12.jpg" becomes "ab12". The test then waits for a request whose path contains
		// that name.
		String name = user("1001").getString("a").replaceAll(".*/|\\..*", "");
		Looping.until(() -> server.requests.stream().anyMatch(path -> path.contains(name)));
		assertEquals(AccountActivity.MODIFY, shadowOf(account).getResultCode());
	}

	@Test
	public void nameNicknameGenderAndPasswordChangesAreSaved() throws Exception {
		LocalData local = Screens.user("1");
		AccountActivity account = account(Screens.main());

		account.findViewById(R.id.account_name_rel).performClick();
		ModifyNameActivity name = Screens.next(account);
		// The name screen's title is checked before its empty-name refusal.
		assertEquals("设置姓名", text(name, R.id.text));
		assertEquals("用户名不能为空", submit(name, R.id.name, ""));
		submit(name, R.id.name, "李雷");
		Looping.until(name::isFinishing);
		Screens.result(account, name);

		account.findViewById(R.id.account_nick_rel).performClick();
		ModifyNickNameActivity nick = Screens.next(account);
		submit(nick, R.id.nick, "阿明");
		Looping.until(nick::isFinishing);
		Screens.result(account, nick);

		account.findViewById(R.id.account_sex_rel).performClick();
		ModifyGenderActivity gender = Screens.next(account);
		// ms_rel selects the gender shown as 女士, which is stored as g 2 on the server and locally.
		gender.findViewById(R.id.ms_rel).performClick();
		gender.findViewById(R.id.new_share).performClick();
		Looping.until(gender::isFinishing);
		Screens.result(account, gender);

		assertEquals("李雷|女士|阿明|138*****000", shown(account));
		JSONObject user = user("1001");
		assertEquals("李雷|阿明|2", user.getString("n") + "|" + user.getString("nn") + "|" + user.getInt("g"));
		assertEquals("李雷|阿明|2", local.getUserName() + "|" + local.getUserNick() + "|" + local.getUserSex());

		account.findViewById(R.id.account_pass_rel).performClick();
		ModifyPwdActivity password = Screens.next(account);
		submit(password, R.id.old_pass, "000000", R.id.new_pass, "abcdef");
		// A wrong old password is refused by the server with a toast. The right one saves the new
		// password's md5shot hash.
		Looping.until(() -> "您输入的密码与账户密码不一致，请重试".equals(ShadowToast.getTextOfLatestToast()));
		submit(password, R.id.old_pass, "123456", R.id.new_pass, "abcdef");
		Looping.until(password::isFinishing);
		assertEquals(Common.md5shot("abcdef"), user("1001").getString("p"));
	}

	@Test
	public void theBoundPhoneChangesOnlyWithTheRightCode() throws Exception {
		LocalData local = Screens.user("1");
		// The local phone is set so the unchanged value can be checked after the refused code.
		local.setUserPhone("13800138000");
		AccountActivity account = account(Screens.main());
		account.findViewById(R.id.account_phone_rel).performClick();
		ModifyBindPhoneActivity bind = Screens.next(account);
		assertEquals("该手机号已注册", submitAndWait(bind, R.id.new_phone, "13800138000"));
		submit(bind, R.id.new_phone, "13700137000");
		ModifyBindPhoneKeyActivity key = nextAfterReply(bind);
		submit(key, R.id.key, "0");
		// A wrong code is refused with a toast, and the local phone stays unchanged.
		Looping.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("验证码已过有效期"));
		assertEquals("13800138000", local.getUserPhone());
		submit(key, R.id.key, code("13700137000"));
		Looping.until(key::isFinishing);
		// The key screen's result finishes the bind screen as well. Its result then reaches the
		// account screen, which shows the new masked phone.
		Screens.result(bind, key);
		assertTrue(bind.isFinishing());
		Screens.result(account, bind);

		assertEquals("王明|先生|小明|137*****000", shown(account));
		assertEquals("13700137000", local.getUserPhone());
		assertEquals("13700137000", user("1001").getString("mb"));
	}

	@Test
	public void aPhoneCodeTypedWithATrailingSpaceBindsTheNewPhone() throws Exception {
		Screens.user("1");
		AccountActivity account = account(Screens.main());
		account.findViewById(R.id.account_phone_rel).performClick();
		ModifyBindPhoneActivity bind = Screens.next(account);
		submit(bind, R.id.new_phone, "13700137000");
		ModifyBindPhoneKeyActivity key = nextAfterReply(bind);
		// The code with a trailing space is still accepted, and the phone is bound.
		submit(key, R.id.key, code("13700137000") + " ");
		Looping.until(key::isFinishing);
		assertEquals("13700137000", user("1001").getString("mb"));
	}

	@Test
	public void aboutShowsTheVersionAndFeedbackIsSent() throws Exception {
		Screens.guest("1");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		Looping.until(() -> main.findViewById(R.id.more_about_layout_v2) != null);
		main.findViewById(R.id.more_about_layout_v2).performClick();
		AboutActivity_v2 about = Screens.next(main);
		assertTrue(texts(about.getWindow().getDecorView()).contains(Common.getAppName(about) + "|Version 1.0|"));

		about.findViewById(R.id.about_feedback_v2).performClick();
		FeedBackActivity_v2 feedback = Screens.next(about);
		// Empty feedback is refused on the field. Sent feedback empties the field and is stored as
		// the server's first feedback.
		assertEquals("请在这里填入反馈的内容!", submit(feedback, R.id.feedback_content_v2, ""));
		submit(feedback, R.id.feedback_content_v2, "希望停车场有导航");
		Looping.until(() -> "谢谢你提的宝贵意见！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(feedback, R.id.feedback_content_v2));
		JSONArray sent = server.data.getJSONArray("feedbacks");
		assertEquals("希望停车场有导航", sent.getJSONObject(0).getString("c"));
	}

	// ---- helpers ----

	/** Shows the user tab and waits until it shows the text shown. */
	private static View userTab(MainActivityV2 main, String shown) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		// Tab 3 shows the user tab, and the wait on the expected text lets the tab reflect the
		// login state before it is used.
		View tab = main.findViewById(R.id.user);
		Looping.until(() -> texts(tab).contains(shown));
		return tab;
	}

	/** The login screen as the user tab opens it for a guest of mall 1. */
	private static LoginActivity loginScreen() throws Exception {
		Screens.guest("1");
		MainActivityV2 main = Screens.main();
		userTab(main, "登录/注册|").findViewById(R.id.my_avatar_layout_v2).performClick();
		return Screens.next(main);
	}

	/** The account screen as the logged-in user tab opens it, once it shows the user. */
	private static AccountActivity account(MainActivityV2 main) throws Exception {
		userTab(main, "小明|").findViewById(R.id.my_info_edit_v2).performClick();
		AccountActivity account = Screens.next(main);
		Looping.until(() -> !account.findViewById(R.id.loadingpage).isShown());
		return account;
	}

	/** Types each (field id, text) pair, taps the title bar's right button; returns the first error shown on them. */
	private static String submit(Activity screen, Object... fields) {
		// Fields come in (id, text) pairs. Old errors are cleared so that only errors from this
		// tap are read.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
			((TextView) screen.findViewById((Integer) fields[i])).setError(null);
		}
		screen.findViewById(R.id.new_share).performClick();
		String error = null;
		// The pairs are walked backwards, so the earliest field with an error wins. If neither
		// name nor pass has an error, null is returned.
		for (int i = fields.length - 2; i >= 0; i -= 2) {
			CharSequence shown = ((TextView) screen.findViewById((Integer) fields[i])).getError();
			error = shown != null ? shown.toString() : error;
		}
		return error;
	}

	/** As submit, then waits for the server's answer to show as the field's error. */
	private static String submitAndWait(Activity screen, int field, String text) throws Exception {
		submit(screen, field, text);
		TextView view = (TextView) screen.findViewById(field);
		// Server answers arrive later than local checks, so this waits for the error to appear.
		Looping.until(() -> view.getError() != null);
		return view.getError().toString();
	}

	/** The account screen's name, gender, nickname and phone. */
	private static String shown(AccountActivity account) {
		return text(account, R.id.account_name) + "|" + text(account, R.id.account_sex) + "|" + text(account, R.id.account_nick) + "|"
				+ text(account, R.id.account_phone);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen that from opens once a server reply arrives. */
	private static <T extends Activity> T nextAfterReply(Activity from) throws Exception {
		// The intent is only peeked, so Screens.next can still take it once a reply has started
		// the screen.
		Looping.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Screens.next(from);
	}

	/** The SMS code the server last sent to phone, once sent. */
	private String code(String phone) throws Exception {
		// Waits until the server has stored a code for that phone, then reads it.
		Looping.until(() -> server.data.getJSONObject("smsCodes").has(phone));
		return server.data.getJSONObject("smsCodes").getString(phone);
	}

	/** The phone's inbox gets the server's SMS with code, and the SMS provider tells its observers. */
	private void receiveSms(String code) {
		RoboCursor inbox = new RoboCursor();
		// The inbox cursor has a single body column with one message holding the code.
		inbox.setColumnNames(Arrays.asList("body"));
		inbox.setResults(new Object[][] { { "尊敬的用户,你的验证码是:" + code + ",有效时间是30分钟" } });
		shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
		// The change is reported on the parent sms URI, so observers registered there re-read the
		// inbox.
		app.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
	}

	private JSONObject user(String id) throws Exception {
		JSONArray users = server.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			// Searches users by "u" and returns the live object. Returns null when no user has
			// that id.
			if (users.getJSONObject(i).getString("u").equals(id)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}
}
