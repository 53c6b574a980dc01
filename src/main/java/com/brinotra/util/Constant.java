/*
 * Constants shared across the app: feature flags, integer message codes, key strings, and full
 * endpoint addresses. Most addresses are built by joining a root address to a path. Every field is
 * static final, and each address is a concatenation of constant expressions, so the compiler
 * inlines the value into each caller; changing one means recompiling the code that reads it. The
 * paths mix "V2" and unversioned forms and vary in letter case, and each is sent exactly as
 * written.
 */
package com.brinotra.util;

/**
 * Never instantiated in the code shown; every member is a static constant or a nested holder of
 * constants.
 */
public class Constant {
	/**
	 * Being static final booleans, these flags are compile-time constants, so code guarded by them
	 * is dropped at compile time when they are false.
	 */
	public static final boolean DEBUG = false;
	public static final boolean LOG = false;// 调试的时候才显示log
	public static final boolean TEST = false;// 测试真实环境
	/**
	 * Integer codes in one shared space; 100 and 201 to 204 are all distinct, so a single switch
	 * on a message code can tell them apart, and any new code must avoid these values.
	 */
	public static final int oauth_sucess = 100;// 认证接口成功时
	/**
	 * The four update-related codes run consecutively from 201, apart from the authentication code
	 * at 100.
	 */
	public static final int INSTALL_APK = 201;// 安装更新版本
	public static final int UPDATE_PROGRESS = 202;// 更新进度
	public static final int CREAT_NOTIFICATIION = 203;// 创建通知栏
	public static final int IS_CONN = 204;// 检测网络connecting
	/**
	 * A plain string constant rather than an address; compare it with equals, since it is not
	 * derived from any root.
	 */
	public static final String BRINOTRA_LOGIN = "com.brinotra.login";
	/**
	 * Each of the four roots ends with a slash, so every path appended below starts without one. A
	 * path beginning with a slash would produce a double slash in the address.
	 */
	public static final String brinotraWebRootURL = "http://api.shopcenter.example/";
	/**
	 * Only the WFJ_ constants further down are built on this root. SEARCH_MALLLIST_WFJ and
	 * GET_CITYLIST_WFJ use brinotraWebRootURL despite their names.
	 */
	public static final String WFJRootURL = "http://partnervip.api.shopcenter.example/";
	/**
	 * Only GET_MYMALLPOINT is derived from this root. BIND_VIP_CARD, MALL_REGISTER_VIPCARD and
	 * REFRESH_VIP_CARD spell out the same host in full, so changing this root does not move them.
	 */
	public static final String USER_CARD_URL = "http://vip.api.shopcenter.example/";
	/**
	 * Not referenced by any address in this class; callers combine it with their own paths.
	 */
	public static final String brinotraUploadRootURL = "http://upload.shopcenter.example/";
	/**
	 * Starts with a slash and has no trailing one, unlike the URL roots, so joining it with
	 * COMMENT_IMG_NAME needs a separator between the two.
	 */
	public static final String COMMENT_IMG_URL = "/Brinotra/img"; // 分享图片的文件夹路径
	public static final String COMMENT_IMG_NAME = "weibo.jpg"; // 分享图片的名字
	/**
	 * A bare folder name with no slashes; callers supply any separators around it.
	 */
	public static final String UPLOAD_FOLDER = "mc";
	/**
	 * Worked example: brinotraWebRootURL, which ends in a slash, plus "V2/User/Register" gives the
	 * root followed directly by V2/User/Register, with no separator needed in the path.
	 */
	public static final String REGISTER_METHOD = brinotraWebRootURL
			+ "V2/User/Register";
	/**
	 * Unversioned counterpart of REGISTER_METHOD, under the lowercase "user" segment; both
	 * addresses exist side by side.
	 */
	public static final String REGISTER_METHOD_UNCHECK = brinotraWebRootURL
			+ "user/Register_Uncheck";
	public static final String LOGIN_METHOD = brinotraWebRootURL
			+ "user/Login";
	/**
	 * The four SNS_ constants share the user segment and differ only in the final action name.
	 */
	public static final String SNS_LOGIN = brinotraWebRootURL
			+ "user/SNSLogin";
	public static final String SNS_REGISTER = brinotraWebRootURL
			+ "user/SNSRegister";
	public static final String SNS_BIND = brinotraWebRootURL
			+ "user/BindSNS";
	public static final String SNS_UN_BIND = brinotraWebRootURL
			+ "user/UnBindSNS";
	public static final String SNS_CHECK = brinotraWebRootURL
			+ "user/CheckSNS";
	public static final String USER_INF_METHOD = brinotraWebRootURL
			+ "user/GetUserLoginInfoByToken";
	/**
	 * Versioned path, while REGISTER_KEY and FINDPWD_KEY below use the unversioned "user" segment.
	 */
	public static final String CHECK_KEY = brinotraWebRootURL
			+ "V2/User/CheckCode";
	public static final String REGISTER_KEY = brinotraWebRootURL
			+ "user/SendCheckCode";
	public static final String FINDPWD_KEY = brinotraWebRootURL
			+ "user/FindPwd";
	public static final String NICK_NAME_MODIFY = brinotraWebRootURL
			+ "user/UpdateNickName";
	public static final String PWD_MODIFY = brinotraWebRootURL
			+ "user/UpdatePassword";
	public static final String NAME_MODIFY = brinotraWebRootURL
			+ "user/UpdateName";
	public static final String GENDER_MODIFY = brinotraWebRootURL
			+ "user/UpdateGender";
	public static final String PHONE_MODIFY = brinotraWebRootURL
			+ "V2/User/UpdateMobile";
	public static final String UPDATE_PHONE_KEY = brinotraWebRootURL
			+ "user/SendCodeForUpdate";
	public static final String USER_INFO_CACHE = brinotraWebRootURL
			+ "User/GetUserInfoFromCache";
	public static final String USER_INFO_ALL = brinotraWebRootURL
			+ "user/GetUserByID";
	/**
	 * Constant names do not always match their paths: this one requests GetConfig. Go by the path
	 * when tracing which server action is called.
	 */
	public static final String CHECK_MOBILE = brinotraWebRootURL
			+ "V2/User/GetConfig";
	public static final String CHECK_PHONE = brinotraWebRootURL
			+ "V2/User/CheckMobileExist";
	/**
	 * Uses a lowercase "v2" segment, unlike the "V2" in neighbouring constants; the casing is sent
	 * as written.
	 */
	public static final String CHECK_MOBILE_CODE = brinotraWebRootURL
			+ "v2/user/ResetPassword";
	public static final String UPDATE_AVATAR = brinotraWebRootURL
			+ "user/UpdateAvatar";
	public static final String SCROLL_PICS = brinotraWebRootURL
			+ "mall/GetMallScrollPics";
	public static final String PAY_LIST = brinotraWebRootURL
			+ "pay/GetPayType";
	public static final String UPDATE_APP = brinotraWebRootURL
			+ "app/GetAPKVers";
	public static final String CHECK_TOKEN_MODIFYs = brinotraWebRootURL
			+ "user/CheckToken";
	public static final String GET_MALL_LIST = brinotraWebRootURL
			+ "mall/GetList";
	/**
	 * The plain and _V2 mall addresses differ only by the suffix on the action name, and both
	 * remain available.
	 */
	public static final String GET_MALLINFO = brinotraWebRootURL
			+ "Mall/GetMall";
	public static final String GET_MALLINFO_V2 = brinotraWebRootURL
			+ "Mall/GetMall_V2";
	public static final String GET_MALLFLOORLIST = brinotraWebRootURL
			+ "mall/Getfloorlist";
	public static final String GET_SHOPDETAILS = brinotraWebRootURL
			+ "shop/Details";
	public static final String GET_MALL_QA = brinotraWebRootURL
			+ "Mall/MallCommentList";
	public static final String GET_MOVIE_LIST = brinotraWebRootURL
			+ "Movie/GetMovieListOnScreen";
	public static final String GET_NOTIFICATIONLIST = brinotraWebRootURL
			+ "Notification/GetList";
	public static final String GET_NOTIFICATIONDETAILS = brinotraWebRootURL
			+ "Notification/GetDetails";
	public static final String GET_MOVIE_DETAILS = brinotraWebRootURL
			+ "Movie/GetMovieDetailsByID";
	public static final String GET_ORDER_INFO = brinotraWebRootURL
			+ "Movie/GetOrderDetails";
	public static final String GET_CHOICE_LIST = brinotraWebRootURL
			+ "Movie/GetPlaySeatStatus";
	public static final String GET_SEAT_CHANGED_LIST = brinotraWebRootURL
			+ "Movie/GetPlayChangedSeats";
	public static final String LOCK_SEAT = brinotraWebRootURL
			+ "Movie/BuyAndLockSeat";
	/**
	 * The path segment is sent letter for letter, so the constant's spelling and the route must
	 * match exactly.
	 */
	public static final String CENCEL_MOVIE_ORDER = brinotraWebRootURL
			+ "Movie/CencelOrder";
	/**
	 * Movie payments use one address per payment channel under the Movie segment. The groupon ones
	 * further down do the same under the Groupon segment.
	 */
	public static final String MOVIE_ALI_PAY = brinotraWebRootURL
			+ "Movie/AlipayPayOrder";
	public static final String MOVIE_UNION_PAY = brinotraWebRootURL
			+ "Movie/UnionPayPayOrder";
	public static final String MOVIE_GETMYORDER = brinotraWebRootURL
			+ "movie/GetMyOrder";
	public static final String GROUPON_ALI_PAY = brinotraWebRootURL
			+ "Groupon/AliPay";
	public static final String GROUPON_UNION_PAY = brinotraWebRootURL
			+ "Groupon/UnionPay";
	public static final String VIP_CARD_CILEMA = brinotraWebRootURL
			+ "movie/CinemaCardPayOrder";
	public static final String MOVIE_UPDATE_ORDERSTATUS = brinotraWebRootURL
			+ "movie/UnionPayUpdateStatus";
	public static final String RECHARGE_CARD = brinotraWebRootURL
			+ "Movie/RechargeCard";
	public static final String QR_CODE = brinotraWebRootURL
			+ "Point/DealPosQRCode";
	/**
	 * Written out in full instead of being built from USER_CARD_URL; it produces the same text as
	 * USER_CARD_URL + "Bind".
	 */
	public static final String BIND_VIP_CARD = "http://vip.api.shopcenter.example/Bind";
	public static final String MALL_REGISTER_VIPCARD = "http://vip.api.shopcenter.example/Register";
	/**
	 * Although it sits among the card addresses, this one is built on brinotraWebRootURL, not the
	 * card host.
	 */
	public static final String SHOP_REGISTER_VIPCARD = brinotraWebRootURL
			+ "UsersCard/GetShopCard_V2";
	public static final String START_APP = brinotraWebRootURL
			+ "Mall/StartApp";
	public static final String REGISRATION = brinotraWebRootURL
			+ "mall/Checkin";
	public static final String REFRESH_VIP_CARD = "http://vip.api.shopcenter.example/Refresh";
	public static final String CARD_INFO = brinotraWebRootURL
			+ "Movie/GetCardDetail";
	/**
	 * Built from three pieces instead of two, but still a constant expression: root, then
	 * "ticket/", then the action name.
	 */
	public static final String GET_TICKET = brinotraWebRootURL + "ticket/"
			+ "GetTicketByMobile";
	public static final String VIP_CARD_QR = brinotraWebRootURL
			+ "MallCard/GetMallCardQrCode";
	public static final String GET_DISCOUNTLIST = brinotraWebRootURL
			+ "Promotion/GetPromotionList_V2";
	public static final String GET_DISCOUNTLIST_MYFAV = brinotraWebRootURL
			+ "Promotion/GetFavoriteShopPromotionList";
	public static final String GET_MALLPROMOTIONLIST = brinotraWebRootURL
			+ "Promotion/GetActivityList";
	public static final String SEARCH_SHOPLIST = brinotraWebRootURL
			+ "shop/GetList_V2";
	public static final String SEARCH_SHOPLIST_FAV = brinotraWebRootURL
			+ "shop/GetFavoriteShopList";
	public static final String SHOPSUGGEST = brinotraWebRootURL
			+ "shop/GetShopSuggest";
	public static final String MALLLIKE = brinotraWebRootURL
			+ "mall/addlikecount";
	public static final String SHOPLIKE = brinotraWebRootURL
			+ "shop/addlikecount";
	public static final String JOINPROMOTION = brinotraWebRootURL
			+ "promotion/joinpromotion";
	public static final String CENCEL_ORDER = brinotraWebRootURL
			+ "book/CencelOrder";
	public static final String PRINT_MENU = brinotraWebRootURL
			+ "menu/PrintMenu";
	public static final String BOX_ROOM_ITEM = brinotraWebRootURL
			+ "Services/GetBookRoomItem";
	public static final String BOOK_RESTAURANT = brinotraWebRootURL
			+ "Book/BookRestaurant";
	public static final String GET_RESTAURANT_LIST = brinotraWebRootURL
			+ "Book/GetRestaurantList";
	public static final String GET_TIME = brinotraWebRootURL
			+ "Book/GetRestaurantBusinessHours";
	public static final String SUGGEST = brinotraWebRootURL
			+ "book/GetRestaurantSuggest";
	public static final String GET_MY_ORDER = brinotraWebRootURL
			+ "book/GetMyOrder";
	public static final String LOCATION = brinotraWebRootURL
			+ "Ticket/CheckDistance";
	public static final String USER_INFO_FOR_BOOK = brinotraWebRootURL
			+ "Services/GetUserInfoForBook";
	public static final String GET_SITINFO = brinotraWebRootURL
			+ "ticket/GetSitInfoForQueue";
	public static final String MY_QUEUE = brinotraWebRootURL + "Ticket/GetList";
	/**
	 * The only address derived from USER_CARD_URL, so it follows that root if it changes.
	 */
	public static final String GET_MYMALLPOINT = USER_CARD_URL + "QueryPoint";
	public static final String GET_COMMENTLIST_V2 = brinotraWebRootURL
			+ "Comment/GetList_V2";
	public static final String GET_MOVIE_DETAILSV2 = brinotraWebRootURL
			+ "Movie/GetMovieDetailsByID_V2";
	public static final String POST_MOVIE_COMMENT_V2 = brinotraWebRootURL
			+ "Comment/AddMovieComment_V2";
	public static final String POST_COMMENT_V2 = brinotraWebRootURL
			+ "Comment/AddShopComment_V2";
	public static final String GET_SHOPBASEINFO_V2 = brinotraWebRootURL
			+ "shop/BasicInfo";
	public static final String GET_SHOPNEWPRODUCTS_V2 = brinotraWebRootURL
			+ "shop/NewProducts";
	public static final String GET_SHOPCARDANDPROMOTIONS_V2 = brinotraWebRootURL
			+ "shop/CardAndPromotions";
	public static final String GET_SHOPSEATSINFO_V2 = brinotraWebRootURL
			+ "shop/SeatsInfo";
	public static final String GET_COMMENTINFO_V2 = brinotraWebRootURL
			+ "Shop/CommentInfo";
	public static final String GET_DINNING_CATEGORY = brinotraWebRootURL
			+ "mall/GetDinningCategory_V2";
	public static final String GET_MALL_LISTT_V2 = brinotraWebRootURL
			+ "mall/GetList_V2";
	public static final String GET_CATEGORY = brinotraWebRootURL
			+ "mall/GetCategory";
	/**
	 * Resolves to the same address as GET_MALLBYCITY further down; the two are separate constants,
	 * so editing one leaves the other unchanged.
	 */
	public static final String GET_CITYLIST = brinotraWebRootURL
			+ "mall/GetCityList";
	public static final String GET_CITYLIST_V2 = brinotraWebRootURL
			+ "mall/GetCityList_V2";
	/**
	 * Parallel to BIND_VIP_CARD, MALL_REGISTER_VIPCARD and REFRESH_VIP_CARD. Same action names,
	 * but on WFJRootURL.
	 */
	public static final String WFJ_VIPCARD_BIND = WFJRootURL + "Bind";
	public static final String WFJ_MALL_REGISTER_VIPCARD = WFJRootURL
			+ "Register";
	public static final String WFJ_VIPCARD_REFRESH = WFJRootURL + "Refresh";
	public static final String WFJ_POINT_QueryPointDetail = WFJRootURL
			+ "QueryPointDetail";
	public static final String WFJ_POINT_QueryDayPoint = WFJRootURL
			+ "QueryDayPoint";
	public static final String WFJ_POINT_QueryYearPoint = WFJRootURL
			+ "QueryYearPoint";
	/**
	 * Despite the WFJ suffix, this is built on brinotraWebRootURL, with a partner-specific action
	 * name.
	 */
	public static final String SEARCH_MALLLIST_WFJ = brinotraWebRootURL
			+ "mall/GetPartnerMallList";
	public static final String GET_CITYLIST_WFJ = brinotraWebRootURL
			+ "mall/GetPartnerCityList";
	public static final String GET_MALLVIPCARD = brinotraWebRootURL
			+ "MallCard/MyMallCard_V2";
	public static final String GET_MYGIFTEXCHANGELIST = brinotraWebRootURL
			+ "Gift/MyExchangeList";// 兑换记录列表
	public static final String GET_GIFTEXCHANGELIST = brinotraWebRootURL
			+ "Gift/GetList";// 礼品兑换列表
	public static final String GIFTEXCHANGE = brinotraWebRootURL
			+ "Gift/ExchangeGift";// 礼品兑换一个物品
	public static final String GET_MYGIFTEXCHANGEDETAILS = brinotraWebRootURL
			+ "Gift/ExchangeDetials";// 每一个兑换记录详情
	public static final String MY_FAV = brinotraWebRootURL
			+ "favorite/getlist";// 我的收藏列表
	public static final String MY_FAV_DEL = brinotraWebRootURL
			+ "favorite/delete";// 删除收藏
	public static final String DEL_FAV_MALL = brinotraWebRootURL
			+ "favorite/DeleteMallFavorited";// 取消商圈收藏
	public static final String FAV_MALL = brinotraWebRootURL
			+ "favorite/addmall";// 收藏商圈
	public static final String FAV_SHOP = brinotraWebRootURL
			+ "favorite/addshop";// 收藏商铺
	public static final String GET_MALLPOINTCHECKIN = brinotraWebRootURL
			+ "Point/CheckIn";// 商圈签到
	public static final String ADD_SOURCE = brinotraWebRootURL
			+ "app/AddDownCount";// 下载来源统计
	public static final String GET_MYTICKET_DETAILS = brinotraWebRootURL
			+ "movie/GetPayResult";// 获取电影票详情地址
	public static final String GET_USER_MENU = brinotraWebRootURL
			+ "menu/GetMyMenu";
	public static final String GET_MENU_LIST = brinotraWebRootURL
			+ "menu/GetMenuList";
	public static final String GET_USER_MENU_BY_ID = brinotraWebRootURL
			+ "menu/GetMenuMyID";
	public static final String POST_USER_MENU = brinotraWebRootURL
			+ "menu/PostUserMenu";
	public static final String MOVIE_SUBPRIME = brinotraWebRootURL
			+ "Movie/GetMovieListOnScreenInDay";
	public static final String ERROR_LOG = brinotraWebRootURL
			+ "app/LogSystemError";
	public static final String GET_MORE = brinotraWebRootURL
			+ "Mall/GetMoreInfo";
	public static final String GET_TICKET_INFO = brinotraWebRootURL
			+ "movie/GetTicketInfo";

