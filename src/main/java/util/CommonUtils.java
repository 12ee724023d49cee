/*
 * Static helpers shared by the chat code, holding no state of their own. They cover little-endian
 * int reads and writes and NUL handling for the wire formats Frame uses. They also build and parse
 * the message XML: text and utc go out through buildMessageXml and come back through
 * parseMessageXml. The rest scan and remove picture tags, look up file, group and user icons, and
 * convert times, names, numbers and JSON values. Most helpers turn bad input into a default and
 * print the stack trace instead of throwing, so callers get 0, "" or the given default.
 */
package util;

import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetro.longdi.R;

import model.ParsedMessage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only static methods and no fields, so calls from different threads share nothing except the
 * library state they use.
 */
public class CommonUtils {
  /**
   * Calendar.getInstance() carries the default zone, but getTimeInMillis does not depend on it, so
   * the result is the same in any zone.
   */
  public static long nowSeconds() {
    Calendar cal = Calendar.getInstance();
    // Whole seconds since the epoch, with milliseconds truncated.
    return cal.getTimeInMillis() / 1000L;
  }

  /**
   * little-endian
   */
  public static int readIntLE(byte[] data, int offset) {
    // Pairs with writeIntLE. Frame.set writes the frame type and body length this way.
    if (data == null) return 0;
    if (offset < 0) return 0;
    // Null, a negative offset or fewer than 4 bytes all return 0, which looks the same as a stored
    // zero. For example, bytes 01 02 03 04 give 0x04030201.
    if (offset + 4 > data.length) return 0;
    // Each byte is masked with 0xFF before shifting, so a byte such as 0x80 adds 128 instead of
    // sign-extending into the higher bits. The fourth byte ends up holding the sign.
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
  }

  /**
   * little-endian
   */
  public static boolean writeIntLE(byte[] data, int offset, int value) {
    // Returns whether the write happened. Callers that size the array for the value, such as
    // Frame.set, can ignore the result.
    if (data == null) return false;
    if (offset < 0) return false;
    // On a bounds failure the array is left untouched.
    if (offset + 4 > data.length) return false;
    // Masking each shifted value keeps its low 8 bits, so negative values store their two's
    // complement. For example, -1 writes FF FF FF FF, which readIntLE turns back into -1.
    data[offset + 0] = (byte) (value & 0xFF);
    data[offset + 1] = (byte) ((value >> 8) & 0xFF);
    data[offset + 2] = (byte) ((value >> 16) & 0xFF);
    data[offset + 3] = (byte) ((value >> 24) & 0xFF);
    return true;
  }

  /**
   * 图片名称加后缀
   */
  public static String picFileName(String id) {
    // Null gives "". An id without a dot gets ".jpg", so "abc" becomes "abc.jpg".
    if (id == null) return "";
    int i = id.indexOf(".");
    // A dot anywhere counts as an extension, so "a.b" is returned unchanged.
    if (i >= 0) return id;
    return id + ".jpg";
  }

  /**
   * 语音文件大小换算秒数
   */
  public static int speakSeconds(int fileSize) {
    // Below 30 bytes the result is 0 without any division. A size of 30 passes this check and also
    // rounds to 0.
    if (fileSize < 30) return 0;
    // Rounds (fileSize - 6) / 1050 to the nearest whole number. For example, 30 gives 0, 531 gives
    // 1 and 1581 gives 2. The double math keeps the subtraction from overflowing int.
    return (int) ((fileSize * 1.0 - 6) / 1050 + 0.5);
  }

