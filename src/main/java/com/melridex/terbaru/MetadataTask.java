package com.melridex.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its Shoutcast v1 server: the page 7.html at the scheme, host
 * and port of the stream URL it is executed with, whose body is
 * "current,status,peak,max,unique,bitrate,song title". It reports to its LoadCallback on the main
 * thread, first onResponse and then onResult, and reports nothing when it was cancelled.
 */
public class MetadataTask extends TrackInfoTask<String, DownloadResult> {

  /**
   * Receives the outcome of one status request.
   */
  public interface LoadCallback {
    /**
     * @param result the status read, or DownloadResult.empty() when there is none
     */
    void onResult(DownloadResult result);

    /**
     * @param url the stream URL the task was executed with
     * @param status the HTTP status of a status page that was read, BAD_ANSWER when the answer was
     *     not a status page, or NO_CONNECTION when the server could not be reached
     */
    void onResponse(String url, int status);
  }

  /** The answer was not a status page: an HTTP error, or a body not in the 7.html form. */
  public static final int BAD_ANSWER = -1;
  /** The server could not be reached over HTTP, or the connection broke. */
  public static final int NO_CONNECTION = -3;

  private static final int TIMEOUT_MILLIS = 10000;
  /**
   * A status page is a few hundred bytes. A server that sends its stream instead is cut off here.
   */
  private static final int MAX_PAGE_BYTES = 16 * 1024;
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&(#?[A-Za-z0-9]+);");

  private final LoadCallback callback;
  private String url;
  private int status;

  public MetadataTask(LoadCallback callback) {
    this.callback = callback;
  }

  @Override
  DownloadResult load(String streamUrl) {
    url = streamUrl;
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(streamUrl);
      URLConnection opened =
          new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      if (!(opened instanceof HttpURLConnection)) {
        status = NO_CONNECTION;
        return null;
      }
      connection = (HttpURLConnection) opened;
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // A Shoutcast v1 server sends the status page only to an agent that names Mozilla; any other
      // agent gets the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Shoutcast status reader)");
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        status = BAD_ANSWER;
        return null;
      }
      DownloadResult result = parse(readPage(connection));
      status = result != null ? code : BAD_ANSWER;
      return result;
    } catch (IOException e) {
      status = NO_CONNECTION;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(DownloadResult result) {
    callback.onResponse(url, status);
    callback.onResult(result != null ? result : DownloadResult.empty());
  }

  private static String readPage(HttpURLConnection connection) throws IOException {
    InputStream in = connection.getInputStream();
    try {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
        page.write(buffer, 0, count);
      }
      return decode(page.toByteArray(), connection.getContentType());
    } finally {
      in.close();
    }
  }

  /**
   * Decodes with the charset the Content-Type names. Without one (as Shoutcast v1 sends it), the
   * page is read as UTF-8 when it is valid UTF-8, else as ISO-8859-1.
   */
  private static String decode(byte[] page, String contentType) {
    if (contentType != null) {
      int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
      if (at >= 0) {
        String name = contentType.substring(at + "charset=".length()).split(";")[0].trim()
            .replace("\"", "");
        try {
          return new String(page, Charset.forName(name));
        } catch (IllegalArgumentException e) {
          // An unknown or malformed name is treated as no name.
        }
      }
    }
    try {
      return Charset.forName("UTF-8").newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(page)).toString();
    } catch (CharacterCodingException e) {
      return new String(page, Charset.forName("ISO-8859-1"));
    }
  }

  /**
   * Replaces the character references of the page text: "Rock &amp; Roll" gives "Rock & Roll".
   */
  private static String unescape(String text) {
    Matcher reference = CHARACTER_REFERENCE.matcher(text);
    StringBuffer plain = new StringBuffer();
    while (reference.find()) {
      String name = reference.group(1);
      String replacement;
      if (name.startsWith("#x") || name.startsWith("#X")) {
        replacement = codePoint(name.substring(2), 16, reference.group());
      } else if (name.startsWith("#")) {
        replacement = codePoint(name.substring(1), 10, reference.group());
      } else if (name.equals("amp")) {
        replacement = "&";
      } else if (name.equals("lt")) {
        replacement = "<";
      } else if (name.equals("gt")) {
        replacement = ">";
      } else if (name.equals("quot")) {
        replacement = "\"";
      } else if (name.equals("apos")) {
        replacement = "'";
      } else {
        replacement = reference.group();
      }
      reference.appendReplacement(plain, Matcher.quoteReplacement(replacement));
    }
    reference.appendTail(plain);
    return plain.toString();
  }

  /** The character with the given number, or the reference unchanged when it names none. */
  private static String codePoint(String digits, int radix, String reference) {
    try {
      return new String(Character.toChars(Integer.parseInt(digits, radix)));
    } catch (IllegalArgumentException e) {
      return reference;
    }
  }

  /**
   * Reads the body text. For example "2,1,5,32,3,128,Artist - Song, live" gives 2 current
   * listeners, online, peak 5, max 32, 3 unique, 128 kbit/s and the title "Artist - Song, live":
   * the title is the rest after the sixth comma and may itself hold commas, and its character
   * references are replaced. Returns null when the page is not in that form.
   */
  private static DownloadResult parse(String page) {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    String[] fields = body.group(1).trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    try {
      return new DownloadResult(
          Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[5].trim()),
          unescape(fields[6].trim()));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
