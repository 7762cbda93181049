/*
 * Turns responses from commons-httpclient calls into strings or files, and turns provider-specific
 * date strings into epoch seconds. The two stream readers drain the body and then release the
 * method's connection in a finally block, so each HttpMethod can be read through them only once.
 * constructErrorString calls getResponseContent, so it uses up the body too. Date parsing picks a
 * SimpleDateFormat by provider ordinal and returns 0 on empty input, an unknown provider or a
 * parse failure.
 */
package com.norrotra.api.cloud.utils;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.slf4j.event.Level;

/**
 * Provides Utility methods to convert/extract information from the received response
 * from CRUD API invocations.
 */
public class ResponseParserUtils {

  /**
   * Reads the body one char at a time through an InputStreamReader, which uses the platform
   * default charset. The reader is closed and the connection released whether or not reading
   * throws.
   */
  public synchronized static String getResponseContent(HttpMethod method) throws IOException, Exception {

    InputStreamReader inputReader = null;
    try {
      StringBuffer strBuf = new StringBuffer();
      InputStream inputStream = method.getResponseBodyAsStream();
      inputReader = new InputStreamReader(inputStream);
      int ch;
      while ((ch = inputReader.read()) != -1) {
        strBuf.append((char ) ch);
      }
      return strBuf.toString();
    } finally {
      if (inputReader != null) {
        inputReader.close();
      }
      method.releaseConnection();
    }
  }

  /**
   * Copies the raw body bytes to the named file in 16 KB chunks. createNewFile only decides
   * whether the debug line is logged, since FileOutputStream creates or truncates the file anyway.
   * Returns true whenever no exception escapes.
   */
  public static synchronized boolean printResponseContentToFile(HttpMethod method, String absFileName) throws IOException, Exception {

    FileOutputStream fileOutputStream = null;
    InputStream inputStream = method.getResponseBodyAsStream();
    File file = new File(absFileName);
    if (file.createNewFile() && LogUtils.isDebug()) {
      LogUtils.log("ResponseParserUtils:printResponseContentToFile() -- Successfully created new File: "+absFileName, Level.DEBUG);
    }
    try {
      fileOutputStream = new FileOutputStream(file);
      byte[] buffer = new byte[16 * 1024];
      int bytesRead;
      // A read of 0 bytes writes nothing and the loop goes on; only -1 ends the copy.
      while((bytesRead = inputStream.read(buffer)) >= 0) {
        fileOutputStream.write(buffer, 0, bytesRead);
      }
    } finally {
      inputStream.close();
      method.releaseConnection();
      if (fileOutputStream != null) {
        fileOutputStream.close();
      }
    }
    return true;
  }

  /**
   * Drops any text before the first "{", so "abc{\"a\":1}" becomes "{\"a\":1}". Input with no
   * brace, or starting with one, comes back unchanged. Null input throws NullPointerException.
   */
  public static String filterJsonResponseString(String jsonString) {

    String json = jsonString;
    int index = json.indexOf("{");
    if (index > 0) {
      json = json.substring(index, json.length());
    }
    return json;
  }

