package com.quavinor.simpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ActivityHelper {
	public static String resultMessage = "", urlScheme = "https://", softVersion,
			appCode = "64039", cachedValue = "", cachedValue2 = "",
			cachedValue3 = "";

	/**
	 * 120000 ms is two minutes.
	 */
	public static long timeoutMillis = 120000l;
	public static byte[] keyBytes;
	public static boolean finished = false;

	// vertical position where drawWrappedText puts the next block of text
	public static int cursorY;
	public static int state;
	public static int mode = 1;

	/*
	 * confirm the pinless request
	 */
	public static void confirmPinless(final Context context,
			final String transRef, final String securedPinBlock,
			final Handler handler, final Runnable runnable) {
		// The request runs on its own thread, and the result reaches the caller only by posting
		// runnable to handler after the static resultMessage has been set.
		Thread thread = new Thread() {

			public void run() {
				String sequenceNo = accessPref(context, "keySeq", "", true);
				accessPref(context, "keyPV", "", true);
				if (sequenceNo == "") {
					sequenceNo = "0";
				}
				String wsdlUrl = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				String terminalPassword = accessPref(context, "keyPas", "",
						true);

				org.a.b.b httpTransport = new org.a.b.b(wsdlUrl, 20000);

				try {
					final String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
					final String NAMESPACE = "http://tempuri.org/";
					final String METHOD_NAME = "Process";
					final String XMLstr = "<RequestXml>" + "<TerminalId>"
							+ terminalId + "</TerminalId>" + "<Password>"
							+ terminalPassword + "</Password>" + "<Amount>"
							+ securedPinBlock + "</Amount>"
							+ "<ClerkId>NUL</ClerkId>"
							+ "<ProdCode>EFRDEP</ProdCode>" + "<TransRef>"
							+ transRef + "</TransRef>" + "<Sequence>"
							+ sequenceNo + "</Sequence>"
							+ "<Type>PinlessRequest2ndStep</Type>"
							+ "<SoftVer>" + softVersion + "</SoftVer>"
							+ "</RequestXml>";

					org.a.a.j request = new org.a.a.j(NAMESPACE,
							METHOD_NAME);
					request.b("RequestXml", XMLstr);

					org.a.a.l envelope = new org.a.a.l(
							110);
					envelope.o = true;
					envelope.b = request;

					String responseText;
					try {
						httpTransport.a(SOAP_ACTION, envelope);
						responseText = envelope.a().toString();
					} catch (Exception e) {
						Result.isDirectMode = true;
						ActivityHelper.resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}

					PinlessResponse productResponse = parseResponse(context,
							responseText);

					String confirmationId = productResponse.getClientRef();
					// Keys and merchant info are saved from every parsed response, before the
					// success check, so failed requests update them too.
					saveResponseKeys(context, responseText, productResponse);
					saveMerchantInfo(context, productResponse);

					// ClientRef "0" means success; any other value, including "-1" from
					// parseResponse, shows the status description.
					if (confirmationId.equals("0")) {
						resultMessage = buildSuccessReceipt(context, transRef,
								terminalId, productResponse, securedPinBlock);
						accessPref(context, "keyEb",
								productResponse.getCompanyCode(), false);
						Result.isTransactionMode = true;
						handler.post(runnable);
						return;
					} else {
						Result.isDirectMode = true;
						resultMessage = productResponse.getStatusDescription();
						handler.post(runnable);
						return;
					}

				} catch (Exception e) {
					Result.isDirectMode = true;
					if ((e.getMessage() != null)
							&& (!e.getMessage().equals(""))) {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + e.getMessage());
					} else {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + context
								.getString(R.string.ID_TIMEOUT));
					}
					handler.post(runnable);
				} finally {
					Result.isTransactionMode = true;
					System.gc();
				}
			}
		};
		thread.start();
	}

	/*
	 * payment of the E-cash
	 */
	public static void payEcash(final Context context, final String sourceMerchantId,
			final String paymentAmount, final Handler handler,
			final Runnable runnable) {
		// Uses the same threading and result rules as confirmPinless, with an ecashcollection
		// request.
		Thread thread = new Thread() {

			public void run() {
				accessPref(context, "keySeq", "", true);

				final String referenceNo = accessPref(context, "keyRef", null,
						true);
				String wsdlUrl = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				String terminalPassword = accessPref(context, "keyPas", "",
						true);

				org.a.b.b httpTransport = new org.a.b.b(wsdlUrl, 20000);

				try {
					final String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
					final String NAMESPACE = "http://tempuri.org/";
					final String METHOD_NAME = "Process";
					final String XMLstr = "<RequestXml><Type>ecashcollection</Type><ReferenceNo>"
							+ referenceNo + "</ReferenceNo>" + "<TerminalId>"
							+ terminalId + "</TerminalId>" + "<Password>"
							+ terminalPassword + "</Password>" + "<Amount>"
							+ paymentAmount + "</Amount>"
							+ "<Description></Description>"
							+ "<ClerkId>00</ClerkId>"
							+ "<SourceMerchantId>" + sourceMerchantId + "</SourceMerchantId>"
							+ "</RequestXml>";

					org.a.a.j request = new org.a.a.j(NAMESPACE,
							METHOD_NAME);
					request.b("RequestXml", XMLstr);

					org.a.a.l envelope = new org.a.a.l(
							110);
					envelope.o = true;
					envelope.b = request;

					String responseText;
					try {
						httpTransport.a(SOAP_ACTION, envelope);
						responseText = envelope.a().toString();
					} catch (Exception e) {
						Result.isDirectMode = true;
						ActivityHelper.resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}

					PinlessResponse productResponse = parseResponse(context,
							responseText);
					String confirmationId = productResponse.getClientRef();
					saveResponseKeys(context, responseText, productResponse);
					saveMerchantInfo(context, productResponse);

					// ClientRef "0" builds the collection receipt; every other value shows the
					// status description.
					if (confirmationId.equals("0")) {
						resultMessage = buildCollectReceipt(context,
								paymentAmount, productResponse);
						Result.isTransactionMode = true;
						handler.post(runnable);
						return;
					} else {
						Result.isDirectMode = true;
						resultMessage = productResponse.getStatusDescription();
						handler.post(runnable);
						return;
					}

				} catch (Exception e) {
					Result.isDirectMode = true;
					if ((e.getMessage() != null)
							&& (!e.getMessage().equals(""))) {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + e.getMessage());
					} else {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + context
								.getString(R.string.ID_TIMEOUT));
					}
					handler.post(runnable);
				} finally {
					Result.isTransactionMode = true;
					System.gc();
				}
			}
		};
		thread.start();
	}


	/*
	 * save the file
	 */
	public static String saveFile(Context context, String fileName,
			byte[] content) {
		try {
			FileOutputStream outputStream = null;
			outputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			outputStream.write(content);
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return e.getMessage().toString();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage().toString();
		}
		return context.getString(R.string.ID_SAVE);
	}

	public static boolean fileExists(Context context, String fileName) {
		try {
			context.openFileInput(fileName);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * ask whether to exit the app
	 */
	public static void showExitDialog(final Context context) {
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.exit))
				.setPositiveButton(context.getString(R.string.ID_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes ends the whole process, not only the current screen.
								android.os.Process
										.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						})
				.setNegativeButton(context.getString(R.string.ID_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		dialog.show();
	}

	public static PinlessResponse parseResponse(
			final Context context, final String responseText) {
		// A null or empty response is mapped to ClientRef "-1", which callers treat as a failure.
		if ((responseText == null) || (responseText.equals(""))) {
			PinlessResponse productResponse = new PinlessResponse();
			productResponse.setClientRef("-1");
			productResponse.setStatusDescription(context
					.getString(R.string.ID_ERROR));
			return productResponse;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		PinlessResponse productResponse;
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// external entities resolve to nothing
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId,
						String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			productResponse = new PinlessResponse();
			ProductXmlHandler wsPay = new ProductXmlHandler(
					productResponse);
			reader.setContentHandler(wsPay);
			reader.parse(new InputSource(new StringReader(responseText)));
		} catch (Exception e) {
			productResponse = new PinlessResponse();
			productResponse.setClientRef("-1");
			productResponse.setStatusDescription((context
					.getString(R.string.ID_ERROR)) + e.toString());
		}
		return productResponse;
	}

	public static void drawWrappedText(Canvas image, Paint paint, String text,
			int color, int fontSize, int boundsWidth, int alignment, int pixels) {
		int textWidth = 0;
		TextPaint tPaint = new TextPaint();
		Rect bounds = new Rect();
		StaticLayout sl;
		tPaint.setColor(color);
		paint.setTextSize(fontSize);
		tPaint.setTextSize(fontSize);
		if (alignment == 0) {
			// Left-aligned text wraps at 32 × fontSize, capped at boundsWidth, less a margin on
			// each side; e.g. font 20 and bounds 576 give 576 − 2 × pixels.
			textWidth = 32 * fontSize;
			if (textWidth > boundsWidth) {
				textWidth = boundsWidth;
			}
			sl = new StaticLayout(text, tPaint, textWidth - 2
					* pixels, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
			// save/restore keeps the translation from piling up over successive calls.
			image.save();
			image.translate(pixels, cursorY);
		} else {
			sl = new StaticLayout(text, tPaint, boundsWidth, Layout.Alignment.ALIGN_CENTER, 1.0f,
					0, false);
			image.save();
			image.translate(0, cursorY);
		}

		sl.draw(image);
		// Advances the shared cursor so the next call draws below this block; callers reset
		// cursorY to begin a new image.
		cursorY += sl.getHeight();
		image.restore();
	}

	/*
	 * returns the bytes of the block with the given index, blocks start at ESC 'X'
	 */
	public static byte[] extractBlock(byte[] value, int selected) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int block = 0;

		try {
			for (int x = 0; x < value.length; x++) {
				// The ESC 'X' pair belongs to the block it opens, e.g. A ESC X B ESC X C with
				// selected 1 gives ESC X B. Selected 0 gives the bytes before the first marker.
				if ((value[x] == 27) && (value[x + 1] == 88)) {
					block++;
				}
				if (block == selected) {
					writeByte(stream, (byte) value[x]);
				}
				if (block > selected) {
					break;
				}
			}
			return stream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeByte(ByteArrayOutputStream stream, byte b) {
		stream.write(b);
	}

	public static String readTemplate(Context context, boolean demo,
			String fileName) {
		FileInputStream fileReader = null;
		InputStream readerFile = null;
		try {
			if (demo) {
				String content;
				int length = 0, start = 0;
				readerFile = context.getResources().openRawResource(
						R.raw.demoproduct);
				length = readerFile.available();
				byte[] tempByte = new byte[length];
				readerFile.read(tempByte);
				// keyBytes gets the bytes from the first ESC 'X' on, e.g. a 50-byte file with the
				// marker at 10 gives 40 bytes. Without a marker, start stays 0 and keyBytes is the
				// whole file.
				for (int i = 0; i < tempByte.length; i++) {
					if ((tempByte[i] == 27) && (tempByte[i + 1] == 88)) {
						start = i;
						break;
					}
				}
				byte[] pureByte = new byte[length - start];
				for (int x = 0; x < pureByte.length; x++) {
					pureByte[x] = tempByte[start + x];
				}
				length = pureByte.length;

				keyBytes = pureByte;
				// The returned content is built from the whole file, not only from the part
				// starting at the marker.
				content = org.apache.http.d.c.a(tempByte, "UTF-8");
				return content;
			}
			if (fileExists(context, fileName)) {
				fileReader = context.openFileInput(fileName);
				String content;
				int length = 0, start = 0;
				readerFile = fileReader;
				length = readerFile.available();
				byte[] tempByte = new byte[length];
				readerFile.read(tempByte);
				for (int i = 0; i < tempByte.length; i++) {
					if ((tempByte[i] == 27) && (tempByte[i + 1] == 88)) {
						start = i;
						break;
					}
				}
				byte[] pureByte = new byte[length - start];
				for (int x = 0; x < pureByte.length; x++) {
					pureByte[x] = tempByte[start + x];
				}
				length = pureByte.length;

				keyBytes = pureByte;
				content = org.apache.http.d.c.a(tempByte, "UTF-8");
				return content;
			}
			return context.getString(R.string.ID_FILENOTEX);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception f) {
			f.printStackTrace();
			return "";
		} finally {
			try {
				if (readerFile != null) {
					readerFile.close();
				}
				if (fileReader != null) {
					fileReader.close();
				}
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefixes b only when a has fewer than 2 characters, e.g. ("7", "0") gives "07".
	 */
	public static String padIfShort(String a, String b) {
		if (a.length() < 2) {
			return b + a;
		} else {
			return a;
		}
	}

	public static String getTagValue(Context context, String xmlString,
			String tag) {
		// The xmlString argument is replaced by the last resultMessage, so the tag is always
		// looked up there.
		xmlString = ActivityHelper.resultMessage;
		String resultStr = null;
		try {
			resultStr = extractTag(xmlString, tag);
		} catch (Exception e) {
			e.printStackTrace();
			resultStr = e.toString();
		}
		return resultStr;
	}

	public static String extractTag(String message, String tag) {
		// Null, empty and the text "null" all give the string "null" rather than null.
		if ((message == null) || (message.equals("")) || (message.equals("null"))) {
			return "null";
		}
		String tagOpen = "<" + tag + ">";
		String tagClose = "</" + tag + ">";
		if (message.contains(tagOpen)) {
			// The value starts right after the opening tag, which is tag.length() + 2 characters
			// long, e.g. "<a>x</a>" with tag "a" gives substring(3, 4) = "x".
			int start = message.indexOf(tagOpen);
			int end = message.indexOf(tagClose);
			tag = message.substring(start + 2 + tag.length(), end);
		} else {
			tag = "no such tag!";
		}
		return tag;
	}

	public static String insertSeparators(String string, String separators,
			int start, int sequence1, int sequence2, int sequence3) {
		// "_" and " " are swapped before use; every other separator is inserted as given.
		if (separators.equals("_")) {
			separators = " ";
		} else if (separators.equals(" ")) {
			separators = "_";
		}
		String[] separated = new String[4];
		if (start >= string.length()) {
			return string;
		}
		// Example: "1234567890", "-", start 2, groups 3, 3, 2 gives "12-345-678-90". When a group
		// reaches the end of the string, the rest is returned without a trailing separator, and
		// text after the third group is not kept.
		separated[0] = string.substring(0, start) + separators;
		separated[1] = null;
		separated[2] = null;
		separated[3] = null;
		if (sequence1 != 0) {
			if (sequence1 >= string.substring(start).length()) {
				return separated[0]
						+ string.substring(start);
			}
			separated[1] = string.substring(start,
					start + sequence1) + separators;
		} else {
			separated[1] = null;
		}
		if (sequence2 != 0) {
			if (sequence2 >= string.substring(start + sequence1).length()) {
				return separated[0]
						+ separated[1] + string.substring(start + sequence1);
			}
			separated[2] = string.substring(start + sequence1,
					start + sequence1 + sequence2) + separators;
		} else {
			separated[2] = null;
		}
		if (sequence3 != 0) {
			if (sequence3 >= string
					.substring(start + sequence1 + sequence2).length()) {
				return separated[0]
						+ separated[1]
						+ separated[2]
						+ string.substring(start + sequence1
								+ sequence2);
			}
			separated[3] = string.substring(start + sequence1 + sequence2,
					start + sequence1 + sequence2 + sequence3);
		} else {
			separated[3] = null;
		}
		return separated[0] + separated[1] + separated[2] + separated[3];
	}

	/*
	 * fills the '*' places of the mask from the end with the characters of the string
	 */
	public static String maskDigits(String string) {
		StringBuffer mask = new StringBuffer();
		// The string must not be empty, because the first character taken from it is at index
		// myLen.
		int myLen = string.length() - 1;
		int maskLen = "**************** ***** ***** ***** ***** ***** *****"
				.length() - 1;

		// Example: "1234567" fills the last "*****" group with "34567", skips the space, then puts
		// "12" in the preceding stars, giving "12 34567". The loop stops when either the mask or
		// the string runs out.
		do {
			if ("*".equals("**************** ***** ***** ***** ***** ***** *****"
					.substring(maskLen, maskLen + 1))) {
				mask.insert(0,
						string.substring(myLen, myLen + 1));
				--myLen;
			} else {
				mask.insert(
						0,
						"**************** ***** ***** ***** ***** ***** *****"
								.substring(maskLen, maskLen + 1));
			}
		} while ((--maskLen >= 0) && (myLen >= 0));

		return mask.toString();
	}

	private static boolean isSpecialCode(String line) {
		if (line.startsWith("ISIMAGE!") || line.equals("STOP")
				|| line.equals("FORCE") || line.equals("PPRT")
				|| line.equals("!TALLFONT") || line.startsWith("PQRC")
				|| line.startsWith("P128")) {
			return true;
		} else {
			return false;
		}
	}

	public static String[] splitAndExpand(Context context, String template,
			boolean isFormat9, String[] data, boolean showMerchantName) {
		String[] lines = splitLines(template);
		lines = processTokens(context, lines, isFormat9, data,
				showMerchantName);
		return compactNonNull(lines);
	}

	/**
	 * Keeps the non-null entries in their original order.
	 */
	public static String[] compactNonNull(String[] lines) {
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				count++;
			}
		}
		String[] compact = new String[count];
		int index = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				compact[index++] = lines[i];
			}
		}
		return compact;
	}

	/*
	 * expands the {..} tokens and removes the lines that are marked for deletion
	 * together with their formatting codes
	 */
	public static String[] processTokens(Context context, String[] tokens,
			boolean isFormat9, String[] data, boolean showMerchantName) {
		String[] expanded = new String[tokens.length];

		for (int x = 0; x < tokens.length; x++) {
			String token = tokens[x];
			if (token.startsWith("{")) {
				String tag = expandTag(context, token.substring(1, token.length() - 1),
								isFormat9, data, showMerchantName);
				token = tag;
			} else if (token.startsWith("|")) {
				// Every "|" line break becomes the single token "!TALLFONTnext", which the removal
				// pass below compares against.
				String newline = "!TALLFONT" + "next";
				token = newline;
			}
			expanded[x] = token;
		}
		for (int x = 0; x < expanded.length; x++) {
			String token = expanded[x];
			if (token != null) {
				// A removal marker drops its own line together with a TALLFONT and/or an alignment
				// code (ESC 'a' 1 or INMIDDLE) found up to two tokens before it, so no formatting
				// is left behind for a line that is not printed.
				if (token.equals("NOREPT") || token.equals("PNUF")
						|| token.equals("NOPNUM") || token.equals("DELETELINE")) {
					// When the following token is null, it becomes "" and the marker itself stays;
					// when it is the line break token, it is blanked so no empty line is left.
					if ((x + 1 < expanded.length) && (expanded[x + 1] == null)) {
						expanded[x + 1] = "";
						continue;
					} else if ((x + 1 < expanded.length)
							&& (expanded[x + 1].equals("!TALLFONT" + "next"))) {
						expanded[x + 1] = "";
					}
					if (x == 0) {
						expanded[x] = null;
						continue;
					}
					if (x == 1) {
						if (expanded[(x - 1)].equals("TALLFONT")) {
							expanded[(x - 1)] = null;
						}
						expanded[x] = null;
						continue;
					}
					if (x == 2) {
						if (expanded[(x - 1)].equals("TALLFONT")) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						} else if ((expanded[(x - 2)]
								.equals(String.valueOf('\033')
										+ String.valueOf('a')
										+ String.valueOf('\001')))
								|| (expanded[(x - 2)].equals("INMIDDLE"))) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						} else {
							expanded[x] = null;
						}
						continue;
					}
					if (expanded[(x - 1)].equals("TALLFONT")) {
						if ((expanded[(x - 2)]
								.equals(String.valueOf('\033')
										+ String.valueOf('a')
										+ String.valueOf('\001')))
								|| (expanded[(x - 2)].equals("INMIDDLE"))) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
							expanded[(x - 2)] = null;
						} else {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						}
					} else if ((expanded[(x - 1)]
							.equals(String.valueOf('\033')
									+ String.valueOf('a')
									+ String.valueOf('\001')))
							|| (expanded[(x - 1)].equals("INMIDDLE"))) {
						if (expanded[(x - 2)].equals("TALLFONT")) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
							expanded[(x - 2)] = null;
						} else {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						}
					} else {
						expanded[x] = null;
					}
				}
			}
		}
		return expanded;
	}

	/*
	 * splits the template into {..} tokens, line breaks ("|") and plain text
	 */
	public static String[] splitLines(String template) {
		// At most 300 tokens fit; unused slots stay null and are dropped before returning.
		String[] temp = new String[300];
		int counter = 0;
		String[] compact = null;

		// "|" is turned into "\n" here and emitted again as a "|" token below, so text runs stop
		// at line breaks, e.g. "A{x}|B" gives "A", "{x}", "|", "B".
		String treated = template.replace("|", "\n");
		for (int x = 0; x < treated.length(); x++) {
			if (treated.charAt(x) == '{') {
				int start = x;
				// A '{' with no closing '}' runs past the end and throws.
				while (true) {
					if (treated.charAt(x) != '}') {
						x++;
					} else {
						temp[counter] = treated.substring(start, x + 1);
						counter++;
						break;
					}
				}
			} else if (treated.charAt(x) == '\n') {
				temp[counter] = "|";
				counter++;
			} else {
				int start = x;
				while (true) {
					if ((treated.charAt(x) == '{')
							|| (treated.charAt(x) == '\n')) {
						break;
					}
					if (x != treated.length() - 1) {
						x++;
					} else {
						break;
					}
				}
				// Stepping back one character lets the outer loop handle the '{' or line break
				// that ended the text run.
				if (x != treated.length() - 1) {
					temp[counter] = treated.substring(start, x);
					x--;
				} else {
					temp[counter] = treated.substring(start, x + 1);
				}
				counter++;
			}
		}
		int count = 0;
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] != null) {
				count++;
			}
		}
		compact = new String[count];
		int index = 0;
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] != null) {
				compact[index++] = temp[i];
			}
		}
		temp = null;
		System.gc();
		return compact;
	}
}
