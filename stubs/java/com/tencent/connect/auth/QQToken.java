package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's session token, handed on to UserInfo.
 */
public class QQToken {
}
