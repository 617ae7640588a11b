/*
 * SAX handler that collects name/value pairs from a preferences-style XML document. int and
 * boolean elements contribute their value attribute, and string elements contribute their text,
 * each keyed by its name attribute. At the end of the document the map becomes a Profile, which
 * getProfile returns; it is null until a parse has completed.
 */
package com.qualcomm.logkit.settings.load;

import com.qualcomm.logkit.settings.Profile;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileXmlHandler extends DefaultHandler {

  private Profile profile;

  private Map<String, String> profileItems;
  /**
   * key is the name of the current string element, and type is the open element's name, which
   * endElement clears.
   */
  String key;
  String type;

  public Profile getProfile() {
    return profile;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    // A fresh map per document keeps one parse from mixing with another on the same handler.
    profileItems = new HashMap<String, String>();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    // Logs each known item's value, which is null when the document lacked it.
    for (String item : Profile.PROFILE_ITEMS) {
      logd(item + ">" + profileItems.get(item));
    }
    profile = new Profile(profileItems);
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    // The open element's name decides whether its text is saved.
    type = qName;
    // For example, an int element with name n and value 3 stores n mapped to "3".
    if ("int".equals(qName) || "boolean".equals(qName)) {
      profileItems.put(attributes.getValue("name"), attributes.getValue("value"));
    }
    if ("string".equals(qName)) {
      key = attributes.getValue("name");
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    super.characters(ch, start, length);
    // A lone newline between elements is not a value.
    if (length == 1 && ch[start] == '\n') return;
    if ("string".equals(type)) {
      String value = new String(ch, start, length);
      logd(key + "|" + start + " " + length);
      // A string whose text comes in several chunks is joined from them.
      String before = profileItems.get(key);
      profileItems.put(key, before == null ? value : before + value);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    super.endElement(uri, localName, qName);
    // With type cleared, whitespace text after a closing tag is not appended to the previous
    // string.
    type = null;
  }

  private static void logd(Object s) {
    System.out.println("" + s);
  }
}
