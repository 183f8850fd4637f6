/*
 * Validates text with anchored regular expressions, marks part of a string in orange with a span,
 * and Base64-encodes strings. Each validator returns false for null or empty input before matching
 * the whole string.
 */
package com.mirivik.contractor.sync;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isLetterString(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
        }
		// Must start with a letter, followed only by letters, whitespace or hyphens: "Anne-Marie"
		// passes and "-Ann" fails.
		Pattern p1 = Pattern.compile("^[a-zA-Z][a-zA-Z\\s-]*$");// You can change this string according to your needs.
		Matcher m1 = p1.matcher(str);
		if (m1.matches()) {
		    return true;
		}

		return false;
	}
	
	public static boolean isPhoneNumber(final String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// Exactly ten digits with a non-zero first digit: "2000000000" passes and "0200000000"
		// fails.
		Pattern p = Pattern.compile("^[1-9]\\d{9}$");// You can change this string according to your needs.
		Matcher m = p.matcher(str);
		if (m.matches()) {
			return true;
		}

		return false;

	}
	
	public final static boolean isValidPassword(String str){
		
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// Needs an uppercase letter and a digit anywhere. The string is then one character of any
		// kind followed by 7 to 19 non-space characters, 8 to 20 in all: "Abcdefg1" passes and
		// "abcdefg1" fails.
		Pattern p = Pattern.compile("^(?=.*[A-Z])(?=.*\\d).\\S{7,19}$");// You can change this string according to your needs.
		Matcher m = p.matcher(str);
		if (m.matches()) {
			return true;
		}

		return false;
	}
	
	public static SpannableStringBuilder highlightParenthesized(String str) {
		
		// The span runs from after the last "(" up to the last "/": "Done (3/5)" colors only "3".
		// Without "(", start is -1 and the span starts at 0.
		int start = str.lastIndexOf("(");
		int end = str.lastIndexOf("/");
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		// without a "/", stop before the last character
		if(end==-1)
			end = str.length() - 1;
	
		
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF6D38")),start + 1,end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		return style;
	}
	
	
	public static String encodeBase64(String str) {
		 // getBytes uses the platform default charset. The DEFAULT flag wraps output at 76
		 // characters and ends it with a newline.
		 return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}
	
	
	public static String encodeBase64Text(String str) {
		 return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}
    
    
    public static boolean isImageFileName(String fileName){
    	
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        Pattern p = Pattern.compile("^IMG_\\d{8}_\\d{6}\\.JPG$");// You can change this string according to your needs.
        // Upper-cased first, so the lowercase name "img_12345678_123456.jpg" also matches.
        Matcher m = p.matcher(fileName.toUpperCase());
        if (m.matches()) {
            return true;
        }

        return false;
    	
    }

}
