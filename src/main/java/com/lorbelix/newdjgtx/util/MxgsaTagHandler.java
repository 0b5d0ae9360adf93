/*
 * Passed to Html.fromHtml as its tag handler; handleTag does nothing, so unknown tags add no spans
 * while the text inside them is still kept.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;
import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * 服务器HTML中Html.fromHtml不认识的标签：忽略标签，保留其中的文字。
 */
public class MxgsaTagHandler implements Html.TagHandler {

	private Context context;

	public MxgsaTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
	}
}
