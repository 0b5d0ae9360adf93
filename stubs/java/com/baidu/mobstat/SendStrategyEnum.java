// Stand-in for Baidu Mobile Statistics (mobstat) SendStrategyEnum: when the analytics log is sent.
// Only the constant the app uses.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}
