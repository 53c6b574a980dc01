/* Stand-in for the Umeng share SDK's Tencent Weibo sign-in handler: does nothing. */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class TencentWBSsoHandler extends UMSsoHandler {
}