	/**
	 * Versioned companion of JOINPROMOTION, pointing at a different action under a capitalised
	 * Promotion segment.
	 */
	public static final String JOINPROMOTIONV2 = brinotraWebRootURL
			+ "Promotion/JoinPromotion_V2";// 获取优惠券
	public static final String MY_COUPONS = brinotraWebRootURL
			+ "promotion/GetMyPromotions_V2";
	public static final String MY_COUPONS_DETAILS = brinotraWebRootURL
			+ "Promotion/TicketDetails_V2";
	public static final String DISCOUNT_DETAILS = brinotraWebRootURL
			+ "Promotion/Details_V2";
	public static final String MY_FAVSHOPLIST = brinotraWebRootURL
			+ "Shop/GetFavBrandShopList";
	public static final String MY_VIPCARDS = brinotraWebRootURL
			+ "UsersCard/MyCards";
	public static final String MY_VIPCARDS_V2 = brinotraWebRootURL
			+ "UsersCard/MyCards_V2";
	/**
	 * The generic name hides that this reaches the Book segment, not a shop or promotion detail.
	 */
	public static final String DETAILS = brinotraWebRootURL + "Book/Details";
	public static final String UN_BIND_MALL_CARD = brinotraWebRootURL
			+ "MallCard/UnbindMallCard";
	public static final String SHOP_VIPCARD_DETAILS = brinotraWebRootURL
			+ "UsersCard/ShopCardDetails_V2";

