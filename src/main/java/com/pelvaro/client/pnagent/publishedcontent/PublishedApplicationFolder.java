/*
 * Forms a tree of folders that hold published applications. addApplication splits an application's
 * folder path on backslashes, walks child names one level at a time to find the matching
 * descendant, creates any missing folders along the way, and adds the application there. A null or
 * empty path places the application directly in this folder. addChildFolder sets the parent link
 * of each folder it adds, and sortAllContent orders this folder's own lists once.
 */
package com.pelvaro.client.pnagent.publishedcontent;

import java.util.ArrayList;
import java.util.Collections;

public class PublishedApplicationFolder extends PublishedEntity
{
  private ArrayList<PublishedApplicationFolder> m_childFolders;
  private ArrayList<PublishedApplication> m_apps;
  private PublishedApplicationFolder m_parent;  
  private boolean m_bContentSorted;
  
  private void initChildren()
  {
    m_childFolders = new ArrayList<PublishedApplicationFolder>();    
    m_apps = new ArrayList<PublishedApplication>();
  }
  
  public ArrayList<PublishedApplicationFolder> getChildFolders()
  {
    return m_childFolders;
  }
  
  public ArrayList<PublishedApplication> getApps()
  {
    return m_apps;
  }
  
  public PublishedApplicationFolder(String name)
  {
    m_name.append(name);
    m_bContentSorted = false;
    initChildren();
  }
  
	public void setParent(PublishedApplicationFolder parent)
	{
		m_parent = parent;
	}
	
	public PublishedApplicationFolder getParent()
	{
		return m_parent;
	}	
	
	public void addChildFolder(PublishedApplicationFolder folder)
	{
		m_childFolders.add(folder);
		folder.setParent(this);
	}

  //Do not recurse
	private PublishedApplicationFolder openFolder(String folderName)
	{
    // Returns the first direct child whose name equals folderName exactly (case-sensitive),
    // skipping null entries; returns null if there is no match.
    for(PublishedApplicationFolder folder : m_childFolders)
		{
			if(folder != null && folder.getName().equals(folderName))
				return folder;
		}
    return null;
	}	
	private PublishedApplicationFolder getFolder(String folderPath)
	{
		PublishedApplicationFolder currentFolder = this;
		PublishedApplicationFolder folder = null;
		// split takes a regex, so the four backslashes in source match one literal backslash;
		// Office\Tools gives [Office, Tools].
		String[] folders = folderPath.split("\\\\");
		int numFolders = folders.length;
		for(int i = 0; i < numFolders; i++)
		{
			// When a segment is missing, currentFolder becomes null and the next pass stops, so a
			// partial match returns null rather than the deepest folder found.
			if(currentFolder == null)
				break;			
			currentFolder = currentFolder.openFolder(folders[i]);
			folder = currentFolder;
		}		
		return folder;
	}
	
	private PublishedApplicationFolder createFolderPath(String folderPath) {
		PublishedApplicationFolder currentFolder = this;
		PublishedApplicationFolder folder = null;
		String[] folders = folderPath.split("\\\\");
		int numFolders = folders.length;
		for(int i = 0; i < numFolders; i++)
		{
			if(currentFolder == null)
				break;

			// A single segment contains no backslash, so this lookup checks only the direct
			// children of currentFolder.
			folder = currentFolder.getFolder(folders[i]);
			if(folder == null) {
				folder = new PublishedApplicationFolder(folders[i]);
				currentFolder.addChildFolder(folder);
				currentFolder = folder;
			}
			else {				
				currentFolder = folder;
			}
		}		
		return folder;
	}
	
	private void addChildApplication(PublishedApplication app)
	{
		m_apps.add(app);
	}
	
	public void addApplication(PublishedApplication app) {
	  String folderPath = app.getFolderPath();
	  // An empty path keeps the application at this level without creating any folders.
	  if(folderPath == null || folderPath.equals("")) {
	    m_apps.add(app);
	    return;
	  }
	  PublishedApplicationFolder folder = getFolder(folderPath);
	  if(folder == null) {
	    folder = createFolderPath(folderPath);
	  }	  
    folder.addChildApplication(app);	  
	}
	
	  /**
	   * Sorts only this folder's applications and direct child folders, not their descendants,
	   * using PublishedEntity's case-insensitive order. After the first call, the flag makes later
	   * calls return at once, even if items have been added since.
	   */
	  public void sortAllContent() {
	    if(m_bContentSorted == true)
	      return;   
	    m_bContentSorted = true;
	    Collections.sort(m_apps);
	    Collections.sort(m_childFolders);	    
	  }
}
