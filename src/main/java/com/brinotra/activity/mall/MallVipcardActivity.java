/*
 * Shows the signed-in user's member card for one mall, identified by the "mid" intent extra, and
 * its actions. Each server request carries a message code and the handler, and getResult later
 * switches on that code. The card response sets hasCard, isWFJ, cardMessage, score and which
 * action buttons appear, and onClick reads those fields to decide what each tap does. Refresh and
 * unbind send further requests whose responses update the card. A worker thread downloads the card
 * image into the bitmap field, then posts CARD_BG so the image is applied from getResult.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.activity.wfj.PointSearchActivity;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.MallVipCardInstructionsWebViewActivity;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallVipcardActivity extends SNSFragmentActivity implements View.OnClickListener {
	
	/**
	 * Message codes given to WebAPI.postData and handler.sendEmptyMessage; getResult switches on
	 * msg.what, so every value must stay distinct.
	 */
	private final int GET_MALLVIPCARD = 1;
	private final int REFRESH_VIP_CARD = 2;
	private final int WFJ_VIPCARD_REFRESH = 6;
	private final int CARD_BG = 3;
	private final int UN_BIND_MALL_CARD = 7;
	
	private LoadingView mLoadingView;
	/**
	 * Set only by the card load response; check-in, gift exchange, point log and both QR entry
	 * points refuse to open while it is false.
	 */
	private boolean hasCard = false;
	private LinearLayout txtBack, txtHome, cardLin;
	private View vCardBg;
	private ImageView rightImg;
	private TextView txtTitle, rightText, txtCheckIn, txtExchangeGift, txtPointLog, txtInfo, txtApply, 
			txtBind, txtUnBind, txtRefresh, txtMallName, txtCardLevel, txtCardNo, txtCardUserName, txtCardScore,
			txtNoCard, txtNotification;
	/**
	 * Points text from the last load or refresh, handed to the gift exchange screen as the "score"
	 * extra.
	 */
	String score = "";
	/**
	 * Taken from the "wfj" flag; it chooses the refresh endpoint and message code, the point log
	 * screen, and hides the score on the card.
	 */
	private boolean isWFJ = false;
	/**
	 * Written by the download thread in downCardBGImage and read by the CARD_BG case once that
	 * thread has posted the message.
	 */
	Bitmap bitmap;
	/**
	 * Notice text from "mcn"; when it is not empty, apply and bind show it in a dialog before
	 * opening their screens.
	 */
	private String cardMessage = "";
	/**
	 * Created anew by each refresh and unbind; the matching response case closes it before
	 * parsing.
	 */
	private LoadingDialog dialog;
	/**
	 * Stays -1 when the intent has no "mid" extra; every request sends this value.
	 */
	private int mid = -1;
	/**
	 * Receives every response plus CARD_BG; response cases parse the JSON text stored under "str"
	 * in the message bundle.
	 */
	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case GET_MALLVIPCARD:
			try {
				mLoadingView.setVisibility(View.GONE);
				JSONObject callBackData = new JSONObject(bundle.getString("str"));
				cardMessage = callBackData.optString("mcn");
				
				isWFJ = callBackData.optInt("wfj") == 1 ? true : false;
				
				// These five flags are applied before checkHttpResult, so the buttons change even
				// when the result is -1 or -2; optInt gives 0 for a missing key, which hides the
				// button.
				if(callBackData.optInt("oc")==1){
					txtApply.setVisibility(View.VISIBLE);
				}else{
					txtApply.setVisibility(View.GONE);
				}
				
				if(callBackData.optInt("bc")==1){
					txtBind.setVisibility(View.VISIBLE);
				}else{
					txtBind.setVisibility(View.GONE);
				}
				
				if(callBackData.optInt("pc")==1){
					txtCheckIn.setVisibility(View.VISIBLE);
				}else{
					txtCheckIn.setVisibility(View.GONE);
				}
				
				if(callBackData.optInt("pe")==1){
					txtExchangeGift.setVisibility(View.VISIBLE);
				}else{
					txtExchangeGift.setVisibility(View.GONE);
				}
				
				if(callBackData.optInt("pq")==1){
					txtPointLog.setVisibility(View.VISIBLE);
				}else{
					txtPointLog.setVisibility(View.GONE);
				}
				
				// A result of 1 fills or clears the card, -1 only stops the loading view, and -2
				// marks a mall with no card program; any other value leaves the card area as it
				// was.
				int checkResult =CheckCallback.checkHttpResult(this, callBackData);
				if(checkResult==1){
					JSONObject userCardData = callBackData.optJSONObject("d");
					// An empty "d" object means the user has no card in this mall, so the no-card
					// text and the apply/bind row are shown instead of card fields.
					if(!userCardData.toString().equals("{}")){
						rightText.setVisibility(View.VISIBLE);
						hasCard=true;
						txtNoCard.setVisibility(View.GONE);
						cardLin.setVisibility(View.GONE);
						txtNoCard.setVisibility(View.GONE);
						txtMallName.setVisibility(View.VISIBLE);
						txtCardLevel.setVisibility(View.VISIBLE);
						txtCardNo.setVisibility(View.VISIBLE);
						txtCardScore.setVisibility(View.VISIBLE);
						txtCardUserName.setVisibility(View.VISIBLE);
						txtUnBind.setVisibility(View.VISIBLE);
						txtRefresh.setVisibility(View.VISIBLE);
						
						// WFJ cards keep the score row's space in the layout but hide its value.
						if(isWFJ)
							txtCardScore.setVisibility(View.INVISIBLE);
						
						txtMallName.setText(userCardData.getString("mn"));
						txtCardLevel.setText(userCardData.getString("g"));
						txtCardNo.setText("No." + userCardData.getString("cn"));
						score=userCardData.getString("b");
						txtCardScore.setText("积分："+ userCardData.getString("b"));
						// The name may arrive as the text "null", which is shown as an empty name.
						if(!userCardData.getString("n").equals("null")){
							txtCardUserName.setText(userCardData.getString("n"));
						}else{
							txtCardUserName.setText("");
						}

						if(!TextUtils.isEmpty(userCardData.getString("bg")))
							Common.setSelectedVipCardBg(userCardData.getString("bg"), vCardBg);
						
						// With a "bp" image the logo and content overlay are hidden and the image
						// is downloaded to become the card background.
						if(!TextUtils.isEmpty(userCardData.getString("bp"))){
							findViewById(R.id.mall_vipcard_viplogo).setVisibility(View.INVISIBLE);
							findViewById(R.id.myvipcards_item_content).setVisibility(View.INVISIBLE);
							downCardBGImage(userCardData.getString("bp"));
						}
						// "fc" is parsed as a color string and applied to the number, score and
						// name texts.
						if(!TextUtils.isEmpty(userCardData.getString("fc"))){
							txtCardNo.setTextColor(Color.parseColor(userCardData.getString("fc")));
							txtCardScore.setTextColor(Color.parseColor(userCardData.getString("fc")));
							txtCardUserName.setTextColor(Color.parseColor(userCardData.getString("fc")));
						}
					}else{
						hasCard=false;
						txtNoCard.setVisibility(View.VISIBLE);
						cardLin.setVisibility(View.VISIBLE);
						txtNoCard.setVisibility(View.VISIBLE);
						txtMallName.setVisibility(View.GONE);
						txtCardLevel.setVisibility(View.GONE);
						txtCardNo.setVisibility(View.GONE);
						txtCardScore.setVisibility(View.GONE);
						txtCardUserName.setVisibility(View.GONE);
					}
				}else if(checkResult == -1){
						mLoadingView.setShowLoading(false);
						return;
				}else if(checkResult == -2){
						cardLin.setVisibility(View.GONE);
						txtNoCard.setText("该商场暂无会员卡");
						txtMallName.setVisibility(View.INVISIBLE);
						txtCardLevel.setVisibility(View.INVISIBLE);
						txtCardNo.setVisibility(View.INVISIBLE);
						txtCardScore.setVisibility(View.INVISIBLE);
						txtCardUserName.setVisibility(View.INVISIBLE);
						txtNoCard.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();				
				// A response that cannot be parsed only stops the loading indicator; the card
				// stays as it was.
				mLoadingView.setShowLoading(false);
			}
			break;
		// A refresh succeeds when "m" is 1; the keys differ from the load response: "p" holds
		// points and "cg" the level. The dialog is closed first so it also closes when parsing
		// fails.
		case REFRESH_VIP_CARD:
				try {
					dialog.progressDialogClose();
					JSONObject callBackData = new JSONObject(bundle.getString("str"));
					boolean temp = callBackData.getInt("m") == 1 ? true : false;
					if(temp){
						Toast.makeText(MallVipcardActivity.this, "积分刷新成功", Toast.LENGTH_LONG).show();
					
						txtCardNo.setText("No." +callBackData.getString("cn"));
						txtCardUserName.setText(callBackData.getString("n"));
						score=callBackData.getString("p");
						txtCardScore.setText("积分:"+callBackData.getString("p"));
						txtCardLevel.setText(callBackData.getString("cg"));
						String bgi = callBackData.getString("bgi");
						// A non-empty "bgi" hides level and mall name and downloads the image;
						// otherwise both are shown and "fc" is passed to Common as the background.
						if(!TextUtils.isEmpty(bgi)){
							txtCardLevel.setVisibility(View.GONE);
							txtMallName.setVisibility(View.GONE);
							this.downCardBGImage(bgi);
						}else{
							txtMallName.setVisibility(View.VISIBLE);
							txtCardLevel.setVisibility(View.VISIBLE);
							Common.setSelectedVipCardBg(callBackData.getString("fc"), vCardBg);
						}
					}else{
						CheckCallback.Toast(this, callBackData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		// Handled the same way as REFRESH_VIP_CARD; it has its own code because isWFJ sent the
		// request to the other endpoint.
		case WFJ_VIPCARD_REFRESH:
			try {
				dialog.progressDialogClose();
				JSONObject callBackData = new JSONObject(bundle.getString("str"));
				boolean temp = callBackData.getInt("m") == 1 ? true : false;
				if(temp){
					Toast.makeText(MallVipcardActivity.this, "积分刷新成功", Toast.LENGTH_LONG).show();
					
					txtCardNo.setText("No." +callBackData.getString("cn"));
					txtCardUserName.setText(callBackData.getString("n"));
					score=callBackData.getString("p");
					txtCardScore.setText("积分:"+callBackData.getString("p"));
					txtCardLevel.setText(callBackData.getString("cg"));
					String bgi = callBackData.getString("bgi");
					if(!TextUtils.isEmpty(bgi)){
						txtCardLevel.setVisibility(View.GONE);
						txtMallName.setVisibility(View.GONE);
						this.downCardBGImage(callBackData.getString("bgi"));
					}else{
						txtMallName.setVisibility(View.VISIBLE);
						txtCardLevel.setVisibility(View.VISIBLE);
						Common.setSelectedVipCardBg(callBackData.getString("fc"), vCardBg);
					}
				}else{
					CheckCallback.Toast(this, callBackData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			break;
		// Posted by the download thread after bitmap was set, so the background is changed here in
		// getResult instead of on that thread.
		case CARD_BG:
			BitmapDrawable bgDrawable = new BitmapDrawable(bitmap);
			vCardBg.setBackgroundDrawable(bgDrawable);
			break;
		case UN_BIND_MALL_CARD:
			try {
				dialog.progressDialogClose();
				JSONObject callBackData = new JSONObject(bundle.getString("str"));
				int  checkResult = CheckCallback.checkHttpResult(this, callBackData);
				// On success the background is reset and the card actions hidden, then
				// getMyVipCard reloads, which sets hasCard false if the reply has no card.
				if(checkResult == 1){
					vCardBg.setBackgroundResource(R.drawable.corners_bg);
					txtUnBind.setVisibility(View.GONE);
					txtRefresh.setVisibility(View.GONE);
					rightText.setVisibility(View.INVISIBLE);
					getMyVipCard();
					Toast.makeText(MallVipcardActivity.this, "成功解除会员卡绑定", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
    /**
     * Reads the view size on the calling thread before starting the worker; the size, which is 0
     * until the view is laid out, goes into the image URL. The image is rounded with radius 5, and
     * failures are only printed, leaving the old background.
     */
    public void downCardBGImage(final String uri)
    {
    	  final int widthpx = vCardBg.getWidth();
    	  final int heightpx = vCardBg.getHeight();
          new Thread(new Runnable() {
              public void run() {
                  try {
  					  bitmap = ImageUtil.getRoundBitmapFromUrl(Common.getFullImgURL(uri, widthpx, heightpx, 0), 5);
                      handler.sendEmptyMessage(CARD_BG);
  				} catch (Exception e) {
  					e.printStackTrace();
  				}
              }
          }).start();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_vipcard);
		// mid is read before getMyVipCard because the request sends it; views are found before
		// listeners are set because that step uses them.
		mid = getIntent().getIntExtra("mid", -1);
		setupViews();
		setOnClickListener();
		getMyVipCard();	
	}

	protected void setupViews() {

		txtBack = (LinearLayout) findViewById(R.id.new_back);
		txtHome = (LinearLayout) findViewById(R.id.new_share);
		txtHome.setVisibility(View.VISIBLE);
		rightImg= (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("二维码");
		rightText.setVisibility(View.INVISIBLE);
		cardLin = (LinearLayout) findViewById(R.id.card_lin);
		txtCheckIn = (TextView) findViewById(R.id.checkin);
		txtExchangeGift = (TextView) findViewById(R.id.giftexchange);
		txtPointLog = (TextView) findViewById(R.id.pointlog);
		txtInfo = (TextView) findViewById(R.id.info);
		txtApply = (TextView) findViewById(R.id.apply);
		txtBind = (TextView) findViewById(R.id.bind);
		txtUnBind = (TextView)findViewById(R.id.unbind);
		txtRefresh = (TextView) findViewById(R.id.refresh);
		txtMallName = (TextView) findViewById(R.id.mall_vipcard_mallname);
		txtCardLevel = (TextView) findViewById(R.id.mall_vipcard_cardlevel);
		txtCardNo = (TextView) findViewById(R.id.mall_vipcard_id);
		txtCardUserName = (TextView) findViewById(R.id.mall_vipcard_username);
		txtCardScore = (TextView) findViewById(R.id.mall_vipcard_score);
		txtNoCard = (TextView) findViewById(R.id.mall_vipcard_nocard);
		vCardBg = findViewById(R.id.vipcard_con);
		
		// The card spans the screen width minus the 12 pixel margins on both sides, at a 0.63
		// ratio; for a 720 pixel screen w is 696 and h is (int)438.48 = 438.
		int w = Common.getWidth(this) - 24;
		int h = (int)(w * 0.63);
		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) vCardBg.getLayoutParams();
		lp.width = w;
		lp.height = h;
		lp.setMargins(12, 12, 12, 12);
		vCardBg.setLayoutParams(lp);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the failed loading page retries the card request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyVipCard();
			}
		});
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("商场会员");

	}

	private void setOnClickListener() {

		txtApply.setOnClickListener(this);
		txtBind.setOnClickListener(this);
		txtUnBind.setOnClickListener(this);
		txtRefresh.setOnClickListener(this);
		txtBack.setOnClickListener(this);
		txtHome.setOnClickListener(this);
		txtCheckIn.setOnClickListener(this);
		txtExchangeGift.setOnClickListener(this);
		txtPointLog.setOnClickListener(this);
		txtInfo.setOnClickListener(this);
		vCardBg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
          if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.apply) {
			// With no notice the registration screen opens at once; otherwise it opens only when
			// the dialog callback reports type 1.
			if(TextUtils.isEmpty(cardMessage)){
				Intent intent = new Intent(MallVipcardActivity.this, MallRegisterVIPActivity.class);
				startActivityForResult(intent, MallRegisterVIPActivity.REGISTER_CARD);
			}else{
				LoadingDialog.alertDialogCallback(this, "提示", cardMessage, "知道了", "取消", new LoadingDialog.CallbackListener() {
					@Override
					public void callback(int type) {
						if (type == 1) {
							Intent intent = new Intent(MallVipcardActivity.this, MallRegisterVIPActivity.class);
							startActivityForResult(intent, MallRegisterVIPActivity.REGISTER_CARD);
		                }
					}
				});
			}	
		} else if (v.getId() == R.id.bind) {
			if(TextUtils.isEmpty(cardMessage)){
				Intent intent = new Intent(MallVipcardActivity.this, MallBindVIPActivity.class);
				startActivityForResult(intent, MallBindVIPActivity.BIND_CARD);
			}else{
				LoadingDialog.alertDialogCallback(this, "提示", cardMessage, "知道了", "取消", new LoadingDialog.CallbackListener() {
					@Override
					public void callback(int type) {
						if (type == 1) {
							Intent intent = new Intent(MallVipcardActivity.this, MallBindVIPActivity.class);
							startActivityForResult(intent, MallBindVIPActivity.BIND_CARD);
		                }
					}
				});
			}
		}else if(v.getId() == R.id.unbind) {
			 // Unbinding runs only after the user confirms; the result arrives as
			 // UN_BIND_MALL_CARD.
			 LoadingDialog.alertDialogCallback(this, "提示", "您确认解除绑定吗？", "确认解除", "取消", new LoadingDialog.CallbackListener() {
					@Override
					public void callback(int type) {
						if (type == 1) {
							unBind();
		                }
					}
				});
		} else if (v.getId() == R.id.checkin) {
			if(!hasCard){
				Toast.makeText(this, "您还不是商场会员，请先开通或绑定会员卡！", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(MallVipcardActivity.this, CaptureActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.giftexchange) {
			if(!hasCard){
				Toast.makeText(this, "您还不是商场会员，请先开通或绑定会员卡！", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(MallVipcardActivity.this, MallGiftExchangeActivity.class);
				intent.putExtra("score", score);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.pointlog) {
			if(!hasCard){
				Toast.makeText(this, "您还不是商场会员，请先开通或绑定会员卡！", Toast.LENGTH_SHORT).show();
			}else{
			  Common.println("isWFJ"+isWFJ);
			  // WFJ cards use PointSearchActivity for their point history, other cards use
			  // MallPointLogActivity.
			  if(isWFJ){
				Intent intent = new Intent(MallVipcardActivity.this, PointSearchActivity.class);
				startActivity(intent);
			  }else{
			    Intent intent = new Intent(MallVipcardActivity.this, MallPointLogActivity.class);
				startActivity(intent);
			  }
			}
		} else if (v.getId() == R.id.info) {
			Intent intent_info = new Intent(MallVipcardActivity.this,MallVipCardInstructionsWebViewActivity.class);
			startActivity(intent_info);
		} else if(v.getId() == R.id.refresh) {
			refreshVIPCard();
		} else if(v.getId() == R.id.vipcard_con) {
			if(!hasCard){
				Toast.makeText(this, "您还不是商场会员，请先开通或绑定会员卡！", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(MallVipcardActivity.this, MallVipCardQRActivity.class);
				startActivity(intent);
			}
		} else if(v.getId() == R.id.new_share) {
			if(!hasCard){
				Toast.makeText(this, "您还不是商场会员，请先开通或绑定会员卡！", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(MallVipcardActivity.this, MallVipCardQRActivity.class);
				startActivity(intent);
			}
		}
	}
    
    private void refreshVIPCard(){
		
		// The request has no parameters; isWFJ picks both the URL and the message code, which
		// decides the getResult case that reads the reply.
		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("刷新中...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();	
		if(isWFJ){
			new WebAPI(this).postData(mid, WFJ_VIPCARD_REFRESH, handler, "http://partnervip.shopcard.example/Refresh", list);
		}else{
			new WebAPI(this).postData(mid, REFRESH_VIP_CARD, handler, "http://vip.shopcard.example/Refresh", list);
		}
		
	}
	
	/**
	 * 获取商场会员卡
	 */
	protected void getMyVipCard() {
		// Shows the loading view; the reply is handled by the GET_MALLVIPCARD case. Also called on
		// retry, after unbinding and after register or bind return.
		mLoadingView.setShowLoading(true);	
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this).postData(mid, GET_MALLVIPCARD, handler, "http://api.shopcard.example/MallCard/MyMallCard_V2", list);
	}
	/**
	 * 解除绑定
	 */
	private void unBind() {
		// The progress dialog stays until the UN_BIND_MALL_CARD case closes it.
		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("解除绑定中。。。");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(MallVipcardActivity.this).postData(mid,
				UN_BIND_MALL_CARD, handler,
				"http://api.shopcard.example/MallCard/UnbindMallCard", list);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, so the register and bind screens reload the card only when they
		// finish with REGISTER_CARD or BIND_CARD as the result code; "sr" and "wr" from their data
		// go to share.
		switch (resultCode) {
		case MallRegisterVIPActivity.REGISTER_CARD:
			getMyVipCard();
			if(data != null){
				String sr = data.getStringExtra("sr");
				String wr = data.getStringExtra("wr");
				share(sr, wr);
			}
			break;
		case MallBindVIPActivity.BIND_CARD:
			getMyVipCard();
			if(data != null){
				String sr = data.getStringExtra("sr");
				String wr = data.getStringExtra("wr");
				share(sr, wr);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
