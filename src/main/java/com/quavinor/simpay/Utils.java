/*
 * Expands single template tags into printable text and then groups a token stream into print
 * lines. expandTag maps one tag (its text without angle brackets) to a replacement string, reading
 * the caller's fields array, static values of Confirm, ProductScreen and LoginScreen, and stored
 * preferences; an unmatched tag comes back wrapped as "<tag>". Several of its results (TALLFONT,
 * !TALLFONT, INMIDDLE, UPC, NUPC) are the markers wrapLines acts on. Static fields carry state
 * between calls: a PNUF tag must come before the PNUM tag it formats, RETF text is handed out
 * once, and UPCn tags fill the codes that a later PQRC tag reads.
 */
package com.quavinor.simpay;
import android.content.Context;

public class Utils extends ActivityHelper {
   /**
    * Set by every UPC1 to UPC7 tag, so it reflects only the most recently set code.
    */
   public static boolean upcEnabled;
   /**
    * While true, the next RETF tag (plain or with a length) returns returnFieldText and then
    * clears both this flag and the text.
    */
   public static boolean returnFieldPending;
   public static String returnFieldText = "";
   public static String dateFormat = "";
   public static String timeFormat = "";
   /**
    * Scratch value shared by expandTag: the early "empty" returns and the date, time and
    * length-limited branches leave their last value here.
    */
   public static String text = "";
   /**
    * Set by a PNUF tag and cleared by the next PNUM tag, whichever branch that tag takes, so a
    * format applies to one PNUM only.
    */
   private static boolean pnumFormatPending;
   private static String pnumFormatPattern = "";
   /**
    * Numeric PNUF arguments passed on to insertSeparators; those not given in the tag are reset to
    * 0.
    */
   private static int pnumArg1;
   private static int pnumArg2;
   private static int pnumArg3;
   private static int pnumArg4;
   public static String message = "";
   public static String urlPrefix = "https://";
   public static String value;
   public static boolean flag;
   public static byte[] buffer;
   /**
    * One slot per UPC1 to UPC7 tag (index 0 to 6); a plain PQRC tag reads the slot at
    * Confirm.mode, so that value must be 0 to 6.
    */
   public static String[] upcCodes = new String[7];
   /**
    * Has no initializer in this class, so it must be allocated before any NUPC tag writes into it.
    */
   public static String[][] upcTable;

