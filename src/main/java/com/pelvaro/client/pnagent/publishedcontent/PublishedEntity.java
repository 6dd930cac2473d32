/*
 * Base for named published items. It holds a name accumulated in a StringBuilder and cached as a
 * String on first read, a highlight index range, and case-insensitive ordering by name.
 */
package com.pelvaro.client.pnagent.publishedcontent;

public class PublishedEntity implements Comparable<PublishedEntity>
{
  protected static final int DEFAULT_STRING_ALLOC = 64;
  
  protected StringBuilder m_name;
  /**
   * Set by the first getName or toString call; any append to m_name after that is not seen.
   */
  private String m_nameFinal;  
  
  private int m_startHighlightIndex, m_stopHighlightIndex;

	public PublishedEntity()
	{
	  m_name = new StringBuilder(DEFAULT_STRING_ALLOC);	  
	}
	
  public String getName()
  {
    if(m_nameFinal == null)
      m_nameFinal = m_name.toString();
    return m_nameFinal;
  }
  
  @Override
  public String toString() {
    if(m_nameFinal == null)
      m_nameFinal = m_name.toString();
    return m_nameFinal;    
  }
  
  public void setHighlightRange(int startIndex, int stopIndex) {
    m_startHighlightIndex = startIndex;
    m_stopHighlightIndex = stopIndex;    
  }
  
  public int getHighlightRangeStart() {
    return m_startHighlightIndex;
  }
  
  public int getHighlightRangeStop() {
    return m_stopHighlightIndex;    
  }	

  // Sort items in case-insensitive alphabetical order
  @Override 
  public int compareTo(PublishedEntity another) {
    // Negating the result of comparing another to this gives this compared to another, so sorting
    // is ascending. For this = Beta and another = alpha, the inner call is negative, the result is
    // positive, and Beta sorts after alpha.
    return another.toString().compareToIgnoreCase(this.toString()) * -1;    
  }

}
