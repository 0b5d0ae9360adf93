package com.lorbelix.newdjgtx.activity;

/**自动生成的BuildConfig文件*/
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
