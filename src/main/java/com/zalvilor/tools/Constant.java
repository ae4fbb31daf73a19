/*
 * Holds app-wide values in static fields: screen and device figures that other code fills in at
 * runtime, the server address and relative request paths, timeouts and headers used by
 * HttpService, preference keys, cache limits and a few enums. The mutable fields serve as shared
 * global state; AsyncBitmapLoader, for example, reads the screen size for default image bounds and
 * networkState for the WiFi check. The static final strings and ints are compile-time constants,
 * so their values are copied into classes that use them, and a change needs those classes rebuilt.
 */
package com.zalvilor.tools;

public class Constant {
	/** 获取设备屏幕密度 */
	public static int densityDpi;
	/**
	 * Both are 0 until assigned, in which case getWidthSize and getHeightSize return 0 and
	 * AsyncBitmapLoader's default image bounds are 0.
	 */
	public static int screentWidth;
	public static int screentHeight;
	// 请求参考高宽，布局默认参考值
	public static int archetypeWidth = 320;
	/**
	 * getWidthSize and getHeightSize divide by the literals 320 and 480, so editing these two
	 * fields does not change that scaling.
	 */
	public static int archetypeHeight = 480;
	/**
	 * 0.0f until assigned at runtime.
	 */
	public static float ratioWidth;
	public static float ratioHeight;
	public static float ratioScreen;
	public static String appVersion;
	public static String appName;
	public static int sdkVersion;
	/**
	 * Starts true.
	 */
	public static boolean isScreenOn = true;
	/**
	 * Mutable, starting at 1.
	 */
	public static long topicVersion = 1L;

	/** 最后请求上传失败的主题 **/
	public static final String TOPIC_TYPE_LAST_TOPIC_LIST = "TOPIC_TYPE_LAST_TOPIC_LIST";
	/** 主持人设置的主题 **/
	public static final String TOPIC_TYPE_HOST_TOPIC_LIST = "TOPIC_TYPE_HOST_TOPIC_LIST";

	/**
	 * Scales a size laid out for a 320-wide screen; multiplying before dividing leaves only the
	 * final fraction lost to integer division, so 10 on a 720-wide screen gives 7200 / 320 = 22.
	 */
	public static int getWidthSize(int size) {
		return size * screentWidth / 320;
	}

	/**
	 * Same scaling against a 480-high reference: 10 on a 1280-high screen gives 12800 / 480 = 26.
	 */
	public static int getHeightSize(int size) {
		return size * screentHeight / 480;
	}

	/**
	 * Includes the scheme and has no trailing slash, while the paths below begin with "/";
	 * redirect2Login applies its login check only to URLs that contain this string.
	 */
	public static final String host = "http://www.stockapp.example";
	/**
	 * Ends with a dot, so a simple class name can be appended directly.
	 */
	public static final String ACTIVITY_PACKAGENAME = "com.zalvilor.mystock.";

	/**
	 * An absolute address on its own image host, unlike the relative paths around it.
	 */
	public static final String userPicPrex = "http://img.stockapp.example/imagecenter/face/";
	public static final String CompanyInfoURL = "/mobile/list/getOneCompany";
	public static final String getCompanyArticle = "/mobile/microblog/getArticleListByCompany";
	public static final String getSnsAccountList = "/mobile/sms/bouldList";
	public static final String unbindSnsAccount = "/mobile/sms/unBould";
	public static final String bindSnsAccount = "/mobile/sms/bould";
	
	public static final String regiterBySns = "/mobile/sns/create";
	public static final String registerUser = "/mobile/members/register";
	public static final String searchUrl = "/search";
	
	/**
	 * null until assigned; AsyncBitmapLoader treats any value other than WIFI, null included, as
	 * not being on WiFi.
	 */
	public static NETWORK_TYPE networkState;
	public static final String forceUpdate = "/mobile/microblog/checkVersion";
	public static final String logout = "/mobile/user/members/logOut";

