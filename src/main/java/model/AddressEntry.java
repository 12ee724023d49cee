package model;

/**
 * The parsed message XML (CommonUtils.parseMessageXml): the text and the utc time it carries.
 */
public class AddressEntry {
    public String text = "";
    public int utc;

    public AddressEntry(int kind) {
    }
}
