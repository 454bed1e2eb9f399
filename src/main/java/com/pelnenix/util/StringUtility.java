package com.pelnenix.util;

import android.util.Base64;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Basic utility functions to string operations used troughout
 * the application.
 *
 */
public class StringUtility {

   private final static String TAG = StringUtility.class.getSimpleName();

   /**
    * Given a list of strings this method create a string joined with separator.
    *
    * For example:
    * list has atoms: One, Two, Three, Four
    * separator "#"
    * Returns: One#Two#Three#Four
    *
    * @param array - List of strings to join with separator
    * @param separator - String to join the elements of the array.
    * @return "One#Two#Three#Four"
    */
   public static String componentsJoinedByString (final List<String> array, final String separator) {

      String joinedComponents = null;

      // A null or empty list, or a null separator, returns null rather than "".
      if (array != null && array.size() != 0 && separator != null) {

         final StringBuilder theBuffer = new StringBuilder();
         for (String theString: array) {
            theBuffer.append(theString).append(separator);
         }

         // Removes the single trailing separator. Null elements appear in the result as "null".
         theBuffer.delete(theBuffer.length() - separator.length(), theBuffer.length());

         joinedComponents = theBuffer.toString();
      }

      return joinedComponents;
   }

   /**
    * Capitalize the first letter of the string input.
    *
    * @param This - Target String
    * @return Capitalized first letter
    */
   public static String capitalize (String This) {

      if (This != null) {

         final int stringLength = This.length();

         if (stringLength != 0) {

            final StringBuilder theBuffer = new StringBuilder(stringLength);

            theBuffer.append(Character.toUpperCase(This.charAt(0)));
            theBuffer.append(This.substring(1));

            This = theBuffer.toString();
         }

      }

      return This;
   }

   /**
    * Given a path and an string this method append them across a / separator.
    *
    * @param str - Target path
    * @param component - Path component to append
    * @return Resulting path example:
    * str: backends/server
    * component: health
    * Return: backends/server/health
    */
   public static String stringByAddingPathComponent (String str, String component) {

      if (str != null && component != null) {

         // A trailing slash is not doubled, and an empty path yields the component alone. Null in
         // either argument returns str unchanged.
         if (str.endsWith("/")) {
            str += component;
         } else if (str.length() == 0) {
            str = component;
         } else {
            str = str + "/" + component;
         }

      }

      return str;
   }

   /**
    * Encode a string to be a valid URL parameter.
    *
    * @param str - URL to be encoded
    * @return encoded URL
    */
   public static String stringByAddingPercentEscapes (final String str) {

      final String ENCODING_FORMAT = "utf-8";

      String encodedString = str;

      if (encodedString == null) {
         encodedString = null;
      } else {
         try {
            // Uses form encoding, so a space becomes "+" and "/" becomes "%2F". On failure the
            // input is returned unencoded.
            encodedString = URLEncoder.encode(str, ENCODING_FORMAT);
         } catch (final UnsupportedEncodingException uEE) {
            CCLogger.warn("Couldn't encode " + str);
         }
      }

      return encodedString;
   }

   /**
    * Transform any Base64 encoded string into the original string.
    *
    * @param base64EncodedString - Base64 encoded string
    * @return regular string vlaue
    */
   public static String convertBase64String (final String base64EncodedString) {

      String result = null;

      if (base64EncodedString == null) {
         result = null;
      } else {
         final byte[] unencodedBytes = Base64.decode(base64EncodedString, Base64.NO_WRAP);
         // Bytes are decoded with the platform default charset, and surrounding whitespace is
         // trimmed. Malformed Base64 throws IllegalArgumentException.
         result = new String(unencodedBytes).trim();
      }

      return result;
   }

   /**
    * Note that even though this function accepts an object, the object must be a string
    *
    * @param string - The string to check
    * @return Whether or not the string is null or empty
    */
   public static boolean isNullOrEmpty (final Object string) {

      // A non-null value that is not a String throws ClassCastException.
      return JSONObject.NULL.equals(string) ||
         isNullOrEmpty((String) string);
   }

   /**
    * @param string - The string to check
    * @return - Whether or not the string is null or empty
    */
   public static boolean isNullOrEmpty (final String string) {

      // Whitespace-only text and the word "null" in any letter case also count as empty.
      return string == null ||
         string.trim().length() == 0 ||
         JSONObject.NULL.toString().equalsIgnoreCase(string);
   }