  /**
   * Parses the given provider date into seconds from the epoch.
   */
  public static long parseDateToSecs(int provider, String dateStr) {

    LogUtils.log("ResponseParserUtils:parseDateToSecs() - Provider["
        +CloudProviderType.toOrdinal(provider)+"], date ["+dateStr+"]", Level.DEBUG);

    // Missing input gives 0, the same value as a failed parse, so callers cannot tell it apart
    // from the epoch itself.
    if (dateStr == null || dateStr.isEmpty()) {
      return 0;
    }
    String dateToParse = dateStr;
    SimpleDateFormat sdf = null;
    Date date = null;
    long timeInSecs = 0;
    try {
      if (provider == CloudProviderType.BOX.toOrdinal()) {
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      } else if (provider == CloudProviderType.EGNYTE.toOrdinal()) {
        //Wed, 05 May 2004 11:57:32 GMT
        sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
      } else if (provider == CloudProviderType.SHAREFILE.toOrdinal()) {
        //2012-06-29T16:06:10.803Z --> Java can parse *.803+0000 but NOT *.803Z
        //required parsing format --> 2012-06-29T16:06:10.0+0000
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        //handle scenarios where we don't get fractional part of a second even in providers who provide it like Sharefile
        if (dateToParse.endsWith("+0000") && !dateToParse.contains(".")) {
          // Inserts a zero fraction so "2012-06-29T16:06:10+0000" fits the .SSSZ pattern.
          dateToParse = dateToParse.replace("+0000", ".0+0000");
        }
        // Pattern letter Z takes RFC 822 offsets, so a trailing "Z" is rewritten:
        // "2012-06-29T16:06:10.803Z" becomes "2012-06-29T16:06:10.803+0000".
        dateToParse = dateToParse.replaceAll("Z$", "+0000");
        // The default zone is only logged here. The offset in the string decides the parsed
        // instant.
        String defaultTimezone = TimeZone.getDefault().getID();
        LogUtils.log("ResponseParserUtils:parseDateToSecs() - Default timezone being used: "+defaultTimezone, Level.DEBUG);
      } else if (provider == CloudProviderType.ONEDRIVE.toOrdinal() ||
          provider == CloudProviderType.SHAREPOINT.toOrdinal() ||
          provider == CloudProviderType.MICROSOFT.toOrdinal()) {
        // The trailing Z is matched as a literal and carries no zone, so UTC is set explicitly.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      } else if (provider == CloudProviderType.GOOGLE.toOrdinal()) {
        //Google Drive API: "2018-09-26T18:40:48.516Z"  --> Java can parse *.516+0000 but NOT *.516Z
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The pattern stops at milliseconds and ignores the trailing "Z", so UTC is set here.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      // A provider with no branch leaves sdf null, and the method returns 0 without parsing.
      if (sdf != null) {
        date = sdf.parse(dateToParse);
        // Integer division drops the milliseconds: 1340986070803 ms gives 1340986070 s.
        timeInSecs = date.getTime()/1000;
      }
    } catch (Exception ex) {
      LogUtils.log("ResponseParserUtils:parseDateToSecs()-Caught Exception: "+ex, Level.ERROR);
      ex.printStackTrace();
    }
    return timeInSecs;
  }

  /**
   * Converts millis to the given date format
   */
  public static String formatTimeFromMillis(int provider, long millis) {

    String formattedTime = null;
    try {
      // Only Box is handled. Every other provider gets null, as does any call that throws.
      if (provider == CloudProviderType.BOX.toOrdinal()) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        Date date = calendar.getTime();
        ISO8601DateFormat df = new ISO8601DateFormat();
        formattedTime = df.format(date);
        if (LogUtils.isInfo())
          LogUtils.log("formatTimeFromMillis() --- formatted time: "+formattedTime, Level.INFO);
      }
    } catch (Exception ex) {
      LogUtils.log("ResponseParserUtils:parseDateToSecs()-Caught Exception: "+ex, Level.ERROR);
      ex.printStackTrace();
    }
    return formattedTime;
  }

  /**
   * Only status 200 yields an empty string. Any other status yields the status line, followed by
   * the body when info logging is on.
   */
  public static String constructErrorString(int status, HttpMethod method) {
    String EMPTY_STRING = "";
    String SPACE = " ";

    if (status == HttpStatus.SC_OK)
      return EMPTY_STRING;
    String errorMessage = EMPTY_STRING;
    try {
      // Reading the body also releases the connection. A read failure is swallowed, which leaves
      // the message empty.
      errorMessage = getResponseContent(method);
    } catch (Exception e) {}

    StringBuffer strBuf = new StringBuffer();
    strBuf.append(method.getStatusLine().toString());
    if (errorMessage != null && !errorMessage.isEmpty() && LogUtils.isInfo()) {
      strBuf.append(SPACE);
      strBuf.append(errorMessage);
    }
    return strBuf.toString();
  }
}