  /**
   * 解析图片标签
   */
  public static Vector<String> parsePicTags(String message) {
    // A null message throws here. The scan pairs each '{' with the next '}' and stops when either
    // is missing, for example after a '{' that is never closed.
    int index = message.indexOf("{");
    int end = 0;
    if (index >= 0) end = message.indexOf("}", index);
    Vector<String> tags = new Vector<String>();
    // Worked through "x{a}{pic:...}": the first pass takes "{a}", which isPicTag rejects. The
    // search then resumes at that '}', and the next pass takes the pic tag.
    while (index >= 0 && end > index) {
      // Moves the start to the last '{' before this '}', so "{x{pic:...}" yields only the inner
      // "{pic:...}". The next search starts after this '}', and the same tag found twice is added
      // twice.
      int nextIndex = message.lastIndexOf("{", end);
      if (nextIndex > index) index = nextIndex;
      String tag = message.substring(index, end + 1);
      // Only candidates that pass isPicTag are collected, in the order they appear in the message.
      if (isPicTag(tag)) tags.add(tag);
      index = message.indexOf("{", end);
      if (index >= 0) end = message.indexOf("}", index);
    }
    return tags;
  }

  /**
   * 从消息中删除标签
   */
  public static String removeTags(String message, Vector<String> tags) {
    // replace removes every occurrence of each tag, so a tag that parsePicTags listed twice does
    // no harm. The final trim drops whitespace that the removals leave at either end, but not in
    // the middle.
    for (String tag : tags) {
      message = message.replace(tag, "");
    }
    return message.trim();
  }

  /**
   * 整数转IPv4地址（高字节在前）
   */
  public static String intToIp(int ip) {
    byte[] data = new byte[4];
    writeIntLE(data, 0, ip);
    String result = "";
    result += String.valueOf(data[3] & 0xFF);
    result += ".";
    result += String.valueOf(data[2] & 0xFF);
    result += ".";
    result += String.valueOf(data[1] & 0xFF);
    result += ".";
    result += String.valueOf(data[0] & 0xFF);
    return result;
  }

  /**
   * 解析文件对应图标
   */
  public static int fileIcon(String title) {
    // Lower-cased so ".PDF" matches. A null title throws.
    title = title.toLowerCase();
    int icon;
    // The tests run in order and only the final suffix counts. "a.pdf.txt" gets ft_txt, and a name
    // with no listed suffix, or none at all, gets ft_ext.
    if (title.endsWith(".doc") || title.endsWith(".docx"))
      icon = R.mipmap.ft_doc;
    else if (title.endsWith(".xls") || title.endsWith(".xlsx"))
      icon = R.mipmap.ft_xls;
    else if (title.endsWith(".ppt") || title.endsWith(".pptx"))
      icon = R.mipmap.ft_ppt;
    else if (title.endsWith(".pdf"))
      icon = R.mipmap.ft_pdf;
    else if (title.endsWith(".txt"))
      icon = R.mipmap.ft_txt;
    else if (title.endsWith(".mp4") || title.endsWith(".avi") || title.endsWith(".m4a"))
      icon = R.mipmap.ft_mp4;
    else if (title.endsWith(".mp3") || title.endsWith(".wav"))
      icon = R.mipmap.ft_mp3;
    else if (title.endsWith(".zip") || title.endsWith(".rar") || title.endsWith(".7z") || title.endsWith(".apk"))
      icon = R.mipmap.ft_zip;
    else if (title.endsWith(".jpg") || title.endsWith(".png") || title.endsWith(".gif") || title.endsWith(".jpeg") || title.endsWith(".bmp"))
      icon = R.mipmap.ft_img;
    else
      icon = R.mipmap.ft_ext;
    return icon;
  }

  /**
   * 判断图片标签
   */
  public static boolean isPicTag(String tag) {
    // Null is rejected first, so the length check cannot throw.
    if (tag == null) return false;
    // A tag shorter than 42 characters is rejected before the prefix check, which also keeps
    // substring(0, 5) within bounds.
    if (tag.length() < 42) return false;
    // The first five characters must be exactly "{pic:", including case.
    if (tag.substring(0, 5).equals("{pic:")) return true;
    return false;
  }

