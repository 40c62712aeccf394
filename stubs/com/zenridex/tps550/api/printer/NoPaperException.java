// Stand-in for the TPS550 thermal printer SDK: thrown without a message when printing finds no paper.
package com.zenridex.tps550.api.printer;

import com.zenridex.tps550.api.d;

public class NoPaperException extends d {

	private static final long serialVersionUID = 1L;
}
