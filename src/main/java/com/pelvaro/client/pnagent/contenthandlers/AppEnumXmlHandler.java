/*
 * Builds PublishedApplication objects from an application-enumeration XML response fed through
 * SAX. startElement records in m_parsingElement which field the next text belongs to, characters()
 * appends that text to the current application, and endElement clears the state again. When an
 * AppData element ends, the application is kept only if it was not disabled and its connection
 * type is "ica30"; it then goes into a single "root" folder and, if one was supplied, into a flat
 * list that is sorted at endDocument. An ErrorId outside a ResponseError block halts parsing and
 * drops the folder, leaving only the error text. setAllApplicationArrayList must be called before
 * parsing for the flat list to be filled.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplicationFolder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class AppEnumXmlHandler implements ContentHandler
{
    final static private int ParsingNone       = 0;
    final static private int ParsingErrorId    = 1;
    final static private int ParsingInName     = 2;
    final static private int ParsingFName      = 3;
    final static private int ParsingFolder     = 4;
    final static private int ParsingIcon       = 5;
    final static private int ParsingIconData   = 6;
    final static private int ParsingClientType = 7;
    final static private int ParsingDescription = 8;

    /**
     * Selects which buffer characters() appends to; most end tags reset it to ParsingNone, so text
     * between elements is not captured.
     */
    private int m_parsingElement;

    private PublishedApplicationFolder m_rootFolder;
    private ArrayList<PublishedEntity> m_allApps;
    private PublishedApplication m_currentApp;
    /**
     * True from a Settings start of an enabled app until its end tag; Description text is captured
     * only in this window.
     */
    private boolean m_bInAppSettingsBlock;

    final static private int ResponseAppData = 0;
    final static private int ResponseError   = 1;
    /**
     * Becomes ResponseError once a ResponseError element starts; this decides whether a later
     * ErrorId halts parsing.
     */
    private int m_responseType;

    private NFuseErrorInformation m_errorInformation;

    private boolean m_bParsingApp;

    /**
     * Once set, only ResponseError and ErrorId start tags are still acted on.
     */
    private boolean m_bParserHalted;

    public AppEnumXmlHandler()
    {
	m_parsingElement = ParsingNone;
	m_responseType   = ResponseAppData;
	m_errorInformation = null;
	m_bParserHalted = false;
    }


    @Override
    public void setDocumentLocator(Locator arg0)
    {
    }
    
    @Override
    public void startPrefixMapping(String arg0, String arg1) throws SAXException
    {

    }

    @Override
    public void startDocument() throws SAXException
    {

    }

    @Override
    public void endPrefixMapping(String arg0) throws SAXException
    {

    }

    /**
     * Every accepted app is added here as well as to the root folder; when this stays null, only
     * the folder is filled.
     */
    public void setAllApplicationArrayList(ArrayList<PublishedEntity> allApps)
    {
	m_allApps = allApps;
    }

    @Override
    public void endDocument() throws SAXException
    {
	// Sort the all app group
	if (m_allApps != null && !m_allApps.isEmpty())
	{
	    Collections.sort(m_allApps);
	}
    }

    public NFuseErrorInformation getErrorInformation()
    {
	return m_errorInformation;
    }
    
    /**
     * Null when no ica30 app was accepted or when an ErrorId halted parsing.
     */
    public PublishedApplicationFolder getRootFolder()
    {
	return m_rootFolder;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
	// Error elements are checked before the halt flag, so error text is still captured after
	// parsing has been halted.
	if (localName.equals("ResponseError"))
	{
	    handleStartResponseError();
	}
	else if (localName.equals("ErrorId"))
	{
	    handleStartErrorId();
	}
	else if (m_bParserHalted)
	{
	    // Ignore everything else once an error has halted parsing
	}
	else if (localName.equals("AppData"))
	{
	    handleStartAppData(atts);
	}
	else if (m_bParsingApp)
	{
	    if (localName.equals("Icon"))
	    {
		m_parsingElement = ParsingIcon;
	    }
	    else if (localName.equals("IconData"))
	    {
		handleIconData(atts);
	    }
	    else if (localName.equals("FName"))
	    {
		m_parsingElement = ParsingFName;
	    }
	    else if (localName.equals("InName"))
	    {
		m_parsingElement = ParsingInName;
	    }
	    else if (localName.equals("Folder"))
	    {
		m_parsingElement = ParsingFolder;
	    }
	    else if (localName.equals("Settings"))
	    {
		handleSettings(atts);
	    }
	    else if (localName.equals("ClientType"))
	    {
		m_parsingElement = ParsingClientType;
	    }
	    else if (localName.equals("Description") && m_bInAppSettingsBlock)
	    {
		    m_parsingElement = ParsingDescription;		
	    }
	}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
	if (localName.equals("ErrorId"))
	{
	    m_parsingElement = ParsingNone;
	    // An ErrorId in an ordinary data response means enumeration failed: everything gathered so
	    // far is discarded and later elements are ignored.
	    if (m_responseType == ResponseAppData)
	    {
		m_bParserHalted = true;
		m_currentApp = null;
		m_bParsingApp = false;
		m_rootFolder = null;
	    }
	}
	else if (localName.equals("AppData"))
	{
	    // Only add to all apps if it supports ICA30
	    if (m_currentApp != null && (m_currentApp.getConnectionType().equals("ica30")))
	    {
		m_currentApp.finishedWithParse();

		if (m_rootFolder == null)
		{
		    // The folder is created on the first accepted app, so it stays null if none qualifies.
		    m_rootFolder = new PublishedApplicationFolder("root");
		}
		m_rootFolder.addApplication(m_currentApp);

		if (m_allApps != null)
		{
		    m_allApps.add(m_currentApp);
		}
	    }
	    m_currentApp = null;
	    m_bParsingApp = false;
	}
	else if (localName.equals("Settings"))
	{
		// m_parsingElement is left as it is here; the child end tags have already reset it.
		m_bInAppSettingsBlock = false;
	}
	else
	{
	    m_parsingElement = ParsingNone;
	}
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
	// SAX may split an element's text over several calls, which is why every case appends instead
	// of assigning.
	switch (m_parsingElement)
	{
	case ParsingNone:
	    // Ignore
	    break;
	    
	case ParsingErrorId:
	    // m_errorInformation is non-null here because handleStartErrorId or
	    // handleStartResponseError has always created it before this state is set.
	    m_errorInformation.appendErrorString(ch, start, length);
	    break;

	case ParsingInName:
	    m_currentApp.appendInName(ch, start, length);
	    break;
	    
	case ParsingFName:
	    m_currentApp.appendFName(ch, start, length);
	    break;
	    
	case ParsingFolder:
	    m_currentApp.appendFolderPath(ch, start, length);
	    break;
	case ParsingIcon:
	    // Text of Icon goes to the legacy icon and text of raw IconData to the new icon.
	    m_currentApp.getLegacyIcon().appendIconData(ch, start, length);
	    break;
	case ParsingIconData:
	    m_currentApp.getNewIcon().appendIconData(ch, start, length);
	    break;
	case ParsingClientType:
	    m_currentApp.appendClientType(ch, start, length);
	    break;
	case ParsingDescription:
	    m_currentApp.appendDescription(ch, start, length);
	    break;
	default:
	    // Ack, unknown type
	    break;
	}
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
	// Ignore
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
	// Ignore
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
    }

    /**
     * appisdisabled="true" discards the current app: nulling it keeps endElement from adding it,
     * and clearing the flags stops capture of its remaining children.
     */
    private void handleSettings(Attributes atts)
    {
	String value = atts.getValue("appisdisabled");
	if ("true".equals(value))
	{
	    m_bParsingApp = false;
	    m_currentApp = null;
	    m_parsingElement = ParsingNone;
	}
	else
	{
		m_bInAppSettingsBlock = true;
	}
    }

    private void handleIconData(Attributes atts)
    {
	// Both attributes are parsed before the format is checked, so a missing or non-numeric size or
	// bpp throws NumberFormatException even for formats that are not "raw".
	int size = Integer.parseInt(atts.getValue("size"));
	int bpp  = Integer.parseInt(atts.getValue("bpp"));
	String format = atts.getValue("format");

	if ("raw".equals(format))
	{
	    m_currentApp.getNewIcon().setIconAtributes(bpp, size);
	    m_parsingElement = ParsingIconData;
	}
    }

    /**
     * Only type "app" starts a new application; any other type leaves m_bParsingApp false, so its
     * children are ignored.
     */
    private void handleStartAppData(Attributes atts)
    {
	String type = atts.getValue("type");
	if ("app".equals(type))
	{
	    m_currentApp = new PublishedApplication();
	    m_bParsingApp = true;
	}
    }

    private void handleStartErrorId()
    {
	// Inside a ResponseError the object made by handleStartResponseError is kept, so the ErrorId
	// text is added to it; otherwise a fresh object is made.
	if (m_responseType == ResponseAppData)
	{
	    m_errorInformation = new NFuseErrorInformation();
	}
	m_parsingElement = ParsingErrorId;
    }

    private void handleStartResponseError()
    {
	m_responseType = ResponseError;
	m_errorInformation = new NFuseErrorInformation();
    }
}
