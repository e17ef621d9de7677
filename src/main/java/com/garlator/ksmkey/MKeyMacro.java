/*
 * Defines result codes as decimal strings, grouped by range: 0 to 2 and 10 to 14 for general
 * outcomes, 100 to 106 for certificate steps, 200 to 206 for PIN steps, and 300 to 302 for
 * signing.
 */
package com.garlator.ksmkey;

/**
 * The codes are String constants, so compare them with equals rather than ==. Declaration order
 * does not follow numeric order (ERR_NET is "10" but is listed after ERR_SUPPORT "11"), so
 * identify a code by its constant, never by its position.
 */
public class MKeyMacro {
	/**
	 * 操作成功
	 */
	public static final String ERR_OK = "0";
	/**
	 * 中途取消操作
	 */
	public static final String ERR_CANCEL = "1";
	/**
	 * 参数错误
	 */
	public static final String ERR_PARAM = "2";
	/**
	 * 不支持该功能
	 */
	public static final String ERR_SUPPORT = "11";
	/**
	 * 网络错误
	 */
	public static final String ERR_NET = "10";
	/**
	 * 异常错误
	 */
	public static final String ERR_EXCEPT = "12";
	/**
	 * 应用鉴权失败
	 */
	public static final String ERR_APP_AUTH = "14";
	/**
	 * 用户鉴权失败
	 */
	public static final String ERR_USER_AUTH = "13";
	/**
	 * 证书申请失败
	 */
	public static final String ERR_CERT_APPLY = "100";
	/**
	 * 证书请求文件生成失败
	 */
	public static final String ERR_CSR_MAKE = "101";
	/**
	 * 密钥对生成失败
	 */
	public static final String ERR_KEY_GEN = "102";
	/**
	 * 证书保存失败
	 */
	public static final String ERR_CERT_SAVE = "103";
	/**
	 * 证书获取失败
	 */
	public static final String ERR_CERT_GET = "104";
	/**
	 * 证书删除失败
	 */
	public static final String ERR_CERT_DEL = "105";
	/**
	 * 证书更新失败
	 */
	public static final String ERR_CERT_UPDATE = "106";
	/**
	 * 密码校验失败
	 */
	public static final String ERR_PIN_VERIFY = "200";
	/**
	 * 密码修改失败
	 */
	public static final String ERR_PIN_CHANGE = "201";
	/**
	 * 密码解锁失败
	 */
	public static final String ERR_PIN_UNLOCK = "202";
	/**
	 * 密码锁定
	 */
	public static final String ERR_PIN_LOCK = "203";
	/**
	 * 获取密码是否正确失败
	 */
	public static final String ERR_PIN_GET = "204";
	/**
	 * 确认密码不正确
	 */
	public static final String ERR_PIN_CONFIRM = "205";
	/**
	 * 密码不符合规范
	 */
	public static final String ERR_PIN_EXCEPT = "206";
	/**
	 * 签名操作失败
	 */
	public static final String ERR_SIGN = "300";
	/**
	 * 签名私钥异常
	 */
	public static final String ERR_SIGN_KEY = "301";
	/**
	 * 验签失败
	 */
	public static final String ERR_SIGN_VERIFY = "302";

	
}
