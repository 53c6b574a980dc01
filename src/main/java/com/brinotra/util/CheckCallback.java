/*
 * Turns a server JSON reply into a status code and a user-facing message. checkHttpResult reads
 * the integer field "m" and returns 1 for success; for any other value it shows a long Toast and
 * returns -1 or -2. The Toast text comes from getMessage, which maps "m" through a fixed table of
 * Chinese strings and lets a non-empty "_e" field override that text. For a few codes getMessage
 * also calls exitLogin on a new LocalData, so showing a Toast for those codes carries that side
 * effect.
 */
package com.brinotra.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckCallback {

	/**
	 * Example: m=1 gives 1 with no Toast, m=-2 shows a Toast and gives -1, and m=-4 or m=1114
	 * reaches default, shows a Toast and gives -2.
	 */
	public static int checkHttpResult(Context context,JSONObject jsonObject){
		// Starts at 1, so a reply without a usable "m" keeps the success value once the
		// JSONException below is caught.
		int result = 1;
		try {
			// getInt throws JSONException when "m" is absent or not an int, and a null jsonObject
			// throws NullPointerException, which is not caught here.
			int i = jsonObject.getInt("m");
			switch (i) {
			case 1:
				result = 1;
				break;
			// -1, -2 and -3 are handled the same way and all give -1, while -4 and -5 reach
			// default and give -2.
			case -1:
				Toast(context, jsonObject);
				result = -1;
				break;
			case -2:
				Toast(context, jsonObject);
				result = -1;
				break;
			case -3:
				Toast(context, jsonObject);
				result = -1;
				break;
			// The Toast runs getMessage, so codes such as 1116 or 1202 also trigger exitLogin on
			// this path.
			default:
				Toast(context, jsonObject);
				result = -2;
				break;
			}
		} catch (JSONException e) {
			// Only the stack trace is printed, and no Toast is shown for a malformed reply.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * For an unmapped code with no "_e", the text handed to makeText is null.
	 */
	public static void Toast(Context context, JSONObject jsonObject) {
		Toast.makeText(context, getMessage(context, jsonObject), Toast.LENGTH_LONG).show();
	}


	/**
	 * 解析错误
	 * @param context
	 * @param result
	 */
	public static String getMessage(Context context, JSONObject result) {
		// Stays null for any code without a case below, so the result is null unless "_e" supplies
		// text.
		String message = null;

		// optInt yields 0 when "m" is missing or not numeric, and because 0 has no case, such
		// replies reach default.
		switch (result.optInt("m")) {
			case -5://访问出问题了亲
				message = "访问出问题了亲";
				break;
			case -4://找不到该访问
				message = "找不到该访问";
				break;
			case -3://链接超时,请刷新重试
				message = "链接超时,请刷新重试";
				break;
			case -2://网络异常,请刷新重试
				message = "网络异常,请刷新重试";
				break;
			case -1://应用未检测到网络
				message = "应用未检测到网络";
				break;
			// Cases are grouped by range: 11xx cover accounts and registration, 12xx
			// authorization, 2xxx malls, 3xxx merchants, 4xxx offers, and higher ranges further
			// features.
			case 1101://手机号不能为空

				message = "手机号不能为空";
				break;
			case 1102://猫酷号不能为空

				message = "猫酷号不能为空";
				break;
			case 1103://存在有相同的手机号
				message = "存在有相同的手机号";
				break;
			case 1104://昵称不能为空
				message = "昵称不能为空";
				break;
			case 1105://存在有相同的昵称
				message = "存在有相同的昵称";
				break;
			case 1106://系统错误,注册用户失败
				message = "系统错误,注册用户失败";
				break;
			case 1107://请输入正确的手机号码
				message = "请输入正确的手机号码";
				break;
			case 1108://验证码发送失败,请重试
				message = "验证码发送失败,请重试";
				break;
			case 1109://验证码不能为空
				message = "验证码不能为空";
				break;
			case 1110://验证码已过有效期,请重获取验证码
				message = "验证码已过有效期,请重获取验证码";
				break;
			case 1111://验证码已过有效期或者手机号与验证码不匹配,请重获取验证码
				message = "验证码已过有效期或者手机号与验证码不匹配,请重获取验证码";
				break;
			case 1112://从SNS获取数据失败,请重试
				message = "从SNS获取数据失败,请重试";
				break;
			case 1113://您的微博已绑定其他账号
				message = "您的微博已绑定其他账号";
				break;
			case 1114://登录的用户名和密码错误,请重试
				message = "登录的用户名和密码错误,请重试";
				break;
			case 1115://账号已被禁用
				message = "账号已被禁用";
				break;
			case 1116://找不到该用户
				// For 1116 and 1117, exitLogin is called on a LocalData built from the same
				// context. Whether it runs before or after the assignment makes no difference,
				// because message is read only at the end.
				new LocalData(context).exitLogin();
				message = "找不到该用户";
				break;
			case 1117://无效的猫酷号
				message = "无效的猫酷号";
				new LocalData(context).exitLogin();
				break;
			case 1118://密码不能为空
				message = "密码不能为空";
				break;
			case 1119://请输入手机号/猫酷号/昵称中某一项
				message = "请输入手机号/猫酷号/昵称中某一项";
				break;
			case 1120://请输入原密码
				message = "请输入原密码";
				break;
			case 1121://请输入新密码
				message = "请输入新密码";
				break;
			case 1122://您输入的密码与账户密码不一致，请重试
				message = "您输入的密码与账户密码不一致，请重试";
				break;
			case 1123://手机号不存在数据库中
				message = "手机号不存在数据库中";
				break;
			case 1124://密码超过了长度限制，应该为6-20位之间
				message = "密码超过了长度限制，应该为6-20位之间";
				break;
			case 1125://昵称为数字，字母，下划线和中文，长度为2-20位
				message = "昵称为数字，字母，下划线和中文，长度为2-20位";
				break;
			case 1126://该账号未绑此微博
				message = "该账号未绑此微博";
				break;
			case 1127://该账户不存在
				message = "该账户不存在";
				break;



			case 1201://跳转到注册页面
				message = "跳转到注册页面";
				break;
			// 1202 through 1205 also call exitLogin, while 1201 only sets text. The call repeats
			// every time getMessage runs for these codes.
			case 1202://授权过期或者不存在，请重新登录
				message = "授权过期或者不存在，请重新登录";
				new LocalData(context).exitLogin();
				break;
			case 1203://用户授权时间已过期
				message = "用户授权时间已过期";
				new LocalData(context).exitLogin();
				break;
			case 1204://您的账号已在其他设备上登录，请重新登录
				message = "您的账号已在其他设备上登录，请重新登录";
				new LocalData(context).exitLogin();
				break;
			case 1205://未找到授权信息，跳转到登录页面，重新登录
				message = "未找到授权信息，跳转到登录页面，重新登录";
				new LocalData(context).exitLogin();
				break;

			case 2101://商场不存在
				message = "商场不存在";
				break;
			case 2102://商场被冻结
				message = "商场被冻结";
				break;
			case 2103://商场不支持开通会员卡
				message = "商场不支持开通会员卡";
				break;

			case 3101://商户不存在
				message = "商户不存在";
				break;
			case 3102://商户非正被冻结
				message = "商户非正被冻结";
				break;

			case 4101://优惠不存在
				message = "优惠不存在";
				break;
			case 4102://优惠非正常状态
				message = "优惠非正常状态";
				break;
			case 4103://优惠已过期
				message = "优惠已过期";
				break;
			case 4104://优惠参加人数已满
				message = "优惠参加人数已满";
				break;
			case 4105://参数错误
				message = "参数错误";
				break;
			case 4106://已参与过该优惠活动
				message = "已参与过该优惠活动";
				break;
			case 4107://优惠券未使用不得重复领取
				message = "优惠券未使用不得重复领取";
				break;
			case 4108://内部错误，参与优惠活动失败
				message = "内部错误，参与优惠活动失败";
				break;
			case 5101://评论不得少于5个字
				message = "评论不得少于5个字";
				break;
			case 5102://评论失败
				message = "评论失败";
				break;
			case 5103://获取评论列表失败
				message = "获取评论列表失败";
				break;
			case 5104://酷评分数必须介于0和10之间
				message = "酷评分数必须介于0和10之间";
				break;
			case 6101://订餐时间应大于当前时间
				message = "订餐时间应大于当前时间";
				break;
			case 6102://订单不存在
				message = "订单不存在";
				break;
			case 6103://此订单已过期
				message = "此订单已过期";
				break;
			case 6104://该订单无法进行此操作
				message = "该订单无法进行此操作";
				break;
			case 6105://未找到座位信息
				message = "未找到座位信息";
				break;
			case 6106://未找到对应的座位信息
				message = "未找到对应的座位信息";
				break;
			case 6107://已订数量信息错误
				message = "已订数量信息错误";
				break;
			case 6108://请选择包厢类型
				message = "请选择包厢类型";
				break;

			case 8101://申请会员卡失败
				message = "申请会员卡失败";
				break;
			case 8102://获取我的卡包失败
				message = "获取我的卡包失败";
				break;
			case 8103://该商户未开卡
				message = "该商户未开卡";
				break;
			case 8104://不存在该会员卡
				message = "不存在该会员卡";
				break;
			case 8105://该会员卡已被删除
				message = "该会员卡已被删除";
				break;
			case 8106://该会员卡已被冻结
				message = "该会员卡已被冻结";
				break;
			case 8107://无权删除该会员卡
				message = "无权删除该会员卡";
				break;
			case 8108://已领取本商户会员卡
				message = "已领取本商户会员卡";
				break;

			case 10101://电影院暂无排片计划
				message = "电影院暂无排片计划";
				break;
			case 10102://未找到该电影
				message = "未找到该电影";
				break;
			case 10103://商场没有电影院
				message = "商场没有电影院";
				break;

			case 13101://领号失败
				message = "领号失败";
				break;
			case 13102://相同餐厅同一时段间最多领号数超出
				message = "相同餐厅同一时段间最多领号数超出";
				break;
			case 13103://不同餐厅同一时间段最多有效领号数超出
				message = "不同餐厅同一时间段最多有效领号数超出";
				break;
			case 13104://未找到对应的号
				message = "未找到对应的号";
				break;
			case 13105://只有当已过号时，才能重新领号
				message = "只有当已过号时，才能重新领号";
				break;
			case 13106://商家服务器无法访问
				message = "商家服务器无法访问";
				break;
			// 13106 and 13107 share one text, as do 1101 and 14302, and 14102 and 14112, so the
			// message alone cannot tell these codes apart.
			case 13107://商家服务器无法访问
				message = "商家服务器无法访问";
				break;
			case 13108://所取消的票不存在
				message = "所取消的票不存在";
				break;
			case 13109://已在此商家存在正在排队的票号
				message = "已在此商家存在正在排队的票号";
				break;
			case 13110://所排队商家不存在
				message = "所排队商家不存在";
				break;
			case 13111://当前非就餐排队时间
				message = "当前非就餐排队时间";
				break;
			case 13114://已叫到此号
				message = "已叫到此号";
				break;


			case 14101://已开通过商场会员卡
				message = "已开通过商场会员卡";
				break;
			case 14102://开通商场会员卡失败
				message = "开通商场会员卡失败";
				break;
			case 14103://未开通商场会员卡
				message = "未开通商场会员卡";
				break;
			case 14104://商场会员卡被冻结
				message = "商场会员卡被冻结";
				break;
			case 14105://商场未设置会员等级数据
				message = "商场未设置会员等级数据";
				break;
			case 14106://商场不支持会员卡绑定
				message = "商场不支持会员卡绑定";
				break;
			case 14107://会员卡已失效,请联系开通商场
				message = "会员卡已失效,请联系开通商场";
				break;
			case 14108://请先开通会员卡或绑定实体卡
				message = "请先开通会员卡或绑定实体卡";
				break;
			case 14109://会员卡绑定失败
				message = "会员卡绑定失败";
				break;
			case 14110://商场不支持开卡功能
				message = "商场不支持开卡功能";
				break;
			case 14111://更新会员卡资料失败
				message = "更新会员卡资料失败";
				break;
			case 14112://开通商场会员卡失败
				message = "开通商场会员卡失败";
				break;

			case 14301://姓名不能为空
				message = "姓名不能为空";
				break;
			case 14302://手机号不能为空
				message = "手机号不能为空";
				break;
			case 14303://身份证号不能为空
				message = "身份证号不能为空";
				break;
			case 14304://姓名与会员卡卡号不匹配
				message = "姓名与会员卡卡号不匹配";
				break;
			case 14305://手机号与会员卡卡号不匹配
				message = "手机号与会员卡卡号不匹配";
				break;
			case 14306://证件号与会员卡卡号不匹配
				message = "证件号与会员卡卡号不匹配";
				break;
			case 14307://已经用这个手机号注册过
				message = "已经用这个手机号注册过";
				break;
			case 14308://已经用这个证件号注册过
				message = "已经用这个证件号注册过";
				break;
			case 14309://证件号过长，请重新输入
				message = "证件号过长，请重新输入";
				break;


			case 17101://数据错误
				message = "数据错误";
				break;
			case 17103://已积过分
					message = "已积过分";
				break;
			case 17104://商场未设置积分规则
				message = "商场未设置积分规则";
				break;
			case 17105://积分历史添加失败
				message = "积分历史添加失败";
				break;

			case 20102://菜单不存在
				message = "菜单不存在";
				break;

			case 21101://你离商场太远了，不能签到
				message = "你离商场太远了，不能签到";
				break;
			case 21102://你刚签过到了，过会儿再来吧
				message = "你刚签过到了，过会儿再来吧";
				break;
			case 21103://签到失败，请稍后重试
				message = "签到失败，请稍后重试";
				break;
			// Code 1, the missing-field value 0 and any unlisted code leave message null.
			default:
				break;
		}
		// A non-empty "_e" replaces the table text for every code, although any exitLogin call
		// above has already run. Example: {"m":1114,"_e":"x"} returns "x", and {"m":1114} returns
		// the 1114 text.
		if(!TextUtils.isEmpty(result.optString("_e"))){
			message =result.optString("_e");
		}
		return message;
	}

}
