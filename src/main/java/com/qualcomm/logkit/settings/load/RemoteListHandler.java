/*
 * SAX handler that builds the list of remote packages. A package element starts a new
 * RemotePackageInfo, and child elements with known names set its version, name, description or
 * path from their value attribute. When the package element closes, the package is added only if
 * its version passes the check. getList is null until parsing starts.
 */
package com.qualcomm.logkit.settings.load;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteListHandler extends DefaultHandler {

  /**
   * This is the package being filled; while it is null, child elements are ignored.
   */
  RemotePackageInfo remotePackageInfo;

  private List<RemotePackageInfo> mList;

  public List<RemotePackageInfo> getList() {
    return mList;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    mList = new ArrayList<RemotePackageInfo>();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    if (RemotePackageInfo.QNAME_PACKAGE.equals(qName)) {
      remotePackageInfo = new RemotePackageInfo();
    } else if (remotePackageInfo != null) {
      if (RemotePackageInfo.QNAME_VERSION.equals(qName)) {
        remotePackageInfo.setVersion(attributes
            .getValue(RemotePackageInfo.QNAME_VALUE));
      } else if (RemotePackageInfo.QNAME_NAME.equals(qName)) {
        remotePackageInfo.setName(attributes
            .getValue(RemotePackageInfo.QNAME_VALUE));
      } else if (RemotePackageInfo.QNAME_DESCRIPTION.equals(qName)) {
        remotePackageInfo.setDescription(attributes
            .getValue(RemotePackageInfo.QNAME_VALUE));
      } else if (RemotePackageInfo.QNAME_PATH.equals(qName)) {
        remotePackageInfo.setPath(attributes
            .getValue(RemotePackageInfo.QNAME_VALUE));
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    super.endElement(uri, localName, qName);
    if (RemotePackageInfo.QNAME_PACKAGE.equals(qName)
        && remotePackageInfo != null) {
      // The check is a substring test, so version "2.3" is added and "2.4" is not; a short value
      // such as "2" also passes.
      String version = "LogKit v2.3.3";
      // only packages matching this version are listed
      if (version.contains(remotePackageInfo.getVersion())) {
          mList.add(remotePackageInfo);
          remotePackageInfo = null;
      }
    }
  }

}
