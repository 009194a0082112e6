/*
 * Static helpers with no shared state: numeric currency codes to labels, text wrapping and
 * centring to a 28-character width, digit strings to dates, times and amounts, big-endian byte
 * pairs to numbers, XOR checksums, bytes as hex, and file SHA-256 hashes. The layout methods build
 * on one another: alignCenter takes its margin from pad and applies it through shiftLeft, and
 * adjustLongStringForPrinter centres each wrapped line with alignCenter. No call order is
 * required.
 */
package lorbetro.utils;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;

public class Utils {
	
	/**
	 * Maps a numeric currency code string to a three-letter code and returns "XXX" for any other
	 * code; a null code throws NullPointerException because equals is called on it.
	 */
	public static String getCurrencyByCode(String code) {
		if(code.equals("428")) {
			return "LVL";
		} else if(code.equals("643")) {
			return "RUB";
		} else if(code.equals("978")) {
			return "EUR";
		} else if(code.equals("972")) {
			return "TJS";
		} else if(code.equals("860")) {
			return "UZS";	
		} else {
			return "XXX";
		}
	}
	
	/**
	 * Codes 972 and 860, which getCurrencyByCode knows, return "XXX" here; only the 978 branch
	 * builds its text from bytes, decoded with the printer encoding or, if that encoding is
	 * unsupported, the platform default charset.
	 */
	public static String getCurrencySymbolByCode(String code) {
		if(code.equals("428")) {
			return "LVL";
		} else if(code.equals("643")) {
			return "РУБ";
		} else if(code.equals("978")) {
			byte[] array = {32,32,(byte)0xA4};
			try {
				return new String(array, XBTConfig.PRINTER_ENCODING);
			} catch (UnsupportedEncodingException e) {
				Log.e("UTILS", "Currency code problem");
				return new String(array);
			}
		} else {
			return "XXX";
		}
	}

	
	/**
	 * Right-justifies within a total width of padSize through a %Ns format, so longer text comes
	 * back unchanged; zero is handled first because a width of 0 is not a valid format, and a
	 * negative size becomes the '-' flag and left-justifies.
	 */
	public static String padLeft(String stringToPad, int padSize){
		if (padSize == 0){
			return stringToPad;
		}
		return  String.format("%1$"+padSize+"s", stringToPad);  
	}
	
	/**
	 * Prepends exactly padSize spaces by formatting an empty string to that width, unlike padLeft;
	 * e.g. ("ab", 3) gives "   ab".
	 */
	public static String shiftLeft(String stringToPad, int padSize){
		if (padSize == 0){
			return stringToPad;
		}
		stringToPad = String.format("%1$"+padSize+"s", "") + stringToPad;
		return  stringToPad;
	}
	
	/**
	 * Left margin that centres a string in 28 characters, rounded down; e.g. length 5 gives
	 * (28-5)/2 = 11, and 28 or more gives 0.
	 */
	public static int pad(int length) {
	    int size = 28;
	    if (length>=size) {
	        return 0;
	    }
	    return (size-length)/2;
	}
	
	public static String alignCenter(String textToAlign) {
	    int length = textToAlign.length();
	    return shiftLeft(textToAlign, pad(length));
	}
	
	/**
	 * Splits on runs of whitespace and packs words greedily into lines under 28 characters,
	 * centring each and putting "\r" before it, so the result starts with "\r". Empty input splits
	 * to one empty word and yields "\r" plus 14 spaces.
	 */
	public static String adjustLongStringForPrinter(String source){
		StringBuffer result = new StringBuffer();
		String[] splits = source.split("\\s+");
		String currString = "";
		for (int i=0; i<splits.length; i++){
			// A word of 28 or more characters gets its own centred line, after any pending partial
			// line is flushed.
			if (splits[i].length()>=28){
				if (!TextUtils.isEmpty(currString)){
					result.append("\r"+Utils.alignCenter(currString));
				}
				result.append("\r"+Utils.alignCenter(splits[i]));
				currString = "";
				continue;
			}
			// Every word but the last is added with a trailing space, and the pending line is
			// flushed first when it plus the word would reach 28.
			if ((i+1)<splits.length){
				if ((currString.length()+splits[i].length())>=28){
					result.append("\r"+Utils.alignCenter(currString));
					currString = splits[i]+" ";
				} else {
					currString += splits[i]+" ";
				}
			} else {
				// The last word is flushed either with the pending line or on its own line, so
				// nothing is left buffered after the loop.
				if ((currString.length()+splits[i].length())>=28){
					result.append("\r"+Utils.alignCenter(currString));
					result.append("\r"+Utils.alignCenter(splits[i]));
				} else {
					result.append("\r"+Utils.alignCenter(currString+" "+splits[i]));
				} 
			}
		}
		return result.toString();
	}

