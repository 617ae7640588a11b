/*
 * Parses the two XML formats used by profile loading. Each method builds a new SAX parser with
 * external general and parameter entities disabled, runs the matching handler, and returns the
 * handler's result. Any exception is printed and makes the method return null.
 */
package com.qualcomm.logkit.settings.load;

import com.qualcomm.logkit.settings.Profile;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlParser {

  public Profile parseProfile(File xmlFile) {
    Profile profile = null;
    // A missing file returns null without parsing, and a parse that fails partway also leaves the
    // profile null, because endDocument never ran.
    if (xmlFile.exists()) {
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      SAXParser saxParser;
      try {
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParser = saxParserFactory.newSAXParser();
        ProfileXmlHandler profileXmlHandler = new ProfileXmlHandler();
        saxParser.parse(xmlFile, profileXmlHandler);
        profile = profileXmlHandler.getProfile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return profile;
  }

  /**
   * Returns null on any failure, and an empty list when the document parses but no package passes
   * the version check.
   */
  public List<RemotePackageInfo> parseRemoteList(InputStream xmlFile) {
    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    SAXParser saxParser;
    List<RemotePackageInfo> list = null;
    try {
      saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParser = saxParserFactory.newSAXParser();
      RemoteListHandler remoteListHandler = new RemoteListHandler();
      saxParser.parse(xmlFile, remoteListHandler);
      list = remoteListHandler.getList();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }
}
