/*
 * Callback that receives the Unicode code point of a tapped emoticon.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

public interface OnEmoticonSelectedListener {
	void onEmoticonPicked(int codePoint);
}
