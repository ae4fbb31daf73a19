/*
 * Assigns the integer IDs that tasks use as the what value of their result messages, and declares
 * the two steps every Task implements. httpExcute performs the request and returns the raw reply
 * string, and result2Bundle parses that string into a Bundle. All IDs are distinct, with gaps at
 * 3, 34, 35, 40, 42, 44 and 46. Handlers switch on these values, so a new ID must not reuse an
 * existing one. Fields in an interface are implicitly public static final, so the mixed modifiers
 * below all mean the same.
 */
package com.zalvilor.tools;

import android.os.Bundle;

public interface TaskInterface {
	// 任务接口ID分配
	public static final int TASK_GETMYSTOCK = 1; // 自选股列表
	public static final int TASK_ADDMYSTOCK = 2; // 加自选
	public static final int TASK_SEARCHSTOCK = 4; // 搜索股票
	public static final int TASK_GETSUBJECTCOMMENT = 5;// 点击文章显示文章和文章的评论
	public static final int TASK_GETARTICLECOMMENT = 6;// 点击加载更多文章评论
	public static final int TASK_DELARTICLECOMMENT = 7;// 删除文章评论
	public static final int TASK_GETCOMPANYINFO = 8;// 公司简介
	public static final int TASK_GETKLINE = 9; // 大盘指数信息
	public static final int TASK_GETARTICLECONTENTANDCOMMENT = 10;// 加载文章内容及评论
	public static final int TASK_DOARTICLERECOMMENT = 11;// 文章推荐
	public static final int TASK_PUBLISHBLOG = 12;// 新增文章
	public static final int TASK_PUBLISHCOMMENT = 13;// 文章评论
	public static final int TASK_REPLYCOMMENT = 14;// 回复评论
	public static final int TASK_BROCASTBLOG = 15;// Friend界面点击转发
	public static final int TASK_ARTICLEFAVORITE = 16;// 点击收藏
	public static final int TASK_DELMYSTOCK = 17;// 删除自选股
	public static final int TASK_LOADIMAGE = 18;// 下载图片
	public static final int TASK_GETUSERINFO = 19;// 获取用户信息
	public static final int TASK_UPLOADBITMAP = 20;// 上传图片
	public static final int TASK_UPDATEUSERINFO = 21;// 更新信息
	/**
	 * SNSAuth starts every LoginAction with this ID. The bundles it forwards to the activity's
	 * handler, including the QQ nickname and error bundles, carry it too.
	 */
	public static final int TASK_LOGIN = 22;// 登录
	public static final int TASK_UNFOLLOWUSER = 23;// 取消关注用户
	public static final int TASK_FOLLOWUSER = 24;// 加关注
	public static final int TASK_DELARTICLE = 25;// 删除文章
	public static final int TASK_GETSTOCKZONEARTICLE = 26;// 获取股市专区文章
	public static final int TASK_GETUSERARTICLE = 27;// 获取用户文章

	public static final int TASK_GETRELATIONSHIP = 28;// 获取动态

	public static final int TASK_GETMYFAVORITE = 29;// 获取我的收藏
	public static final int TASK_GETMYMESSAGE = 30;// 获取私信

	public static final int TASK_GETTAIKMESSAGE = 31;// 聊天信息

	public static final int TASK_SENDTAIKMESSAGE = 32;// 发送私信

	public static final int TASK_REGISTERPUSHSERVICE = 33;// 推送服务注册

	public static final int TASK_GETCOMPANYARTICLE = 36;// 获取公司测评列表

	public static final int TASK_REPORT = 37;// 举报

	public static final int TASK_REGISTERUSER = 38;// 注册帐号

	public static final int TASK_LOGOUT = 39;// 注销帐号

	public static final int TASK_GETSEARCHDATA = 41;// 微信弹窗搜索

	public static final int TASK_DOWNLOADAPP = 43;// 更新app

	public static final int TASK_UPDATESTOCK = 45;// 更新自选股数据

	public static final int TASK_GETNEWARTILCECOUNTFORZONE = 47;// 入市专区未读条目