   /**
    * Groups tokens into lines: plain text is appended to the current slot, a token for which
    * isSpecialCode is true gets a slot of its own, and a font or centring marker opens a new slot
    * that also takes the following tokens. Example, with isSpecialCode false for every token:
    * ["A","B","TALLFONT","C","!TALLFONTnext","D"] gives slot 0 "AB", slot 1 the tall font command
    * plus "C", and slot 2 "D", so the result is those three entries plus " ".
    */
   public static String[] wrapLines(String[] lines) {
      // Working slots, filled in order from index 0; the input must produce at most 300 slots, or
      // an ArrayIndexOutOfBoundsException is thrown.
      String[] collected = new String[300];
      int copyIndex = 0;
      int index = 0;
      // Index of the slot currently being filled; it only moves past a slot that holds something,
      // so filled slots stay contiguous.
      int out = 0;

      while(index < lines.length) {
         // Checked before every literal comparison below, so a token for which isSpecialCode is
         // true never reaches the later branches.
         if(isSpecialCode(lines[index])) {
            // A bare "!TALLFONT" is dropped; the font segments below end at a "!TALLFONTnext"
            // token or a special code instead.
            if(lines[index].equals("!TALLFONT")) {
               ++index;
            } else {
               // If the current slot already has text, the code goes into the next slot. In both
               // branches out ends up past the code, so following text starts a fresh slot.
               if(collected[out] != null) {
                  ++out;
                  collected[out] = lines[index];
                  ++out;
               } else {
                  collected[out] = lines[index];
                  ++out;
               }

               ++index;
            }
         } else if(lines[index].equals("!TALLFONTnext")) {
            if(collected[out] == null) {
               collected[out] = AppUtils.getBlankLine() + "\n";
            } else {
               collected[out] = collected[out] + AppUtils.getBlankLine() + "\n";
            }

            ++index;
         } else if(!lines[index].equals("TALLFONT") && !lines[index].equals("HIGHFONT") && !lines[index].equals("INMIDDLE")) {
            // The barcode marker is consumed together with one directly following "!TALLFONTnext",
            // so no blank line is left where the barcode goes.
            if(lines[index].equals("UPC") || lines[index].equals("NUPC")) {
               // skip the barcode marker and the line break that follows it
               if(index < lines.length) {
                  ++index;
               }

               if(index < lines.length && lines[index].equals("!TALLFONTnext")) {
                  ++index;
               }
            } else {
               // Plain text joins whatever the current slot already holds, so consecutive text
               // tokens merge into one line.
               if(collected[out] == null) {
                  collected[out] = lines[index];
               } else {
                  collected[out] = collected[out] + lines[index];
               }

               ++index;
            }
         } else {
            // Reached only for TALLFONT, HIGHFONT or INMIDDLE. Both font markers get the same font
            // command from getFontCommand(true), while INMIDDLE is kept as literal text at the
            // start of the slot.
            if(collected[out] == null) {
               if(lines[index].equals("HIGHFONT")) {
                  collected[out] = AppUtils.getFontCommand(true);
               } else if(lines[index].equals("TALLFONT")) {
                  collected[out] = AppUtils.getFontCommand(true);
               } else if(lines[index].equals("INMIDDLE")) {
                  collected[out] = "INMIDDLE";
               } else {
                  collected[out] = AppUtils.getFontCommand(false);
               }

               ++index;

               // append following text up to the next code or line break
               while(index < lines.length && !isSpecialCode(lines[index])) {
                  if(lines[index].equals("!TALLFONTnext")) {
                     ++index;
                     break;
                  }

                  collected[out] = collected[out] + lines[index];
                  ++index;
                  if(index == lines.length) {
                     break;
                  }
               }

               // The slot is closed after the segment, so text that follows starts a new line.
               ++out;
            } else {
               // The current slot already holds text, so the marker starts the next one; this
               // keeps font and centring prefixes at the start of a line.
               ++out;
               if(lines[index].equals("HIGHFONT")) {
                  collected[out] = AppUtils.getFontCommand(true);
               } else if(lines[index].equals("TALLFONT")) {
                  collected[out] = AppUtils.getFontCommand(true);
               } else if(lines[index].equals("INMIDDLE")) {
                  collected[out] = "INMIDDLE";
               } else {
                  collected[out] = AppUtils.getFontCommand(false);
               }

               ++index;

               while(index < lines.length && !isSpecialCode(lines[index])) {
                  if(lines[index].equals("!TALLFONTnext")) {
                     ++index;
                     break;
                  }

                  collected[out] = collected[out] + lines[index];
                  ++index;
                  if(index == lines.length) {
                     break;
                  }
               }

               ++out;
            }
         }
      }

      int count = 0;

      for(int i = 0; i < collected.length; ++i) {
         if(collected[i] != null) {
            ++count;
         }
      }

      // One extra entry beyond the filled slots, which is set to " " below, so the result always
      // ends with a single-space line even for empty input.
      String[] result = new String[count + 1];
      int resultIndex = 0;

      // Copies the non-null slots in order, dropping any gaps.
      for(; copyIndex < collected.length; ++copyIndex) {
         if(collected[copyIndex] != null) {
            result[resultIndex] = collected[copyIndex];
            ++resultIndex;
         }
      }

      result[result.length - 1] = " ";
      return result;
   }

