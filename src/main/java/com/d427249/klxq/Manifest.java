/*
 * Holds two permission-name constants, in a nested permission class, for receiving and sending the
 * SDK's message broadcasts.
 */
package com.d427249.klxq;

public final class Manifest 
{ 

	public static final class permission 
	{
		/**
		接收SKD消息广播权限字符串；接收广播的包名为自身包名.
		*/
		public static final  String RECEIVE_PERMISSION="com.d427249.klxq.gdt.qq.RECEIVE_PERMISSION"; 
		/**
		发送SKD消息广播权限字符串；发送广播的包名为自身包名.
		*/
		public static final  String SEND_PERMISSION="com.d427249.klxq.gdt.qq.SEND_PERMISSION";
	} 
}