	/**
	 * Same greedy wrap without centring, ending each line but the last with "\r\n"; lines flushed
	 * mid-text keep the space added after their last word.
	 */
	public static String leftAdjustLongStringForPrinter(String source){
		StringBuffer result = new StringBuffer();
		android.util.Log.d("UT", "source: "+source);
		String[] splits = source.split("\\s+");
		android.util.Log.d("UT", "splits: "+Arrays.toString(splits));
		String currString = "";
		for (int i=0; i<splits.length; i++){
			if (splits[i].length()>=28){
				if (!TextUtils.isEmpty(currString)){
					result.append(currString+"\r\n");
				}
				result.append(splits[i]+"\r\n");
				currString = "";
				continue;
			}
			if ((i+1)<splits.length){
				if ((currString.length()+splits[i].length())>=28){
					result.append(currString+"\r\n");
					currString = splits[i]+" ";
				} else {
					currString += splits[i]+" ";
				}
			} else {
				if ((currString.length()+splits[i].length())>=28){
					result.append(currString);
					result.append("\r\n"+splits[i]);
				} else {
					result.append(currString+splits[i]);
				} 
			}
		}
		return result.toString();
	}
	
	/**
	 * Locale.US keeps the 14-digit stamp in ASCII digits whatever the device locale.
	 */
	public static String getInpasDateTime() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		return sdf.format(date);
	}
	
	/**
	 * Puts the divider after the first two and the next two characters, then appends characters 4
	 * to 8 or, for any length other than 8, the current year; inputs under 4 characters throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String formatDate(String preDate, char divider) {
		StringBuffer date = new StringBuffer();
		date.append(preDate.subSequence(0, 2));
		date.append(divider);
		date.append(preDate.subSequence(2, 4));
		date.append(divider);
		if(preDate.length() == 8) {
			date.append(preDate.subSequence(4, 8));
		} else {
			date.append(Calendar.getInstance().get(Calendar.YEAR));
		}
		return date.toString();
	}
	
	/**
	 * Replaces "DD", "MM" and "YYYY" in the pattern with the first two characters, the next two
	 * and the year (from the input when it has 8 characters, else the current one); placeholders
	 * absent from the pattern are dropped.
	 */
	public static String formatDate(String preDate, String format) {
		String date = "";
		date = format.replace("DD", preDate.subSequence(0, 2));
		date = date.replace("MM", preDate.subSequence(2, 4));
		if(preDate.length() == 8) {
			date = date.replace("YYYY", preDate.subSequence(4, 8));
		} else {
			date = date.replace("YYYY", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		}
		return date;
	}
	
	/**
	 * e.g. ("123456", ':') gives "12:34:56"; any length other than 6 keeps just the first two
	 * pairs, "12:34".
	 */
	public static String formatTime(String preDate, char divider) {
		StringBuffer date = new StringBuffer();
		date.append(preDate.subSequence(0, 2));
		date.append(divider);
		date.append(preDate.subSequence(2, 4));
		if(preDate.length() == 6) {
			date.append(divider);
			date.append(preDate.subSequence(4, 6));
		}
		return date.toString();
	}
	
	/**
	 * Empty or non-numeric input yields ""; parseInt only validates. Otherwise a slash follows the
	 * second character, e.g. "1234" becomes "12/34".
	 */
	public static String formatExpDate(String preDate) {
		StringBuffer expDate = new StringBuffer();
		if(preDate.equals("")) {
			return "";
		}
		try {
			Integer.parseInt(preDate);
		} catch (NumberFormatException e) {
			return "";
		}
		expDate.append(preDate.subSequence(0, 2));
		expDate.append('/');
		expDate.append(preDate.subSequence(2, 4));
		return expDate.toString();
	}
	
	public static String zeroPad2(String source) {
		if(source.length() == 1) {
			return "0"+source;
		} else if(source.length() == 0) {
			return "00";
		}
		return source;
	}
	
	public static String zeroPadTo4(String source) {
		if(source.length() == 1) {
			return "000"+source;
		} else if(source.length() == 2) {
			return "00"+source;
		} else if(source.length() == 3) {
			return "0"+source;
		} else if(source.length() == 0) {
			return "0000";
		}
		return source;
	}
	
	/**
	 * Inserts zeros at the front one at a time until the length is reached; input already that
	 * long is returned unchanged.
	 */
	public static String zeroPad(String source, int length) {
		StringBuilder sb = new StringBuilder(source);
		while(sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
	
	/**
	 * Always prints two decimals and at least one integer digit; the "," option replaces every "."
	 * in the formatted text, and a delim other than "." or "," yields an empty string.
	 */
	public static String toPriceString(double price, String delim) {
		DecimalFormat df = new DecimalFormat("#####0.00");
		String priceString = df.format(price);
		if(delim.equals(".")) {
			return priceString;
		} else if(delim.equals(",")) {
			return priceString.replace(".", ",");
		}
		priceString = "";
		return priceString;
	}
	
	/**
	 * Same as toPriceString but with three decimals.
	 */
	public static String toKmString(double km, String delim) {
		DecimalFormat df = new DecimalFormat("#####0.000");
		String kmString = df.format(km);
		if(delim.equals(".")) {
			return kmString;
		} else if(delim.equals(",")) {
			return kmString.replace(".", ",");
		}
		kmString = "";
		return kmString;
	}
	
	/**
	 * Treats the text as hundredths, dividing by 100 and printing two decimals, so "1234" gives
	 * 12.34; unparseable text gives "XXX".
	 */
	public static String shitToPriceString(String string) {
		DecimalFormat df = new DecimalFormat("0.00");
		try {
			return df.format(Double.parseDouble(string)/100);
		} catch(NumberFormatException e) {
			android.util.Log.d("UTILS", "Cannot convert price to double "+string, e);
			return "XXX";
		}
	}
	
	public static String bytesToString(byte[] bytes, String encoding) {
		return new String(bytes, Charset.forName(encoding));
	}
	
	/**
	 * buf[start] seeds the result and the loop then XORs the following length bytes, so length+1
	 * bytes in all; e.g. start 0, length 2 covers buf[0], buf[1] and buf[2].
	 */
	public static byte calculateLRC(byte[] buf, int start, int length) throws ArrayIndexOutOfBoundsException {
		byte lrc = buf[start++];
		
		for(int i=start; i<start+length; i++) {
			lrc ^= buf[i];
		}
		return lrc;
	}
	
	/**
	 * byte1 is the high byte and the result is signed, so 0xFF, 0xFF gives -1.
	 */
	public static short bytesToShort(byte byte1, byte byte2) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put(byte1);
		bb.put(byte2);
		return bb.getShort(0);
	}
	
	/**
	 * Two leading zero bytes make the value unsigned, so 0xFF, 0xFF gives 65535.
	 */
	public static int bytes2ToInt(byte byte1, byte byte2) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		bb.put(byte1);
		bb.put(byte2);
		return bb.getInt(0);
	}
	
	public static String binToPrintable(byte[] buf, int start, int length) {
		StringBuilder sb = new StringBuilder();
		for(int i=start; i<(start+length); i++) {
			Utils.byteToPrintable(sb, buf[i]);
		}
		return sb.toString();
	}
	
	public static String binToPrintable(byte[] buf) {
		return binToPrintable(buf, 0, buf.length);
	}
	
	public static void byteToPrintable(StringBuilder sb, byte _byte) {
		sb.append("[");
		sb.append("0x");
		// %02X on a byte prints its unsigned form, e.g. -1 as FF.
		sb.append(String.format("%02X", _byte));
		sb.append("]");
	}
	
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();
		// new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below,
		// rounds to 2.67 at two places.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
	
	/**
	 * Drops leftover seconds and prints "HH : MM"; e.g. 3725 seconds is 62 minutes, giving "01 :
	 * 02".
	 */
	public static String formatTime(long seconds) {
		long hours = 0;
		long min = 0;
		min = seconds / 60;
		hours = min / 60;
		min %= 60;
		hours %= 60;
		String min_s = String.valueOf(min);
		String hours_s = String.valueOf(hours);
		if(min < 10) {
			min_s = "0"+min;
		}
		if(hours < 10) {
			hours_s = "0"+hours;
		}
		return hours_s+" : "+min_s;
	}
	
	/**
	 * Reads the bytes little-endian: walking from the last byte to the first, it appends each as
	 * two hex digits and parses the result, so {0x01, 0x02} becomes "0201" = 513. Empty input,
	 * more than four bytes, or a last byte of 0x80 or above in four bytes makes parseInt throw
	 * NumberFormatException.
	 */
	public static int byteArrayToIntHack(byte[] b) {
		int hex = b.length;
		String intStr = "";
	    for(int i=hex-1; i>=0; i--) {
	    	String hexStr;
	    	if(b[i] < 0) {
	    		hexStr = Integer.toHexString(b[i]+256);
	    	} else {
	    		hexStr = Integer.toHexString(b[i]);
	    	}
	    	intStr += zeroPad2(hexStr);
	    }
		return Integer.parseInt(intStr, 16);
	}
	
	// VAT part contained in a gross total; the third argument is not used
	public static double getPvnAmount(int total, double vatpercent, float vatTx) {
		// Divides out the (1 + rate) factor and then applies the rate; with a correction of 100,
		// total 121 and rate 21 give 121/1.21*0.21 = 21.
		return total/((vatpercent/XBTConfig.decimalCorrection)+1.0) * vatpercent/XBTConfig.decimalCorrection;
	}
	
	/**
	 * Returns, as yyyy.MM.dd HH:mm, the later of now and the parsed dd.MM.yyyy HH:mm time plus two
	 * minutes; unparseable text falls back to now.
	 */
	public static String getReceiptPrintTime(String operation) {
		Date curdate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		Date parse = null;
		try {
			parse = format.parse(operation);
		} catch (ParseException e) {
			e.printStackTrace();
			android.util.Log.e("UTILS", "Problems parsing date");
		}
		if(parse != null) {
			Date parseplus2 = new Date(parse.getTime()+ 60*2*1000);
			if(parseplus2.compareTo(curdate) < 0) {
				android.util.Log.d("UTILS", "Using date now");
				return formatter.format(curdate);
			} else {
				android.util.Log.d("UTILS", "Using end trip + 2 min");
				return formatter.format(parseplus2);
			}
		} else {
			android.util.Log.d("UTILS", "Using date now");
			return formatter.format(curdate);
		}
	}
	
	/**
	 * Reads the whole file into memory in 64 KB chunks, hashes it with SHA-256 and returns 64
	 * uppercase hex characters; each caught exception is logged and rethrown.
	 */
	public static CharSequence getHash(String fullName) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		
		File f = new File(fullName);
		try {
			FileInputStream fin = new FileInputStream(f);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 64];
			
			int c;
			while ((c = fin.read(buffer)) > 0) {
			    baos.write(buffer, 0, c);
			}

			fin.close();
			baos.close();

			byte[] block = baos.toByteArray();

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(block, 0, block.length);
			byte[] array = digest.digest();
			StringBuilder sb = new StringBuilder();
		    for (byte b : array) {
		        sb.append(String.format("%02X", b));
		    }
			return sb.toString();
			
		} catch (FileNotFoundException e) {
			android.util.Log.e("Utils", "", e);
			throw e;				
		} catch (IOException e) {
			android.util.Log.e("Utils", "", e);
			throw e;				
		} catch (NoSuchAlgorithmException e) {
			android.util.Log.e("Utils", "", e);
			throw e;				
		}		
		
	}
	
	private static final long MIN_CLICK_DELAY_TIME = 1000;

	/**
	 * True when under a second has passed since lastClickTime, which must come from
	 * SystemClock.elapsedRealtime, a clock that keeps counting through sleep and ignores
	 * wall-clock changes.
	 */
	public static boolean isDoubleClick(long lastClickTime) {
		return SystemClock.elapsedRealtime() - lastClickTime < MIN_CLICK_DELAY_TIME;
	}

}