   /**
    * Returns the replacement for one tag. A tag with an '=' is split into key and argument, and
    * the argument is further split into args when it holds a comma. Missing field values (null, ""
    * or "NULL") are often written back into fields as "empty", and that word is returned at once.
    * Length arguments are clamped to the source length before substring, so "TNUM=20" on a
    * 10-character value returns all 10 characters, while "TNUM=4" returns the first 4.
    */
   public static String expandTag(Context context, String tag, boolean useStored, String[] fields, boolean showNumber) {
      // Default result: a tag that no branch replaces comes back as "<tag>".
      String result = "<" + tag + ">";
      boolean plain = true;
      int eqIndex = 0;
      String key = "";
      String argument = "";
      String[] args = null;
      int commaCount = 0;
      int length;
      String text;

      // Character code 61 is '='. Each match overwrites eqIndex, so the split uses the last '=' in
      // the tag.
      for(int i = 0; i < tag.length(); ++i) {
         if(tag.charAt(i) == 61) {
            eqIndex = i;
            plain = false;
         } else {
            tag.charAt(i);
         }
      }

      // tags of the form KEY=ARG or KEY=ARG1,ARG2,...
      if(!plain) {
         key = tag.substring(0, eqIndex);
         argument = tag.substring(eqIndex + 1, tag.length());
         commaCount = 0;

         for(int i = 0; i < argument.length(); ++i) {
            // Character code 44 is ','.
            if(argument.charAt(i) == 44) {
               ++commaCount;
            }
         }

         // args stays null when the argument holds no comma, so the PNUF, NUPC and XMLP branches
         // need at least one comma in their argument; otherwise a NullPointerException is thrown.
         // String.split drops trailing empty strings, so "XMLP=1,'a'," yields two args.
         if(commaCount != 0) {
            args = argument.split(",");
         }
      }

      if(plain) {
         if(tag.equals("C") || tag.equals("c")) {
            result = "INMIDDLE";
         } else if(tag.equals("d")) {
            result = "TALLFONT";
         } else if(tag.equals("t")) {
            result = "TALLFONT";
         } else if(tag.equals("/d")) {
            result = "!TALLFONT";
         } else if(tag.equals("TNUM")) {
            // Missing value: the caller's fields[1] is overwritten with "empty", and that word is
            // returned, skipping the font and other handling below.
            if(fields[1] == null || fields[1].equals("") || fields[1].equals("NULL")) {
               fields[1] = "empty";
               text = fields[1];
               return text;
            }

            result = fields[1];
         } else if(tag.equals("PNUM")) {
            // With stored data and LoginScreen.screenFlag false the number is suppressed with the
            // "NOPNUM" marker. Otherwise it is shown only when showNumber is true, formatted by a
            // pending PNUF pattern or else passed through maskDigits.
            if(useStored && !LoginScreen.screenFlag) {
               result = "NOPNUM";
            } else if(showNumber) {
               if(fields[0] != null && !fields[0].equals("") && !fields[0].equals("NULL")) {
                  if(pnumFormatPending) {
                     result = insertSeparators(fields[0], pnumFormatPattern, pnumArg1, pnumArg2, pnumArg3, pnumArg4);
                  } else {
                     result = maskDigits(fields[0]);
                  }
               } else {
                  result = " ";
               }
            } else {
               result = " ";
            }

            pnumFormatPending = false;
         } else if(tag.equals("PSER")) {
            if(fields[2] == null || fields[2].equals("") || fields[2].equals("NULL")) {
               fields[2] = "empty";
               text = fields[2];
               return text;
            }

            result = fields[2];
         } else if(tag.equals("PBCH")) {
            if(fields[3] == null || fields[3].equals("") || fields[3].equals("NULL")) {
               fields[3] = "empty";
               text = fields[3];
               return text;
            }

            result = fields[3];
         } else if(tag.equals("PEXP")) {
            if(fields[4] == null || fields[4].equals("") || fields[4].equals("NULL")) {
               fields[4] = "empty";
               text = fields[4];
               return text;
            }

            result = fields[4];
         } else if(tag.equals("RECP")) {
            result = accessPref(context, "keyRec", null, true);
         } else if(tag.equals("SERV")) {
            result = ProductScreen.productName;
         } else if(tag.equals("AMNT")) {
            result = Confirm.amount;
         } else if(tag.equals("UPCG")) {
            // left unchanged
         } else if(tag.equals("UPCN")) {
            // left unchanged
         } else if(tag.equals("P128")) {
            // A missing fields[0] yields a single space instead of the "P128" marker, so nothing
            // is passed on for encoding.
            if(fields[0] == null || fields[0].equals("") || fields[0].equals("NULL")) {
               result = " ";
            } else {
               result = "P128" + fields[0];
            }
         } else if(tag.equals("PQRC")) {
            // Each missing piece is replaced in place with "empty", so the joined string always
            // has six '^'-separated parts after "PQRC". Only a missing fields[0] drops the whole
            // tag to " ".
            if(upcCodes[Confirm.mode] == null || upcCodes[Confirm.mode].equals("") || upcCodes[Confirm.mode].equals("NULL")) {
               upcCodes[Confirm.mode] = "empty";
            }

            if(fields[5] == null || fields[5].equals("") || fields[5].equals("NULL")) {
               fields[5] = "empty";
            }

            if(fields[6] == null || fields[6].equals("") || fields[6].equals("NULL")) {
               fields[6] = "empty";
            }

            if(fields[0] != null && !fields[0].equals("") && !fields[0].equals("NULL")) {
               if(fields[1] != null && !fields[1].equals("") && !fields[1].equals("NULL")) {
                  result = "PQRC" + upcCodes[Confirm.mode] + "^" + Confirm.amount + "^" + fields[0] + "^" + fields[5] + "^" + fields[6] + "^" + fields[1];
               } else {
                  fields[1] = "empty";
                  result = "PQRC" + upcCodes[Confirm.mode] + "^" + Confirm.amount + "^" + fields[0] + "^" + fields[5] + "^" + fields[6] + "^" + fields[1];
               }
            } else {
               result = " ";
            }
         } else if(tag.equals("REPT")) {
            if(useStored) {
               result = "NOTE: REPRINT";
            } else {
               result = "NOREPT";
            }
         } else if(tag.equals("STOP")) {
            result = "STOP";
         } else if(tag.equals("FORCE")) {
            result = "FORCE";
         } else if(tag.equals("PPRT")) {
            result = "PPRT";
         } else if(tag.equals("NETW")) {
            result = ProductScreen.selectedCategory;
         } else if(tag.equals("SSER")) {
            result = accessPref(context, "keyTer", null, true);
         } else if(tag.charAt(0) >= '0' && tag.charAt(0) <= '9') {
            result = "ISIMAGE!" + tag;
         } else if(tag.equals("Date")) {
            // useStored reads back a saved date through loadDateTime. Otherwise
            // storeFormattedDateTime is called with 1, the value a "Date=n,m" tag replaces with m.
            if(useStored) {
               result = loadDateTime(context, true, dateFormat, timeFormat);
            } else {
               result = storeFormattedDateTime(context, true, 1, dateFormat, timeFormat);
            }
         } else if(tag.equals("Time")) {
            if(useStored) {
               result = loadDateTime(context, false, dateFormat, timeFormat);
            } else {
               result = storeFormattedDateTime(context, false, 1, dateFormat, timeFormat);
            }
         } else if(tag.equals("PDTM")) {
            result = storeDateTime(context, useStored, dateFormat, timeFormat);
         } else if(tag.equals("RETF")) {
            // When nothing is pending the result stays "<RETF>".
            if(returnFieldPending) {
               result = returnFieldText;
               returnFieldPending = false;
               returnFieldText = "";
            }
         } else if(tag.equals("BMNT")) {
            result = Confirm.amount;
         } else if(tag.equals("PSTN")) {
            result = Confirm.phoneNumber;
         } else if(tag.equals("DCPY")) {
            result = "DELETELINE";
         } else if(tag.equals("MEID")) {
            result = accessPref(context, "keyMer", null, true);
         } else if(tag.equals("CST1")) {
            result = fields[5];
         } else if(tag.equals("CST2") && fields[6] != null) {
            // split into five parts, the last three on a new line
            int part = fields[6].length() / 5;
            String first = fields[6].substring(0, part) + " ";
            String second = fields[6].substring(part, part * 2) + " ";
            String third = fields[6].substring(part * 2, part * 3) + "\n";
            String fourth = fields[6].substring(part * 3, part * 4) + " ";
            result = "INMIDDLETALLFONT" + first + second + third + fourth + fields[6].substring(part * 4);
         } else if(tag.equals("AUTH")) {
            result = fields[7];
         } else if(!tag.equals("client") && !tag.equals("term") && !tag.equals("seqNum") && !tag.equals("time") && !tag.equals("ref") && !tag.equals("code") && !tag.equals("units") && !tag.equals("supGrpRef") && !tag.equals("tariffIdx") && !tag.equals("keyRefNum") && !tag.equals("TechCode") && !tag.equals("algCode") && !tag.equals("dayslastVend") && !tag.equals("rctNum") && !tag.equals("amt") && !tag.equals("tax") && !tag.equals("msg") && !tag.equals("trDate") && !tag.equals("finAdj") && !tag.equals("utiladdr") && !tag.equals("taxref") && !tag.equals("distld")) {
            tag.equals("tariff");
         }
      } else if(key.equals("Date")) {
         // "Date=n" limits the text to n characters. "Date=n,m" also passes m to
         // storeFormattedDateTime, but m is ignored when useStored reads back the saved date.
         if(commaCount == 0) {
            length = Integer.parseInt(argument);
            if(useStored) {
               text = loadDateTime(context, true, dateFormat, timeFormat);
            } else {
               text = storeFormattedDateTime(context, true, 1, dateFormat, timeFormat);
            }
         } else {
            length = Integer.parseInt(args[0]);
            if(useStored) {
               text = loadDateTime(context, true, dateFormat, timeFormat);
            } else {
               text = storeFormattedDateTime(context, true, Integer.parseInt(args[1]), dateFormat, timeFormat);
            }
         }

         // clamped as for Time
         if(text.length() < length) {
            length = text.length();
         }

         result = text.substring(0, length);
      } else if(key.equals("Time")) {
         // A second argument is accepted but ignored: only the length from args[0] is used.
         if(commaCount == 0) {
            length = Integer.parseInt(argument);
         } else {
            length = Integer.parseInt(args[0]);
         }

         if(useStored) {
            text = loadDateTime(context, false, dateFormat, timeFormat);
         } else {
            text = storeFormattedDateTime(context, false, 1, dateFormat, timeFormat);
         }

         if(text.length() < length) {
            length = text.length();
         }

         result = text.substring(0, length);
      } else if(key.equals("RETF")) {
         if(returnFieldPending) {
            length = Integer.parseInt(argument);
            if(returnFieldText.length() < length) {
               length = returnFieldText.length();
            }

            result = returnFieldText.substring(0, length);
            returnFieldPending = false;
            returnFieldText = "";
         }
      } else if(key.equals("TNUM")) {
         if(fields[1] == null || fields[1].equals("") || fields[1].equals("NULL")) {
            fields[1] = "empty";
            text = fields[1];
            return text;
         }

         length = Integer.parseInt(argument);
         if(fields[1].length() < length) {
            length = fields[1].length();
         }

         result = fields[1].substring(0, length);
      } else if(key.equals("PNUM")) {
         // Same suppression rule as the plain PNUM tag; a missing number returns "empty" before
         // the length is parsed.
         if(useStored && !LoginScreen.screenFlag) {
            result = "NOPNUM";
         } else {
            if(fields[0] == null || fields[0].equals("") || fields[0].equals("NULL")) {
               fields[0] = "empty";
               text = fields[0];
               return text;
            }

            length = Integer.parseInt(argument);
            // With a pending format, the limit applies to the formatted text. Without one, the
            // limit applies to the raw digits before maskDigits.
            if(pnumFormatPending) {
               text = insertSeparators(fields[0], pnumFormatPattern, pnumArg1, pnumArg2, pnumArg3, pnumArg4);
               if(text.length() < length) {
                  length = text.length();
               }

               result = text.substring(0, length);
            } else {
               // A number shorter than the limit is masked whole. Otherwise it is cut to the limit
               // first and then masked.
               if(fields[0].length() < length) {
                  result = maskDigits(fields[0]);
               } else {
                  result = fields[0].substring(0, length);
                  result = maskDigits(result);
               }
            }
         }

         pnumFormatPending = false;
      } else if(key.equals("PNUF")) {
         // remember the number format for the next PNUM tag
         pnumFormatPending = true;
         // "PNUF=p,a[,b[,c[,d]]]" stores p as the pattern and up to four integers; for example
         // "PNUF=-,3,3" gives pattern "-", pnumArg1 3, pnumArg2 3 and the rest 0. With six or more
         // args, pnumArg2 to pnumArg4 keep their earlier values.
         pnumFormatPattern = args[0];
         pnumArg1 = Integer.parseInt(args[1]);
         if(args.length == 2) {
            pnumArg2 = 0;
            pnumArg3 = 0;
            pnumArg4 = 0;
         } else if(args.length == 3) {
            pnumArg2 = Integer.parseInt(args[2]);
            pnumArg3 = 0;
            pnumArg4 = 0;
         } else if(args.length == 4) {
            pnumArg2 = Integer.parseInt(args[2]);
            pnumArg3 = Integer.parseInt(args[3]);
            pnumArg4 = 0;
         } else if(args.length == 5) {
            pnumArg2 = Integer.parseInt(args[2]);
            pnumArg3 = Integer.parseInt(args[3]);
            pnumArg4 = Integer.parseInt(args[4]);
         }

         // The "PNUF" marker is returned instead of text, so the tag itself prints nothing of the
         // number.
         result = "PNUF";
      } else if(key.equals("PSER")) {
         if(fields[2] == null || fields[2].equals("") || fields[2].equals("NULL")) {
            fields[2] = "empty";
            text = fields[2];
            return text;
         }

         length = Integer.parseInt(argument);
         if(fields[2].length() < length) {
            length = fields[2].length();
         }

         result = fields[2].substring(0, length);
      } else if(key.equals("PBCH")) {
         if(fields[3] == null || fields[3].equals("") || fields[3].equals("NULL")) {
            fields[3] = "empty";
            text = fields[3];
            return text;
         }

         length = Integer.parseInt(argument);
         if(fields[3].length() < length) {
            length = fields[3].length();
         }

         result = fields[3].substring(0, length);
      } else if(key.equals("PEXP")) {
         if(fields[4] == null || fields[4].equals("") || fields[4].equals("NULL")) {
            fields[4] = "empty";
            text = fields[4];
            return text;
         }

         if(commaCount == 0) {
            length = Integer.parseInt(argument);
            // Without a second argument the date is formatted with style "1"; "PEXP=n,s" passes s
            // through as the style.
            text = formatDate(fields[4], "1");
            if(text.length() < length) {
               length = text.length();
            }

            result = text.substring(0, length);
         } else {
            length = Integer.parseInt(args[0]);
            text = formatDate(fields[4], args[1]);
            if(text.length() < length) {
               length = text.length();
            }

            result = text.substring(0, length);
         }
      } else if(key.equals("RECP")) {
         length = Integer.parseInt(argument);
         text = accessPref(context, "keyRec", null, true);
         if(text.length() < length) {
            length = text.length();
         }

         result = text.substring(0, length);
      } else if(key.equals("SERV")) {
         length = Integer.parseInt(argument);
         if(ProductScreen.productName.length() < length) {
            length = ProductScreen.productName.length();
         }

         result = ProductScreen.productName.substring(0, length);
      } else if(key.equals("AMNT")) {
         length = Integer.parseInt(argument);
         if(Confirm.amount.length() < length) {
            length = Confirm.amount.length();
         }

         result = Confirm.amount.substring(0, length);
      } else if(key.equals("UPC1")) {
         // The argument passes through stripQuotes before storage. Matching the constant turns
         // upcEnabled off; any other value turns it on.
         upcCodes[0] = stripQuotes(argument);
         if(upcCodes[0].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC2")) {
         upcCodes[1] = stripQuotes(argument);
         if(upcCodes[1].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC3")) {
         upcCodes[2] = stripQuotes(argument);
         if(upcCodes[2].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC4")) {
         upcCodes[3] = stripQuotes(argument);
         if(upcCodes[3].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC5")) {
         upcCodes[4] = stripQuotes(argument);
         if(upcCodes[4].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC6")) {
         upcCodes[5] = stripQuotes(argument);
         if(upcCodes[5].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("UPC7")) {
         upcCodes[6] = stripQuotes(argument);
         if(upcCodes[6].equals("000000000000")) {
            upcEnabled = false;
         } else {
            upcEnabled = true;
         }

         result = "UPC";
      } else if(key.equals("NUPC")) {
         // Row and column in the tag are 1-based and converted to 0-based indexes. "NUPC=2,3,x"
         // writes into upcTable[1][2], so both must lie within the allocated table.
         int row = Integer.parseInt(args[0]) - 1;
         int column = Integer.parseInt(args[1]) - 1;
         upcTable[row][column] = stripQuotes(args[2]);
         result = "NUPC";
      } else if(key.equals("NPCG")) {
         // left unchanged
      } else if(key.equals("NETW")) {
         length = Integer.parseInt(argument);
         if(ProductScreen.selectedCategory.length() < length) {
            length = ProductScreen.selectedCategory.length();
         }

         result = ProductScreen.selectedCategory.substring(0, length);
      } else if(key.equals("SSER")) {
         length = Integer.parseInt(argument);
         text = accessPref(context, "keyTer", null, true);
         if(text.length() < length) {
            length = text.length();
         }

         result = text.substring(0, length);
      } else if(key.equals("PSTN")) {
         length = Integer.parseInt(argument);
         // The argument selects a source: 1 phone number, 2 account number, 3 customer id. Any
         // other number leaves "<tag>".
         if(length == 1) {
            result = Confirm.phoneNumber;
         } else if(length == 2) {
            result = Confirm.accountNumber;
         } else if(length == 3) {
            result = Confirm.customerId;
         }
      } else if(key.equals("FLDF")) {
         result = "DELETELINE";
      } else if(key.equals("TXTN")) {
         result = "DELETELINE";
      } else if(key.equals("TXSN")) {
         result = "DELETELINE";
      } else if(key.equals("MFLD")) {
         result = "DELETELINE";
      } else if(key.equals("XMLP")) {
         // The first argument must parse as an integer, or a NumberFormatException is thrown,
         // though its value is not used.
         Integer.parseInt(args[0]);
         // The path in args[1] has its first and last characters removed. An optional non-empty
         // args[2], trimmed the same way, is appended before the lookup in the
         // "pinlessResponse.bin" response.
         String path = args[1].substring(1, args[1].length() - 1);
         if(args.length > 2) {
            if(!args[2].equals("")) {
               result = getTagValue(context, "pinlessResponse.bin", path + args[2].substring(1, args[2].length() - 1));
            } else {
               result = getTagValue(context, "pinlessResponse.bin", path);
            }
         } else {
            result = getTagValue(context, "pinlessResponse.bin", path);
         }
      } else if(key.equals("MEDA")) {
         length = Integer.parseInt(argument);
         // Selects one stored preference: 1 "keyMer", 2 "keyCom", 3 "keyComCity", 4 "keyComPhone".
         // Other numbers leave "<tag>".
         if(length == 1) {
            result = accessPref(context, "keyMer", null, true);
         } else if(length == 2) {
            result = accessPref(context, "keyCom", null, true);
         } else if(length == 3) {
            result = accessPref(context, "keyComCity", null, true);
         } else if(length == 4) {
            result = accessPref(context, "keyComPhone", null, true);
         }
      } else if(key.equals("PQRC")) {
         length = Integer.parseInt(argument);
         // Only the argument 1 is handled; it prefixes Confirm.lastMessage with the "PQRC" marker.
         if(length == 1) {
            result = "PQRC" + Confirm.lastMessage;
         }
      }

      return result;
   }
}
