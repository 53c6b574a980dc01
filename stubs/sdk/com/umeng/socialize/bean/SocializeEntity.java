/* Stand-in for the Umeng share SDK's SocializeEntity: handed to post listeners, carries nothing. */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