	public static final String chanceUrl = "/mobile/stock/getNewIndexChances";
	public static final String getRecommendStock = "/mobile/recommend/stocks";
	public static final String chanagePasswd = "/mobile/sms/uppwd";
	public static final String resetPasswd = "/mobile/sms/findpwd";
	public static final String hasPasswd = "/mobile/sms/hasPwd";
	public static final String sendSMSToPhone = "/mobile/sms/send";

	public static final String reportUrl = "/mobile/report/insert";

	public static final String StockUrl = "/mobile/user/mystock/getOptional";
	public static final String loginUrl = "/mobile/user/members/simpleLogin";

	public static final String publicBlogUrl = "/mobile/microblog/publish";
	public static final String doBroadcast = "/mobile/microblog/broadcast";

	public static final String addMyStockUrl = "/mobile/user/mystock/save";
	public static final String updateMyStockUrl = "/mobile/user/mystock/update";
	public static final String delMyStockUrl = "/mobile/user/mystock/del";
	public static final String delArticleUrl = "/mobile/microblog/delArticle";
	public static final String doRecommentUrl = "/mobile/microblog/recommend";
	/**
	 * null until assigned at runtime.
	 */
	public static String STORAGE_DIRECTORY; // sd卡上的应用缓存目录
	// 上传用户头像
	public static final String uploadImage = "/mobile/user/UploadImage";
	// 获取用户头像
	public static final String getUserPic = "/mobile/user/getHeadImg";

	public static final String getUserInfoUrl = "/mobile/user/getInfo";
	public static final String updataUserInfoUrl = "/mobile/user/updateInfo";
	public static final String followUrl = "/mobile/user/follow";
	public static final String unfollowUrl = "/mobile/user/unfollows";
	public static final String getRelationshipURl = "/mobile/user/followers";
	public static final String getUserFocus = "/mobile/user/focusUsers";
	public static final String getArticleAndCommentURL = "/mobile/microblog/getArticleAndComments";
	public static final String getUserArticle = "/mobile/user/articles";
	public static final String getUidByNick = "/mobile/user/getUserIdByNick";

	// 机会评论
	public static final String addChanceCommentsUrl = "/mobile/microblog/addStockChanceComments";
	// 话题评论
	public static final String addCommentsUrl = "/mobile/microblog/addComments";
	// 获取我的收藏文章
	public static final String getMyFavoriteUrl = "/mobile/microblog/getMyFavorite";
	// 收藏
	public static final String articleFavorite = "/mobile/microblog/favorite";
	// 取消收藏
	public static final String articleUnFavorite = "/mobile/microblog/unfavorite";
	// 获取股区最新消息数
	public static final String getNewArticleCountForZone = "/mobile/microblog/getNewsArticleCount";
	// 获取股区发言
	public static final String getStockZoneArticle = "/mobile/microblog/getFollowPageArticle";
	// 评论回复
	public static final String replyCommentUrl = "/mobile/microblog/addCommentByReply";
	// 机会评论回复
	public static final String replyChanceCommentUrl = "/mobile/microblog/addStockChanceCommentByReply";

	// 获取文章的评论
	public static final String getCommentByArticleUrl = "/mobile/microblog/getCommentByArticle";
	// 删除文章的评论
	public static final String delCommentOnArticleUrl = "/mobile/microblog/delComment";

	// 发送短信验证码
	public static long SMS_OVER_TIME = 60 * 1000;

	/** QQ分享 **/
	// APPID
	public static final String QQ_APPID = "YOUR_QQ_APPID";
	

	/** 微信平台 **/
	public static final String WEIXIN_APPID = "YOUR_WEIXIN_APPID";
	// 这个参数代表现在使用的微信分享的版本,现在是1
	public static final String WEIXIN_VERSION = "1";

	// 新浪微博key
	public static final String SINA_APPKEY = "YOUR_SINA_APPKEY";
	/**
	 * An absolute address, not a path relative to host.
	 */
	public static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * Permission names are joined with commas and no spaces, so a new entry needs a trailing comma
	 * on the piece before it.
	 */
	public static final String SINA_SCOPE = "email,direct_messages_read,"
			+ "direct_messages_write," + "friendships_groups_read,"
			+ "friendships_groups_write," + "statuses_to_me_read,"
			+ "follow_app_official_microblog,"
			+ "invitation_write";