   /**
    * Converts a string to camel case.
    *
    * @param str                - Underscore-separated string to convert
    * @param startWithLowerCase - Should the first letter be lower case
    * @return - The string formatted in camel case
    */
   public static String toCamelCase (final String str, final boolean startWithLowerCase) {

      // str must not be null. "FIRST_NAME" gives "firstName" when startWithLowerCase is true and
      // "FirstName" otherwise. Empty segments from repeated underscores are dropped.
      String result = str.toLowerCase();
      final String[] strings = StringUtils.split(result, "_");

      final int length = strings.length;
      final int start = startWithLowerCase ? 1 : 0;

      for (int i = start; i < length; i++) {
         strings[i] = StringUtils.capitalize(strings[i]);
      }

      result = StringUtils.join(strings);

      return result;
   }

   /**
    * @param str
    * @param value
    * @return True, if the string starts with the given value, ignoring case
    */
   public static boolean startsWithIgnoreCase (final String str, final String value) {

      boolean result = false;

      if (str == null || value == null) {
         result = false;
      } else {
         result = str.toLowerCase().startsWith(value.toLowerCase());
      }

      return result;
   }

   /**
    * @param str
    * @param ch
    * @return The number of occurrences in a string for a particular character
    */
   public static int count (final String str, final char ch) {

      return count(str, ch, 0);
   }

   /**
    * @param str
    * @param ch
    * @param start
    * @return The number of occurrences in a string for a particular character
    */
   public static int count (final String str, final char ch, int start) {

      int result = 0;

      if (str == null || str.length() == 0) {
         result = 0;
      } else {
         // indexOf treats a negative start as 0. "a,b,c" with ',' gives 2.
         start = str.indexOf(ch, start);
         while (start != -1) {
            ++result;
            start = str.indexOf(ch, start + 1);
         }
      }

      return result;
   }

   /**
    * If number is one, show single formatted string, else show plural
    *
    * @param numberToFormat - number to format
    * @param singularFormat - format string used when the number is one
    * @param pluralFormat   - format string used otherwise
    * @return - String with the formatted number
    */
   public static String getFormattedStringForPluralNumbers (final long numberToFormat, final String singularFormat, final String pluralFormat) {

      String formattedNumber;

      // Only exactly 1 uses the singular form. Zero uses the plural form.
      if (numberToFormat == 1) {

         formattedNumber = StringUtility.getFormattedMinutes(singularFormat, numberToFormat, "");

      } else {

         formattedNumber = StringUtility.getFormattedMinutes(pluralFormat, numberToFormat, "");
      }

      return formattedNumber;
   }

   /**
    * @param formatString
    * @return - String with the formatted number, or defaultValue if the number is negative
    */
   public static String getFormattedMinutes (final String formatString, final long numberExpected, final String defaultValue) {
      String minutesFormatted = defaultValue;
      // A negative number returns defaultValue, so the plural helper returns "" for negative
      // numbers.
      if (numberExpected > -1) {
         minutesFormatted = String.format(formatString, numberExpected);
      }

      return minutesFormatted;
   }

   /**
    * @param haystack
    * @param needle
    * @return True, if the needle string is in the haystack ignoring case
    */
   public static boolean stringInStringIgnoreCase (final String haystack, final String needle) {

      boolean result = false;

      if (haystack == null || needle == null) {
         result = false;
      } else {
         result = haystack.toLowerCase().contains(needle.toLowerCase());
      }

      return result;
   }

   /**
    * @param message
    * @return wordcount of the string
    */
   public static int getWordCount (final String message) {

      int wordcount = 0;

      if (!isNullOrEmpty(message)) {

         // Splits on single spaces only, so tabs and newlines do not separate words. The multiset
         // size counts duplicates, so "a a b" gives 3.
         Multiset<String> countOfEachWord = HashMultiset.create(Splitter.onPattern(" ").omitEmptyStrings().split(message));

         wordcount = countOfEachWord.size();
      }

      return wordcount;
   }

   /**
    * @param size
    * @return the given number of question marks separated by the separator and a space
    */
   public static String questionMarksSeperatedByDelimiter (int size, String separator) {

      String result = "";

      StringBuilder sb = new StringBuilder();
      int delimiter = size;

      // Size 3 with "," gives "?, ?, ?". A size of 0 or less gives "".
      for (int i = 0; i < delimiter; i++) {

         if (i > 0) {

            sb.append(" ");
         }

         sb.append("?");

         if (i < delimiter - 1) {
            sb.append(separator);
         }


         result = sb.toString();
      }

      return result;
   }

}