  /**
   * 在字符串末尾加空字符
   */
  public static byte[] appendNul(byte[] data) {
    // Frame.message applies this before encrypting, and gbkString drops the single trailing 0
    // again on the way back.
    int len = data != null ? data.length : 0;
    byte[] result = new byte[len + 1];
    // Null is treated as empty, giving a single zero byte. The result is always one byte longer
    // than the input.
    if (len > 0) System.arraycopy(data, 0, result, 0, len);
    result[len] = 0;
    return result;
  }

  /**
   * 安全解析整型数
   */
  public static int parseInt(String value) {
    int result = 0;
    // Integer.parseInt accepts no spaces and nothing beyond int range, so " 5" and "3000000000"
    // also return 0 after printing the trace.
    if (value != null) {
      try {
        // Null or non-numeric input returns 0, the same as "0".
        result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * 根据登录状态生成标题
   */
  public static String statusTitle(int loginStatus) {
    // Statuses other than 0, 1 and 11 add no suffix.
    return "龙笛"
        + (loginStatus == 0 ? ("(正在连接网络...)") : loginStatus == 1 ? ("(正在登录...)") : loginStatus == 11 ? ("(账号在别处登录)") : "");
  }

  /**
   * 获取JSON的值
   */
  public static <T> T jsonValue(JSONObject json, String key, T defVal, byte type) {
    // type: 0-bool 1-int 2-long 3-double 4-string 5-json object 6-json array
    if (json == null || key == null || key.length() == 0) return defVal;
    // On Android, org.json converts values where it can. A string "5" read as type 1 gives 5, and
    // a number read as type 4 gives its text.
    Object result;
    try {
      // A missing key or a value of the wrong kind throws JSONException, which maps to defVal. An
      // unknown type code also returns defVal.
      if (type == 0) result = json.getBoolean(key);
      else if (type == 1) result = json.getInt(key);
      else if (type == 2) result = json.getLong(key);
      else if (type == 3) result = json.getDouble(key);
      else if (type == 4) result = json.getString(key);
      else if (type == 5) result = json.getJSONObject(key);
      else if (type == 6) result = json.getJSONArray(key);
      else return defVal;
    } catch (JSONException e) {
      e.printStackTrace();
      // defVal is returned exactly as given, so a null default comes back as null.
      return defVal;
    }
    // The cast is unchecked. If T does not match type, the caller gets a ClassCastException where
    // it uses the value.
    return (T) result;
  }

  /**
   * 根据等级获取图标
   */
  public static int groupIcon(int iconId) {
    // Icons outside 2 to 16, including 0 and negatives, get g_1.
    int icon = R.mipmap.g_1;
    // For example, groupIcon(5) gives g_5, while groupIcon(17) keeps the default g_1.
    switch (iconId) {
      case 2:
        icon = R.mipmap.g_2;
        break;
      case 3:
        icon = R.mipmap.g_3;
        break;
      case 4:
        icon = R.mipmap.g_4;
        break;
      case 5:
        icon = R.mipmap.g_5;
        break;
      case 6:
        icon = R.mipmap.g_6;
        break;
      case 7:
        icon = R.mipmap.g_7;
        break;
      case 8:
        icon = R.mipmap.g_8;
        break;
      case 9:
        icon = R.mipmap.g_9;
        break;
      case 10:
        icon = R.mipmap.g_10;
        break;
      case 11:
        icon = R.mipmap.g_11;
        break;
      case 12:
        icon = R.mipmap.g_12;
        break;
      case 13:
        icon = R.mipmap.g_13;
        break;
      case 14:
        icon = R.mipmap.g_14;
        break;
      case 15:
        icon = R.mipmap.g_15;
        break;
      case 16:
        icon = R.mipmap.g_16;
        break;
    }
    return icon;
  }

  /**
   * 根据用户特定等级显示相应图标
   */
  public static int userIcon(int iconId, byte status) {
    // Statuses above 3 use the onlineUserIcon set and all others use the offlineUserIcon set.
    if (status > 3) {
      // status is compared as a signed byte, so a negative status also takes the offline set. For
      // example, userIcon(5, 4) gives u_5 and userIcon(5, 3) gives u_5_0.
      return onlineUserIcon(iconId);
    }
    return offlineUserIcon(iconId);
  }

  public static int offlineUserIcon(int iconId) {
    // Icons outside 2 to 34 get u_1_0.
    int result = R.mipmap.u_1_0;
    // Same numbering as onlineUserIcon, using the _0 variant of each picture.
    switch (iconId) {
      case 2:
        result = R.mipmap.u_2_0;
        break;
      case 3:
        result = R.mipmap.u_3_0;
        break;
      case 4:
        result = R.mipmap.u_4_0;
        break;
      case 5:
        result = R.mipmap.u_5_0;
        break;
      case 6:
        result = R.mipmap.u_6_0;
        break;
      case 7:
        result = R.mipmap.u_7_0;
        break;
      case 8:
        result = R.mipmap.u_8_0;
        break;
      case 9:
        result = R.mipmap.u_9_0;
        break;
      case 10:
        result = R.mipmap.u_10_0;
        break;
      case 11:
        result = R.mipmap.u_11_0;
        break;
      case 12:
        result = R.mipmap.u_12_0;
        break;
      case 13:
        result = R.mipmap.u_13_0;
        break;
      case 14:
        result = R.mipmap.u_14_0;
        break;
      case 15:
        result = R.mipmap.u_15_0;
        break;
      case 16:
        result = R.mipmap.u_16_0;
        break;
      case 17:
        result = R.mipmap.u_17_0;
        break;
      case 18:
        result = R.mipmap.u_18_0;
        break;
      case 19:
        result = R.mipmap.u_19_0;
        break;
      case 20:
        result = R.mipmap.u_20_0;
        break;
      case 21:
        result = R.mipmap.u_21_0;
        break;
      case 22:
        result = R.mipmap.u_22_0;
        break;
      case 23:
        result = R.mipmap.u_23_0;
        break;
      case 24:
        result = R.mipmap.u_24_0;
        break;
      case 25:
        result = R.mipmap.u_25_0;
        break;
      case 26:
        result = R.mipmap.u_26_0;
        break;
      case 27:
        result = R.mipmap.u_27_0;
        break;
      case 28:
        result = R.mipmap.u_28_0;
        break;
      case 29:
        result = R.mipmap.u_29_0;
        break;
      case 30:
        result = R.mipmap.u_30_0;
        break;
      case 31:
        result = R.mipmap.u_31_0;
        break;
      case 32:
        result = R.mipmap.u_32_0;
        break;
      case 33:
        result = R.mipmap.u_33_0;
        break;
      case 34:
        result = R.mipmap.u_34_0;
        break;
    }
    return result;
  }

  public static int onlineUserIcon(int iconId) {
    // Icons outside 2 to 34 get u_1.
    int result = R.mipmap.u_1;
    // For example, 34 gives u_34 and 35 falls back to u_1.
    switch (iconId) {
      case 2:
        result = R.mipmap.u_2;
        break;
      case 3:
        result = R.mipmap.u_3;
        break;
      case 4:
        result = R.mipmap.u_4;
        break;
      case 5:
        result = R.mipmap.u_5;
        break;
      case 6:
        result = R.mipmap.u_6;
        break;
      case 7:
        result = R.mipmap.u_7;
        break;
      case 8:
        result = R.mipmap.u_8;
        break;
      case 9:
        result = R.mipmap.u_9;
        break;
      case 10:
        result = R.mipmap.u_10;
        break;
      case 11:
        result = R.mipmap.u_11;
        break;
      case 12:
        result = R.mipmap.u_12;
        break;
      case 13:
        result = R.mipmap.u_13;
        break;
      case 14:
        result = R.mipmap.u_14;
        break;
      case 15:
        result = R.mipmap.u_15;
        break;
      case 16:
        result = R.mipmap.u_16;
        break;
      case 17:
        result = R.mipmap.u_17;
        break;
      case 18:
        result = R.mipmap.u_18;
        break;
      case 19:
        result = R.mipmap.u_19;
        break;
      case 20:
        result = R.mipmap.u_20;
        break;
      case 21:
        result = R.mipmap.u_21;
        break;
      case 22:
        result = R.mipmap.u_22;
        break;
      case 23:
        result = R.mipmap.u_23;
        break;
      case 24:
        result = R.mipmap.u_24;
        break;
      case 25:
        result = R.mipmap.u_25;
        break;
      case 26:
        result = R.mipmap.u_26;
        break;
      case 27:
        result = R.mipmap.u_27;
        break;
      case 28:
        result = R.mipmap.u_28;
        break;
      case 29:
        result = R.mipmap.u_29;
        break;
      case 30:
        result = R.mipmap.u_30;
        break;
      case 31:
        result = R.mipmap.u_31;
        break;
      case 32:
        result = R.mipmap.u_32;
        break;
      case 33:
        result = R.mipmap.u_33;
        break;
      case 34:
        result = R.mipmap.u_34;
        break;
    }
    return result;
  }

  /**
   * [解析xml文档消息]
   */
  public static ParsedMessage parseMessageXml(String message) {
    // Every failure path returns this fresh entry, so a caller can't tell a failed parse from a
    // document without text or utc.
    ParsedMessage result = new ParsedMessage(2);
    //新建工厂类对象
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    //禁止DOCTYPE和实体展开，防止外部实体注入
    try {
      // With this feature, any DOCTYPE makes parse() throw SAXException, so such a message yields
      // the default entry rather than expanding entities. If the parser rejects the feature,
      // parsing goes on with only entity-reference expansion turned off.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      //解析器不支持该特性时继续解析
    }
    factory.setExpandEntityReferences(false);
    //通过工厂对象得到documentBuilder对象
    DocumentBuilder builder = null;
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }
    // Without a builder, the empty default entry is returned before the message is read, so a null
    // message does not throw in that case.
    if (builder == null) return result;
    //将要解析的字符串转换为输入源
    InputSource inStream = new InputSource();
    // A null message throws here.
    StringReader reader = new StringReader(message);
    inStream.setCharacterStream(reader);
    //解析得到文档对象document
    Document document = null;
    try {
      // Parse errors, such as a malformed message, print the trace and leave document null.
      document = builder.parse(inStream);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }
    if (document == null) return result;
    Element root = document.getDocumentElement();
    if (root == null) return result;
    //获取所有子节点
    NodeList childNodes = root.getChildNodes();
    // Only direct children of the root are read. Whitespace nodes are named "#text" and are
    // skipped. If "text" or "utc" repeats, the last one wins.
    for (int i = 0; i < childNodes.getLength(); i++) {
      //获取第i个标签对应的结点
      Node child = childNodes.item(i);
      //返回此节点的名称
      child.getNodeName();
      //返回此节点下子节点的值
      String nodeValue = child.getTextContent();
      // getTextContent joins the text of all descendants, so <text>a<b>c</b></text> gives "ac".
      // Name checks are case-sensitive, so <Text> is ignored.
      if (child.getNodeName().equals("text")) {
        result.text = nodeValue;
      } else if (child.getNodeName().equals("utc")) {
        // Integer.valueOf takes no surrounding spaces, so "<utc> 5 </utc>" or a value beyond int
        // range leaves utc unchanged.
        try {
          // A non-numeric utc leaves the field as the constructor set it.
          result.utc = Integer.valueOf(nodeValue);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
    // text and utc are read independently, so a document with only <utc> gives the time and empty
    // text.
    return result;
  }

  /**
   * 去掉扩展名
   */
  public static String stripExtension(String name) {
    // Null returns "". A name that starts with a dot, such as ".jpg", also returns "" because the
    // cut falls at index 0.
    if (name == null) return "";
    // Cuts at the first dot, so "a.b.jpg" becomes "a".
    int index = name.indexOf(".");
    if (index < 0) return name;
    return name.substring(0, index);
  }

  /**
   * [字节数组转GBK字符串]
   */
  public static String gbkString(byte[] data) {
    String result = "";
    if (data == null) return result;
    if (data.length < 1) return result;
    try {
      // Only one trailing zero byte is dropped, which undoes appendNul(). For example, {0x41, 0}
      // becomes "A", while {0x41, 0, 0} keeps one zero char.
      if (data[data.length - 1] == 0) {
        // Malformed GBK sequences decode to replacement characters instead of failing.
        result = new String(data, 0, data.length - 1, "GBK");
      } else {
        result = new String(data, "GBK");
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 时间戳转时间
   */
  public static String formatTime(long timestamp) {
    // The pattern gives a 19-character text on a 24-hour clock. timestamp * 1000 is long
    // arithmetic, so seconds beyond int range convert without overflow.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The input is in seconds, as nowSeconds() returns. A new formatter each call avoids sharing
    // SimpleDateFormat across threads. The output uses the default time zone.
    Date time = new Date(timestamp * 1000);
    String dateString = sdf.format(time);
    return dateString;
  }

  /**
   * 生成一个随机的GUID
   */
  public static String newGuid() {
    // Upper-case 36-character form.
    return UUID.randomUUID().toString().toUpperCase();
  }

  /**
   * 生成消息xml文档
   */
  public static String buildMessageXml(String message, int utc) {
    String result = "";
    StringWriter writer = new StringWriter();
    try {
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(writer);
      // The declaration written here is cut off below, so its encoding name does not matter.
      // Frame.message turns the result into GBK bytes itself.
      serializer.startDocument("utf-8", true);
      serializer.startTag("", "msg");
      serializer.startTag("", "text");
      // The elements go in the order msg, text, fset, fs, utc. parseMessageXml reads back only
      // text and utc, and fset and fs are written as fixed text.
      serializer.text(message);
      serializer.endTag("", "text");
      serializer.startTag("", "fset");
      serializer.text("134");
      serializer.endTag("", "fset");
      serializer.startTag("", "fs");
      serializer.text("220");
      serializer.endTag("", "fs");
      serializer.startTag("", "utc");
      serializer.text(String.valueOf(utc));
      serializer.endTag("", "utc");
      serializer.endTag("", "msg");
      serializer.endDocument();
    } catch (IOException e) {
      e.printStackTrace();
    }
    result = writer.toString();
    int index = result.indexOf(">");
    // Cuts everything up to the first '>', which is the end of the XML declaration written by
    // startDocument. Text inside msg is escaped by the serializer, so a '>' in the message cannot
    // end up first.
    if (index > 0) result = result.substring(index + 1);
    // For example, buildMessageXml("hi", 7) returns the msg element holding text "hi", the two
    // fixed values and utc "7", with no declaration.
    return result;
  }

  /**
   * [根据分隔符切割字符串]
   */
  public static List<String> splitByPipe(String values) {
    // split takes a regex, so the pipe must be escaped. Trailing empty pieces are dropped, a
    // middle empty piece is kept, "" gives [""], and null throws.
    String[] array = values.split("\\|");
    // The pieces are copied into a new ArrayList, so callers may add to or remove from the result.
    List<String> list = new ArrayList<String>();
    for (String i : array) {
      list.add(i);
    }
    return list;
  }

  /**
   * 查找View里包含某个id的子View
   */
  public static <T extends View> T findChildViewById(View view, int id) {
    // A view that is not a ViewGroup has no children, so the result is null at once.
    if (!(view instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) view;
    int count = group.getChildCount();
    for (int i = 0; i < count; i++) {
      // Only children are searched, not the view itself. Each child's own subtree is searched, and
      // the first child in index order that matches wins.
      T res = group.getChildAt(i).findViewById(id);
      if (res != null) return res;
    }
    return null;
  }
}