	/**
	 * Maps to Ticket/Cancel, so a queue deletion is sent as a ticket cancellation.
	 */
	public static final String MY_QUEUE_DELETE = brinotraWebRootURL
			+ "Ticket/Cancel";
	public static final String MY_QUEUE_GetAgain = brinotraWebRootURL
			+ "Ticket/GetTicketAgain";// 再次领号

	public static final String GET_MALL_INFO = brinotraWebRootURL
			+ "mall/GetMallByLocation";
	public static final String GET_MID_BY_BID = brinotraWebRootURL
			+ "mall/GetMallIDAndName";
	/**
	 * Same address text as GET_CITYLIST.
	 */
	public static final String GET_MALLBYCITY = brinotraWebRootURL
			+ "mall/GetCityList";

	// 发送消息
	public static final String POST_MALL_QA = brinotraWebRootURL
			+ "Mall/AddComment";
	// 添加应用反馈意见
	public static final String ADD_APPFEEDBACK = brinotraWebRootURL
			+ "Mall/AddAppFeedBack";
	// 分享网址取得
	public static final String GET_SHAREAPPDOCS = brinotraWebRootURL
			+ "Mall/GetShareAppDocs";
	// 推送信息
	public static final String Push_AddConfig = brinotraWebRootURL
			+ "Push/AddPushConfig";
	// 可视化选择菜品
	public static final String MENU_GET_LIST = brinotraWebRootURL
			+ "menu/GetList";// 可视化点菜界面
	/**
	 * A plain constant on the web root; the constants that follow continue the same root-plus-path
	 * pattern.
	 */
	public static final String GETMALLSUPPORTNAV = brinotraWebRootURL
			+ "Mall/SupportNav";
	// activity 列表
	public static final String GET_PROMOTIONS = brinotraWebRootURL
			+ "mall/GetTimeLimitPromotions";
	/**
	 * The address is fixed; any token returned is held by callers, not by this class.
	 */
	public static final String GETAPITOKEN = brinotraWebRootURL
			+ "APIToken/GetAPIAuthorization";
	// 获取应用过期时间
	public static final String GETAPPEXPIREDATE = brinotraWebRootURL
			+ "user/GetUserAuthorizationTimeFromCache";
	// 分享接口
	public static final String GET_APPSHARE_V2 = brinotraWebRootURL
			+ "App/GetShare";
	// 分享转发
	public static final String GET_FORWARD_V2 = brinotraWebRootURL
			+ "App/Forward";
	// 可视化停车首页
	public static final String GET_PARKLIST = brinotraWebRootURL
			+ "Park/GetList";
	// 可视化停车详情
	public static final String GET_PARKDETAILS = brinotraWebRootURL
			+ "Park/Details";
	// 停车可视化 我的爱车位置
	public static final String PARKLOG_PLATEGETCAR = brinotraWebRootURL
			+ "Park/GetMyCardLoc";
	// 停车可视化 我的停车卡列表
	public static final String PARKLOG_MYPARKLIST = brinotraWebRootURL
			+ "ParkLog/GetList_V2";
	// 停车可视化 我的停车卡详情
	public static final String PARKLOG_MYPARKLOGDETAILS = brinotraWebRootURL
			+ "ParkLog/Details_V2";
	// 停车可视化 获取日志ID&车牌号
	public static final String PARKLOG_INFO = brinotraWebRootURL
			+ "ParkLog/Get";
	// 停车可视化 开始停车
	public static final String PARKLOG_ADD = brinotraWebRootURL
			+ "ParkLog/Add";
	// 停车可视化 离开停车场
	public static final String PARKLOG_LEAVE = brinotraWebRootURL
			+ "ParkLog/LeavePark";
	// 获奖领取详情
	public static final String PRIZE_DETAILS = brinotraWebRootURL
			+ "mall/GameAwardsDetails";
	// 获奖用户列表
	public static final String PRIZE_LIST = brinotraWebRootURL
			+ "mall/GameAwardsList";
	// 游戏的奖品列表
	public static final String GAME_LIST = brinotraWebRootURL
			+ "mall/GameList";
	/**
	 * Park and ParkLog are separate path segments: Park for mall parking data, ParkLog for a
	 * user's own records.
	 */
	public static final String GET_MALLPARKINFO = brinotraWebRootURL
			+ "Mall/GetMallParkInfo";
	public static final String PARKLOG_DELETE = brinotraWebRootURL
			+ "ParkLog/Delete";
	// 在线点菜数据
	public static final String GET_CATEGORY_LIST = brinotraWebRootURL
			+ "menu/GetCategoryList";
	// 商圈简介
	public static final String GET_MALL_INTRODUCTION = brinotraWebRootURL
			+ "Mall/GetMallDesc";
	// 用户点赞
	public static final String ADD_LIKE_COUNT = brinotraWebRootURL
			+ "Movie/AddLikeCount";
	/**
	 * The groupon group mixes lowercase "groupon" and capitalised "Groupon" segments; each is sent
	 * exactly as written.
	 */
	public static final String GET_GROUPONDETAILSLIST_V2 = brinotraWebRootURL
			+ "groupon/List";;// 团购详情列表
	public static final String GET_GROUPONDETAILS_V2 = brinotraWebRootURL
			+ "groupon/Details";// 团购详情
	public static final String PAY_GROUPONORDER_V2 = brinotraWebRootURL
			+ "groupon/pay";// 支付团购
	public static final String PAY_CONFIRMPAY_V2 = brinotraWebRootURL
			+ "groupon/ConfirmPay";// 确认支付
	public static final String PAY_CANCELORDER_V2 = brinotraWebRootURL
			+ "groupon/Cancel";// 取消订单
	public static final String GET_GROUPON_MY_ORDER = brinotraWebRootURL
			+ "groupon/GetMyOrder";// 我的团购订单
	public static final String GET_GROUPON_MY_COUPON = brinotraWebRootURL
			+ "groupon/GetMyCoupon";// 我的团购券
	public static final String GET_CUSTOMERS_LIST = brinotraWebRootURL
			+ "Groupon/OrderList";// 团购入场记录
	/**
	 * Polled repeatedly by callers, so it must stay stable while a payment is pending.
	 */
	public static final String GROUPON_REFRESH_STATUS = brinotraWebRootURL
			+ "Groupon/DealPayingOrder";// 团购轮询

	/**
	 * Key strings grouped under a nested class, so callers write Constant.ShowMsgActivity.STitle.
	 * Each value carries a "showmsg_" prefix, which keeps it apart from keys without that prefix.
	 */
	public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		/**
		 * Unlike the other two keys, its name suggests a byte array; the value is still just the
		 * key string.
		 */
		public static final String BAThumbData = "showmsg_thumb_data";
	}
}
