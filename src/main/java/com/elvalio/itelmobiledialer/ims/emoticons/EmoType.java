/*
 * Emoticon categories; tabs and keyboard pages follow this declaration order.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

public enum EmoType {
	SMILEYS,
	NATURE,
	TOOL,
	GAMES,
	FOOD,
	VEHICLE,
	ORGAN_AND_ACCESSORIES,
	JANOARS,
	CLOCKS,
	TOKENS_AND_ART,
	SYMBOL,
}