	// 消息推送入口
	public static final String RegisterPushService = "/mobile/msg/registerPushService";
	/**
	 * These topic paths start with /topic/mobile, not /mobile.
	 */
	public static final String myChanceTopic = "/topic/mobile/myTopicList";
	public static final String getPushTopicList = "/topic/mobile/myMD5List";

	public static final String getTopicList = "/topic/mobile/index";
	public static final String recommendChanceTopic = "/topic/mobile/recommendTopicList";
	public static final String getTopicDetail = "/topic/mobile/showDetail";
	public static final String focuseTopic = "/topic/mobile/isfocus";

	public static final String searchFromNet = "/mobile/search";
	public static final String checkSearchVersion = "/mobile/getStocksByVersion";

	// 港股码表
	public static final String updateSearchList = "/mobile/stock/getSearchList";
	// 广场观点
	public static final String getSquareChances = "/mobile/stock/getSquareIndexChances";
	public static final String getTopicType = "/mobile/topic/type";

	public static final String searchStockOnLine = "/mobile/stock/search";

	public static final String getTalkMessage = "/mobile/msg/getTalkMessage";
	public static final String sendTalkMessage = "/mobile/msg/sendTalkMsgByme";
	public static final String getMyMessageList = "/mobile/msg/getMyMsgList";
	public static final String delEnterMsg = "/mobile/msg/delTalkMsg";
	public static final String readTalkMsg = "/mobile/msg/readTalkMessage";
	public static final String getDataTradeByType = "/mobile/trade/getTradeDataByTypeV3";
	public static final String getTimeChatData = "/mobile/trade/getTimeChartData";

	// 加载上限
	public static final int ARTICLE_COMMENT_LIMIT = 10;
	// 发布文章字数限制
	public static final int BlogMaxLength = 280;
	// 最少字数限制
	public static final int MINCOUNT_PUBLISHARTICLE = 4;

	/**
	 * 30 * 1000 ms is 30 seconds; HttpService uses it as the connect timeout.
	 */
	public static final int REQUEST_TIMEOUT = 30 * 1000;// 设置请求超时30秒钟  
	/**
	 * Used as the socket read timeout, which limits the wait between incoming data rather than the
	 * whole reply, so a slow reply that keeps sending can run past 30 seconds.
	 */
	public static final int SO_TIMEOUT = 30 * 1000; 
	// http header
	public static final String HTTP_HEADER_USER_AGENT = "USER_AGENT"; 
	/**
	 * The header name is literally "USER_AGENT", so it is sent alongside the standard User-Agent
	 * header rather than replacing it.
	 */
	public static final String HTTP_HEADER_ANDROID_FLAG = "Android"; 
	//行情默认刷新 
	public static final int DEFAULT_STOCK_REFRESH_TIME_GPRS = 0;
	public static final int DEFAULT_STOCK_REFRESH_TIME_WIFI = 5;
	
	
	/**
	 * AsyncBitmapLoader distinguishes only WIFI from every other value.
	 */
	public enum NETWORK_TYPE{
		SG,TG,FG,MOBILE,WIFI,NONE
	}
	
	/**
	 * restartCancelled returns LOADING entries to START; the other states are left as they are.
	 */
	public enum LoadState {
		START, LOADING, COMPLETE, ERROR
	}
	
	public enum ImageType {
		USERPIC, CONTENTPIC, URLPIC,rUSERPIC,rCONTENTPIC,rURLPIC,KLINEIMAGE
	};
	
	/** 消息实体缓存 **/
	public static final int MESSAGECACHE_MAXCOUNT = 25;
	/** 消息列表实体缓存 **/
	public static final int MESSAGEENTERCACHE_MAXCOUNT = 10;
	/** 机会实体缓存 **/
	public static final int CHANCECACHE_MAXCOUNT = 10;
	/** 股区实体缓存 **/
	public static final int ARTICLECACHE_MAXCOUNT = 10;
	/** 搜搜记录 **/
	public static final String PREF_SEARCHDATA = "SEARCH_DATA";
	
