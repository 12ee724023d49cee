/*
 * The constructor does not read its argument, so every entry starts with empty text and a utc of
 * 0.
 */
package model;

/**
 * The parsed message XML (CommonUtils.parseMessageXml): the text and the utc time it carries.
 */
public class ParsedMessage {
    public String text = "";
    public int utc;

    public ParsedMessage(int kind) {
    }
}
