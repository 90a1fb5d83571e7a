/*
 * Static device fields, each null until assigned, that HttpUtil.activeUser puts into its query.
 */
package com.talvara.util;

/** 手机信息，由 MainActivity.init() 填入，联网时发给服务器 */
public class Constants {
	public static String androidid;
	public static String serialNo;
	public static String imei;
	public static String imsi;
	public static String mac;
	public static String network;
	public static String mobilenum;
	public static String device;
}
