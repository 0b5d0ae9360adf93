package com.lorbelix.newdjgtx.widget;

/**
 * 横向列表（游戏详情页只声明了此类型的字段，没有使用）
 */
public class HorizontalListView {
}