	/** 搜索版本 **/
	public static final String PREF_SEARCHVERSION = "SEARCH_VERSION_KEY";
	/** 话题列表实体缓存 **/
	public static final int TOPICLISTCACHE_MAXCOUNT = 10;

	/**
	 * Each PREF_ key is stored under its string value, not its field name, so changing a string
	 * loses values already saved under the old key.
	 */
	public static final String PREF_NEWZONEARTICLE = "NEWZONEARTICLE";

	/** 非第一次进入该版本进入引导页验证 **/
	public static final String PREF_GUIDE_ENABLE = "PREF_GUIDE_ENABLE";
	/** 第一次进闪屏页入验证 **/
	public static final String PREF_FIRSTENTER_SPLASH = "PREF_FIRSTENTER_SPLASH";
	/** 最新版本 **/
	public static final String PREF_LASTUPDATEVERSION = "LASTUPDATEVERSION";

	public static final String PREF_ZONEENDTIME = "ZONEENDTIME";

	public static final String PREF_RECEIVEMSGAFTEREXIT = "RECEIVEMSGAFTEREXIT";

	/**
	 * The stored key differs in spelling from the field name; AsyncBitmapLoader reads it with a
	 * default of false, so WiFi-only loading stays off until it is saved as true.
	 */
	public static final String PREF_LOADIMAGEONWIFI = "LOAGINIMAGEONWIFI";

	public static final String PREF_DTIME = "DTIME";

	public static final String PREF_STOCKREFRESHTIME_GPRS = "GPRSTIME";
	
	public static final String PREF_STOCKREFRESHTIME_WIFI = "WIFITIME";
	
	/** shareToSNS **/
	public static final String SNS_FLAG_SHARE = "SNS_FLAG_SHARE";
	public static final String SNS_FLAG_LOGIN = "SNS_FLAG_LOGIN";
	public static final String SNS_FLAG_BIND = "SNS_FLAG_BIND";
	public static final String SNS_FLAG_VIP = "SNS_FLAG_VIP";
	public static final String snsAuth = "/mobile/sns/auth";
	
	/**
	 * Not final, unlike the other names, so any reassignment affects every later reader.
	 */
	public static String SharedPreferencesName = "SharedPreferences";


	// MQTT 对应主机以及端口
	public static final String MQTT_HOST = "www.stockapp.example";
	/**
	 * Pairs with MQTT_HOST, a bare host name with no scheme, unlike host.
	 */
	public static final int MQTT_PORT = 7003;
	
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	public final static String FileName_SearchData = "SearchData";
	
	/**
	 * The platform codes skip 2, so they cannot be used as indexes into a five-element array.
	 */
	public static final int PLATFORM_SINA = 0;
	public static final int PLATFORM_QQ = 1;
	public static final int PLATFORM_WEIXIN = 3;
	public static final int PLATFORM_PHONE = 4;
	public static final int PLATFORM_EMAIL = 5;
	/**
	 * Not final; it starts at 2.
	 */
	public static int CustomArticleMenuDialogID  = 2;
	/** 游戏相关Url **/
	public static final String stockGame_getAccount = "/mobile/stockgame/accountInfo";
	public static final String stockGame_cancel = "/mobile/cancel/delegate";
	public static final String stockGame_delegation = "/mobile/delegation/list";
	public static final String stockGame_getStockInfo = "/mobile/stock/info";
	public static final String stockGame_userInfo = "/mobile/stockgame/syncUserInfo";
	public static final String stockGame_doTansaction = "/mobile/delegate/stock";
	public static final String stockGame_transaction = "/mobile/transaction/list";
	public static final String stockGame_getPosition = "/mobile/stockgame/equity";
	public static final String stockGame_rank = "/mobile/stockgame/site/rank";
	public static final String stockGame_subscribe = "/mobile/stockgame/subscribe";
	public static final String stockGame_submitDesc = "/mobile/sr/edit";
	/**
	 * Like the game paths above, a relative path under /mobile.
	 */
	public static final String reportTokenID = "/mobile/token/saveToken";
	

}
