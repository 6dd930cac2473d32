/*
 * Holds one published application built up during parsing. Its internal name, display name, folder
 * path, client type and description arrive as char-array slices through the append methods and
 * accumulate in StringBuilders. Each getter converts its builder to a String on the first call and
 * caches it, so later appends to that field are not reflected and getters should run only after
 * parsing is complete. finishedWithParse fixes the display name and stores its lower-case form.
 * The favorite and mobile-friendly flags and the two icon objects are set separately.
 */
package com.pelvaro.client.pnagent.publishedcontent;

import com.pelvaro.client.pnagent.icon.LegacyIcon;
import com.pelvaro.client.pnagent.icon.NewIcon;

public class PublishedApplication extends PublishedEntity
{
  private StringBuilder m_inName = new StringBuilder(DEFAULT_STRING_ALLOC);
  private String m_inNameFinal, m_folderPathFinal, m_clientTypeFinal, m_descriptionFinal;
  private StringBuilder m_folderPath = new StringBuilder(DEFAULT_STRING_ALLOC);
  private StringBuilder m_clientType = new StringBuilder(DEFAULT_STRING_ALLOC);
  private StringBuilder m_description = new StringBuilder(DEFAULT_STRING_ALLOC);
  private NewIcon m_newIcon = new NewIcon();
  private LegacyIcon m_legacyIcon = new LegacyIcon();
  /**
   * Stays null until finishedWithParse runs.
   */
  private String m_lowerCaseName;
  private boolean m_bFavorite = false;
  private boolean m_bMobileFriendlyApplication;
  
  public void finishedWithParse() {
    generateLowerCaseName();
  }
  
  /**
   * toString caches the name in PublishedEntity, so all name fragments must be appended before
   * this runs.
   */
  private void generateLowerCaseName() {
    m_lowerCaseName = this.toString().toLowerCase();
  }
  
  public String getLowerCaseName() {
    return m_lowerCaseName;
  }
  
  public String getInName() {
    if(m_inNameFinal == null)
      m_inNameFinal = m_inName.toString();
    return m_inNameFinal;
  }
  
	/**
	 * Accepts a slice of buffer, so one value can be built from several calls.
	 */
	public void appendInName(char[] buffer, int offset, int len) 
	{
	  m_inName.append(buffer, offset, len);
	}
		
	public String getFName() 
	{
    return this.toString();
	}
	
  /**
   * Writes into the inherited m_name, so getFName, getName and toString all return this text.
   */
  public void appendFName(char[] buffer, int offset, int len) 
  {
    m_name.append(buffer, offset, len);
  }	
  
  public LegacyIcon getLegacyIcon() {
    return m_legacyIcon;
  }
  
  public NewIcon getNewIcon() {
    return m_newIcon;
  }

  public String getFolderPath() {
    if(m_folderPathFinal == null)
      m_folderPathFinal = m_folderPath.toString();
    return m_folderPathFinal;
  }
  
  public void appendFolderPath(char[] buffer, int offset, int len) {
    m_folderPath.append(buffer, offset, len);    
  }
  
  public void appendClientType(char[] buffer, int offset, int len) {
    m_clientType.append(buffer, offset, len);
  }
  
  public String getConnectionType()
  {
    if(m_clientTypeFinal == null)
      m_clientTypeFinal = m_clientType.toString();
    return m_clientTypeFinal;
  }

  public void setAsFavorite()
  {
    m_bFavorite = true;
  }
  
  public void removeAsFavorite()
  {
    m_bFavorite = false;
  }
  
  public boolean isFavorite()
  {
    return m_bFavorite;
  }
  
  public void appendDescription(char[] buffer, int offset, int len)
  {
    m_description.append(buffer, offset, len);
  }
  
  public String getDescription()
  {
    if(m_descriptionFinal == null)
      m_descriptionFinal = m_description.toString();
    return m_descriptionFinal;
  }
  
  // Keyword patterns
  public static final String MOBILE_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)MOBILE((\\s+\\w+\\s*)*|\\s*)$";
  public static final String RECOMMENDED_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)RECOMMENDED((\\s+\\w+\\s*)*|\\s*)$";
  public static final String FEATURED_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)FEATURED((\\s+\\w+\\s*)*|\\s*)$";
  
  public void setAsMobileFriendly() {
    m_bMobileFriendlyApplication = true;
  }
  
  public boolean isMobileFriendly() {
    return m_bMobileFriendlyApplication;
  }
}
