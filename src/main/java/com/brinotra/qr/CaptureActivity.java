/*
 * Takes the scanned text from the input box or the "result" extra and passes it, with the "type"
 * extra, to QRCodeUtil.checkResult in a map. A "result" extra is handled at once in onCreate,
 * before the user can touch the screen.
 */
package com.brinotra.qr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallPointCheckInActivity;
import com.brinotra.util.QRCodeUtil;

import java.util.HashMap;

/**
 * 扫一扫。没有相机,扫描结果由输入框给出(测试可用 extra "result" 直接给出),
 * 再交给 QRCodeUtil 处理;extra "type"(pm 打印菜单 / movie 取票)及其 pn、oid 随之带上。
 * tag=1 为会员卡的积分登记入口,另有"手动登记"进入积分登记页。
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener {

	private EditText resultEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		resultEdit = (EditText) findViewById(R.id.capture_text);
		findViewById(R.id.new_back).setOnClickListener(this);
		findViewById(R.id.capture_ok).setOnClickListener(this);
		Button manual = (Button) findViewById(R.id.capture_manual);
		// Only tag 1 shows the manual button and listens to it.
		if (getIntent().getIntExtra("tag", 0) == 1) {
			((TextView) findViewById(R.id.text)).setText("积分登记");
			manual.setVisibility(View.VISIBLE);
			manual.setOnClickListener(this);
		}
		String result = getIntent().getStringExtra("result");
		if (!TextUtils.isEmpty(result)) {
			resultEdit.setText(result);
			handleResult(result);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.capture_ok) {
			handleResult(resultEdit.getText().toString().trim());
		} else if (v.getId() == R.id.capture_manual) {
			startActivity(new Intent(this, MallPointCheckInActivity.class));
			// Finished so that back from the check-in page does not return here.
			finish();
		}
	}

	/** QRCodeUtil decides what follows, and finishes this screen where a reply ends the scan. */
	private void handleResult(String text) {
		// Blank input does nothing, so pressing OK on an empty box is ignored.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("str", appendExtras(text));
		map.put("type", getIntent().getStringExtra("type"));
		new QRCodeUtil(this).checkResult(map);
	}

	/** The print number (pn) and the order id (oid) join the query of an app code ("qr?..."). */
	private String appendExtras(String text) {
		int start = text.indexOf("qr?");
		if (start == -1) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text);
		for (String key : new String[] { "pn", "oid" }) {
			String value = getIntent().getStringExtra(key);
			if (!TextUtils.isEmpty(value)) {
				// Extras go on the end of the whole text. For text ending in "qr?" with pn 5 and
				// oid 7, the first adds no '&' since nothing follows "qr?" yet, giving
				// "qr?pn=5&oid=7"; text "qr?a=1" gets "&pn=5&oid=7".
				sb.append(sb.length() > start + 3 ? "&" : "").append(key).append('=').append(value);
			}
		}
		return sb.toString();
	}
}
