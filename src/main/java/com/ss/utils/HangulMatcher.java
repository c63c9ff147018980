/*
 * Holds a single static lookup that maps precomposed Hangul syllables to their leading consonant
 * by integer division over the syllable block; it has no state and cannot be instantiated.
 */
package com.ss.utils;

/**
 * Hangul helpers for matching and grouping labels by their initial consonants.
 */
public class HangulMatcher {

	private static final char HANGUL_SYLLABLE_FIRST = 0xAC00;
	private static final char HANGUL_SYLLABLE_LAST = 0xD7A3;
	// Each leading consonant starts a block of 21 vowels x 28 trailing consonants.
	private static final int SYLLABLES_PER_START_CODE = 21 * 28;

	/**
	 * The 19 leading consonants in syllable order, as compatibility jamo.
	 */
	private static final char[] START_CODES = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
		'\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	};

	private HangulMatcher() {
	}

	/**
	 * @return leading consonant (compatibility jamo) of a Hangul syllable, e.g. '한' gives 'ㅎ';
	 *         any other char unchanged
	 */
	public static char getStartCodeChar(char c) {
		// Anything outside U+AC00..U+D7A3, including Latin letters and jamo already in
		// compatibility form, comes back unchanged.
		if (c < HANGUL_SYLLABLE_FIRST || c > HANGUL_SYLLABLE_LAST)
			return c;
		// Each leading consonant owns 588 consecutive syllables. '한' (U+D55C) gives (0xD55C -
		// 0xAC00) / 588 = 10588 / 588 = 18, the last entry.
		return START_CODES[(c - HANGUL_SYLLABLE_FIRST) / SYLLABLES_PER_START_CODE];
	}
}