	public static final int TASK_GETUSERPIC = 48;// 获取用户图像

	public static final int TASK_DELENTERMSG = 49;// 删除入市专区条目

	public final static int TASK_FORCEUPDATE = 50;// 强制更新

	public final static int TASK_GETCHANCE = 51;// 获取机会首页的话题列表

	public final static int TASK_GETCHANCECOUNT = 52;// 获取机会首页的未读话题数量

	public final static int TASK_REFRESHCHANCE = 53;// 获取机会首页下拉刷新的数量

	public final static int TASK_GETTOPICLIST = 54;// 获取关注的人的话题列表

	public final static int TASK_GETTOPICDETAIL = 55;// 获取话题详情

	public final static int TASK_FOCUSTOPIC = 56;// 关注话题

	public final static int TASK_GETCONFIRM_CODE = 57;// 获取找回密码验证码

	public final static int TASK_RESETPASSED = 58;// 重置密码

	public final static int TASK_CHANAGEPASSWD = 59;// 修改密码

	public final static int TASK_GETSNSLIST = 60;// 获取sns绑定状态

	public final static int TASK_BINDSNS = 61;// 绑定sns
	public final static int Task_UNBINDSNS = 62;// 解绑sns
	public final static int Task_HASPASSWD = 63;// 获取是否有密码

	/**
	 * Task posts this as an empty message when the request reports a login redirect, except while
	 * the login screen is on top.
	 */
	public final static int TASK_LOGINREDICT = 64;// token失效重新登陆

	/**
	 * Task posts this as an empty message when the request reports a network error; the result
	 * bundle is then null.
	 */
	public final static int TASK_NETERROR = 65;// 网络错误

	public final static int TASK_MYCHANCETOPIC = 66;// 获取我发布的话题

	public final static int TASK_RECOMMENDCHANCETOPIC = 67;// 获取实力推荐话题列表

	public static final int TASK_GETPUSHTOPICLIST = 68;// 获取机会首页推送的话题列表

	public final static int TASK_STOCKGAME_GETACCOUNT = 69;// 获取模拟炒股账户信息
	public final static int TASK_STOCKGAME_GETPOSITION = 70;// 获取模拟炒股持仓信息
	public final static int TASK_STOCKGAME_GETDELEGATION = 71;// 获取模拟炒股委托信息
	public final static int TASK_STOCKGAME_GETTRANSACTION = 72;// 获取模拟炒股成交信息
	public final static int TASK_SEARCHFORORDER = 73;// 获取模拟炒股查询股票接口
	public final static int TASK_STOCKGAME_GETSTOCKINFO = 74;// 获取模拟炒股股票信息
	public final static int TASK_STOCKGAME_TRANSACTION = 75;// 模拟炒股交易接口
	public final static int TASK_STOCKGAME_CANCEL = 76;// 模拟炒股撤单接口
	public final static int TASK_STOCKGAME_UPDATERANK = 77;// 更新模拟炒股排名信息
	public final static int TASK_STOCKGAME_SUBSCRIBE = 78;// 订阅模拟炒股接口
	public final static int TASK_STOCkGAME_GETUSERINFO = 79;// 获取模拟炒股头像信息
	public final static int TASK_STOCKGAME_SUBMIT_DESC = 80;// 提交排位赛简介

	public final static int TASK_TOPIC_CHECKTOPICTYPE = 81;// 发布话题是判断话题类型

	public final static int TASK_GETUIDBYNICK = 82;// 模拟炒股遇到重名用户时候获取用户信息

	public final static int TASK_GETSQUARECHANCE = 83;// 炒股圈数据获取

	public final static int TASK_SEARCHFROMNET = 84;// 跟云盯盘股票列表相同，用于“我说”的功能

	// 数据解析抽象接口，具体请求的URL和参数不同，便于扩展
	public String httpExcute();

	/**
	 * Called from doInBackground with the string httpExcute returned, so parsing also runs off the
	 * UI thread. It also receives the login-redirect string when the login screen is on top.
	 */
	public Bundle result2Bundle(String result);

}
