/*
 * Links a cinema membership card through an OAuth-style flow and stores the card details locally.
 * onCreate loads the authorization page in a WebView. When a page whose URL contains redirect_uri
 * starts, the code finishes on an "access_denied" error or takes the "code" parameter, signs it
 * and fetches an access token on a background thread. The token reply reaches mHandler as
 * GET_TOKEN, which saves the token and expiry and requests card details through WebAPI. That reply
 * arrives as CARD_INFO, whose data is saved before the activity finishes, with result PAYMENT on
 * success.
 */
package com.brinotra.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class VipPaymentWebViewActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Result code passed to setResult once the card details are saved.
	 */
	public static final int PAYMENT = 100;
	private WebView webView;
	private LoadingDialog dialog;

	private LinearLayout back;

	/**
	 * OAuth parameters sent to the authorization and token endpoints; redirect_uri is also the
	 * marker that onPageStarted searches page URLs for.
	 */
	private String client_id = "YOUR_CLIENT_ID";
	private String redirect_uri = "http://www.shopping-portal.example";
	private String grant_type = "authorization_code";
	private String response_type = "code";
	private String state = "xyz";
	/**
	 * Authorization code taken from the latest redirect URL.
	 */
	private String code = "";

	private String format;
	/**
	 * Key mixed into the token request signature in onPageStarted; set in onCreate.
	 */
	private String authCode;

	/**
	 * sid is posted to the card detail API and cinema_id is appended to the authorize URL; both
	 * default to -1 when the extra is missing.
	 */
	private int sid;
	private int cinema_id;

	/**
	 * Container made visible once the token exchange begins.
	 */
	private LinearLayout lin;

	/**
	 * Message codes that mHandler switches on: CARD_INFO for the card-detail reply, GET_TOKEN for
	 * the token reply.
	 */
	private final int CARD_INFO = 0;
	private final int GET_TOKEN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_vip_payment_webview);

		format = "json";
		authCode = "YOUR_AUTH_CODE";

		sid = getIntent().getIntExtra("sid", -1);
		cinema_id = getIntent().getIntExtra("cinema_id", -1);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);

		lin = (LinearLayout) findViewById(R.id.lin);

		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("加载中请耐心等待...",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports progress from 0 to 100 while Activity.setProgress takes 0 to
				// 10000, so 50 becomes 5000.
				setProgress(newProgress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start whose URL contains redirect_uri is treated as the authorization
				// reply.
				if (url.indexOf(redirect_uri) != -1) {
					// isCancel only calls finish(); the code check below still runs on the same
					// URL.
					isCancel(url);
					code = getCode(url);

					// The code must be non-empty and not the literal text "null" before a token is
					// requested.
					if (!TextUtils.isEmpty(code) && !code.equals("null")) {
						String[] params = new String[] { "client_id="
								+ client_id, "format=" + format,
								"grant_type=" + grant_type, "code=" + code };

						// Hashed twice with Common.getMD5Str: the inner hash covers authCode
						// followed by the sorted parameter string, the outer hash covers that hash
						// followed by authCode.
						String external_sign = Common.getMD5Str((Common
								.getMD5Str(authCode + sort(params))) + authCode);

						lin.setVisibility(View.VISIBLE);

						// The token URL carries the same four parameters in alphabetical order
						// plus the signature as client_secret; reassigning url also means
						// super.onPageStarted below receives this token URL instead of the
						// redirect.
						url = ("http://mapi.platform.yinghezhong.com/oauth2/access-token/?client_id="
										+ client_id
										+ "&code="
										+ code
										+ "&format="
										+ format
										+ "&grant_type="
										+ grant_type
										+ "&client_secret=" + external_sign);

						String access = client_id + "&" + external_sign;

						// Runs the token request off the main thread; the reply returns through
						// mHandler.
						getConn(url, access);

					}

				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.progressDialogClose();
				super.onPageFinished(view, url);
			}
		});

		// Authorization request built from the OAuth fields plus cinema_id; under OAuth 2.0 the
		// server answers by redirecting to redirect_uri with a code or an error parameter, which
		// onPageStarted picks up.
		String url = "http://mapi.platform.yinghezhong.com/oauth2/authorize?client_id="
				+ client_id
				+ "&redirect_uri="
				+ redirect_uri
				+ "&response_type="
				+ response_type
				+ "&state="
				+ state
				+ "&cinema_id=" + cinema_id;
		webView.loadUrl(WebAPI.resolve(url));

		getViews();
		setOnClickListener();
	}

	private void getConn(final String url, String access) {
		// Replaces the shared dialog field; onPageFinished, closeDialogOnUiThread and mHandler
		// each close whichever dialog the field holds at that moment.
		dialog = new LoadingDialog(VipPaymentWebViewActivity.this);
		dialog.progressDialogShow("加载中请耐心等待...",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(WebAPI.resolve(url));
					httpGet.setHeader("Content-Type",
							"application/x-www-form-urlencoded");

					httpGet.addHeader("charset", HTTP.UTF_8);
					// The body below is always read through GZIPInputStream, so a reply that is
					// not gzip-compressed fails there with an IOException and only closes the
					// dialog.
					httpGet.addHeader("accept-encoding", "gzip, deflate");
					HttpClient client = new DefaultHttpClient();
					// 30-second connect and read timeouts, both in milliseconds.
					client.getParams().setIntParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
					client.getParams().setIntParameter(
							CoreConnectionPNames.SO_TIMEOUT, 30000);
					HttpResponse response = client.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity httpEntity = response.getEntity();
						InputStream content = httpEntity.getContent();
						GZIPInputStream gis = null;
						ByteArrayBuffer baf;
						try {
							// If the GZIPInputStream constructor throws, gis stays null and the
							// finally block closes the raw stream instead.
							gis = new GZIPInputStream(content);
							byte[] bytes = new byte[4096];
							baf = new ByteArrayBuffer(bytes.length);
							int read = -1;
							while ((read = gis.read(bytes)) != -1) {
								baf.append(bytes, 0, read);
							}
						} finally {
							if (gis != null) {
								gis.close();
							} else {
								content.close();
							}
						}
						String resultString = new String(baf.toByteArray(),
								"utf-8");

						// Hands the reply text to the main thread under key "str" with what set to
						// GET_TOKEN.
						Message msg = new Message();
						Bundle b = new Bundle();
						msg.what = GET_TOKEN;

						b.putString("str", resultString);

						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						// Non-200 replies and network errors only close the dialog; the activity
						// stays on the redirect page.
						closeDialogOnUiThread();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					closeDialogOnUiThread();
				} catch (IOException e) {
					e.printStackTrace();
					closeDialogOnUiThread();
				}
			}
		}).start();
	}

	/**
	 * Dialog work has to run on the main thread, so the worker thread posts it through mHandler.
	 */
	private void closeDialogOnUiThread() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dialog.progressDialogClose();
			}
		});
	}

	private void getCardInfo(String token) {
		dialog = new LoadingDialog(VipPaymentWebViewActivity.this);
		dialog.progressDialogShow("加载中请耐心等待...",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

		// Posts sid and the fresh token as form fields; WebAPI.postData is given mHandler and
		// CARD_INFO so the reply comes back to the CARD_INFO case.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("sid", "" + sid));
		params.add(new BasicNameValuePair("t", token));

		new WebAPI(VipPaymentWebViewActivity.this).postData(CARD_INFO,
				mHandler, "http://api.shopping-portal.example/Movie/GetCardDetail", params);

	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views and
	 * the dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			boolean result = false;

			JSONObject object = null;

			switch (msg.what) {
			case GET_TOKEN:
				try {
					dialog.progressDialogClose();

					JSONObject jsonObject = new JSONObject(msg.getData()
							.getString("str"));

					String access_token = jsonObject.getString("access_token");
					String expires_in = jsonObject.getString("expires_in");

					// Shortens the lifetime by 20 minutes (1200 s), e.g. 7200 becomes 6000.
					expires_in = String.valueOf(Integer.parseInt(expires_in)
							- (20 * 60));

					// The token is saved and card info fetched only when both fields are
					// non-empty; a JSON reply missing either key throws JSONException and is only
					// logged.
					if (!TextUtils.isEmpty(access_token)
							&& !TextUtils.isEmpty(expires_in)) {
						new LocalData(VipPaymentWebViewActivity.this)
								.setMovieToken(access_token);
						new LocalData(VipPaymentWebViewActivity.this)
								.setMovieExpires(getTime(expires_in));

						getCardInfo(access_token);
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case CARD_INFO:
				try {
					dialog.progressDialogClose();

					object = new JSONObject(msg.getData().getString("str"));

					// m == 1 marks success; any other value shows the server message through
					// CheckCallback.Toast.
					int m = object.getInt("m");

					if (m == 1) {
						result = true;
					} else {
						result = false;
					}

					if (result) {
						// Saves fields b, c and p as card balance, name and event; optString
						// stores an empty string for a missing key.
						new LocalData(VipPaymentWebViewActivity.this)
								.setMovieCardBalance(object.optString("b"));
						new LocalData(VipPaymentWebViewActivity.this)
								.setMovieCardName(object.optString("c"));
						new LocalData(VipPaymentWebViewActivity.this)
								.setMovieCardEvent(object.optString("p"));

						setResult(PAYMENT);
						finish();

					} else {
						CheckCallback.Toast(VipPaymentWebViewActivity.this,
								object);
					}

					// The activity finishes on both paths, so a failed lookup also closes the
					// screen.
					finish();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("会员卡授权");
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
	}

	/**
	 * Skips redirect_uri plus two characters, e.g. "/?", and splits the rest on "&"; only the
	 * error value "access_denied" closes the screen.
	 */
	private void isCancel(String url) {
		if (url.indexOf(redirect_uri) != -1) {
			int index = redirect_uri.length() + 2;
			String temp = url.substring(index, url.length());

			String[] params = temp.split("&");

			String error = getParameter(params).get("error");

			if (!TextUtils.isEmpty(error)) {
				if (error.equals("access_denied")) {
					finish();
				}
			}

		}
	}

	private String getTime(String expires_in) {
		//有效期固定为当前时间后一小时，未使用expires_in
		Calendar nowTime = Calendar.getInstance();
		
		nowTime.setTime(new Date());
		
		nowTime.add(Calendar.SECOND,3600);
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = sdf.format(nowTime.getTime());
	
		return str;
	}

	/**
	 * Sorts the array in place, ignoring case, and joins it with "&"; the signing input client_id,
	 * format, grant_type, code becomes client_id, code, format, grant_type.
	 */
	private String sort(String[] s) {
		Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
		String str = "";

		for (int i = 0; i < s.length; i++) {
			if (i == s.length - 1) {
				str += s[i];
			} else {
				str += s[i] + "&";
			}
		}

		return str.trim();
	}

	/**
	 * Uses the same offset as isCancel; returns null when the URL has no code key and an empty
	 * string when redirect_uri is absent.
	 */
	private String getCode(String url) {
		if (url.indexOf(redirect_uri) != -1) {
			int index = redirect_uri.length() + 2;
			String temp = url.substring(index, url.length());

			String[] params = temp.split("&");
			String code = getParameter(params).get("code");

			return code;
		}

		return "";
	}

	/**
	 * Splits each item at "=": "code=abc" maps code to abc, a bare "flag" maps to an empty value,
	 * "a=b=c" keeps only "b", and a repeated key keeps its last value.
	 */
	private HashMap<String, String> getParameter(String[] s) {
		HashMap<String, String> params = new HashMap<String, String>();

		String temp;

		for (int i = 0; i < s.length; i++) {
			temp = s[i];

			String[] pair = temp.split("=");
			String key = pair.length > 0 ? pair[0] : "";
			String value = pair.length > 1 ? pair[1] : "";

			params.put(key, value);
		}

		return params;
	}

	@Override
	protected void onDestroy() {
		// Destroys the WebView before super.onDestroy so its resources are released with the
		// activity.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.new_back:
			finish();
			break;
		default:
			break;
		}
	}
}
