/* Stand-in for the Umeng share SDK's Sina sign-in handler: does nothing. */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
