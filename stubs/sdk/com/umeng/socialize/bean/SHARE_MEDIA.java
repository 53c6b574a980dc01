/* Stand-in for the Umeng share SDK's SHARE_MEDIA: the platforms the app offers. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, WEIXIN, WEIXIN_CIRCLE, QZONE, QQ, RENREN, DOUBAN, EMAIL, SMS
}
