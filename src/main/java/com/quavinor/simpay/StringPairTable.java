/*
 * Holds a fixed number of name/value pairs read in order from a flat list.
 */
package com.quavinor.simpay;

import java.util.List;

public class StringPairTable {
	private String[] values = null;
	private String[] names = null;
	private int count = 0;

	public StringPairTable(int count) {
		if (count > 0) {
			names = new String[count];
			values = new String[count];
			this.count = count;
		}
	}

	// the list holds name/value pairs one after another
	public void loadPairs(List<String> pairs) {
		int valueOffset = 0;
		int listOffset = 0;

		// Reads 2 × count entries: ["a","1","b","2"] with count 2 gives names a, b and values 1,
		// 2. Extra entries are ignored and a shorter list throws; with count 0 or less the arrays
		// stay null and the getters throw.
		while (valueOffset < this.count) {
			names[valueOffset] = pairs.get(listOffset);
			listOffset++;
			values[valueOffset] = pairs.get(listOffset);

			valueOffset++;
			listOffset++;
		}
	}

	public String getValue(int offset) {
		return values[offset];
	}

	public String getName(int offset) {
		return names[offset];
	}
}
