/*
 * Shows the text of the "str" extra under the title 扫描结果, with a back button that closes the
 * screen; it sends no request and keeps no state of its own.
 */
package com.brinotra.qr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;

/**
 * 扫描结果:extra "str" 中不是网址、电话、邮箱的文字原样显示(可选择复制)。
 */
public class QRCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_activity);
		((TextView) findViewById(R.id.text)).setText("扫描结果");
		((TextView) findViewById(R.id.qrcode_str)).setText(getIntent().getStringExtra("str"));
		findViewById(R.id.new_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
