/*
 * Holds the user's links in memory and keeps them in step with the server through
 * BGMapsApp.m_android_dataService. Create and update go to the service first and change the local
 * list only on success. LoadFromService replaces the whole list, and links are matched by key,
 * ignoring case.
 */
package com.mirivo.bgmaps.hyperlink;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;
import java.util.List;

public class Manager
	{
	private ArrayList<K3_HyperLink> m_links = new ArrayList<K3_HyperLink>();

 
	public Manager()
		{
		}//----------------------------------------------


	/**
	 * Returns the live list, not a copy, so changes made by the caller change the manager's state.
	 */
	public List<K3_HyperLink> GetLinks()
		{
		return m_links;
		}//----------------------------------------------


	/**
	 * The service returns the new key; the stored copy carries that key with Anonymous false. A
	 * null or empty key, or an exception, returns false and leaves the list as it was.
	 */
	public boolean NewLink2(final K3_HyperLink link)
		{
		try
			{
			String key = BGMapsApp.m_android_dataService.NewLink2(link);
			if(key != null && key.length() != 0)
				{
				K3_HyperLink my_link = new K3_HyperLink(link.Location, link.ScaleAlias, link.Header, link.Description, key, link.RegionAlias, false);
				return m_links.add(my_link);
				}
			else
				return false;
			}
		catch (Exception e)
			{
			K_log.e( e.toString());
			return false;
			}
		}//----------------------------------------------


	/**
	 * Exceptions from EditLink2 are not caught here. After a successful edit only the first entry
	 * whose key matches is replaced, and the method returns true even when no local entry matches.
	 */
	public boolean UpdateLink2(final K3_HyperLink link)
		{
		if(!BGMapsApp.m_android_dataService.EditLink2(link))
			return false;

		for(int i=0; i<m_links.size(); i++)
			if(m_links.get(i).Key.compareToIgnoreCase(link.Key) == 0)
				{
				m_links.set(i, link);
				break;
				}
		return true;
		}//----------------------------------------------
	
	
	/**
	 * The service is called once for each local entry whose key matches; nothing is called for a
	 * key not in the list, and the local list is left unchanged.
	 */
	public void DeleteLinkFromServer(final String key)
		{
		for(int i=0; i<m_links.size(); i++)
			if(m_links.get(i).Key.compareToIgnoreCase(key) == 0)
				{
				try
					{
					BGMapsApp.m_android_dataService.DeleteLink(key);
					}
				catch (Exception e) 
					{
					K_log.e(e.toString());
					}
				}
		}


	/**
	 * The entry is removed locally before the service call, so it is gone even when DeleteLink
	 * returns false or throws. A key with no match returns false.
	 */
	public boolean DeleteLinkFromLocalCollection(final String key)
		{
		for(int i=0; i<m_links.size(); i++)
			if(m_links.get(i).Key.compareToIgnoreCase(key) == 0)
				{
				m_links.remove(i);
				try
					{
					return BGMapsApp.m_android_dataService.DeleteLink(key);
					}
				catch (Exception e) 
					{
				    return false;
					}
				}
		return false;
		}//----------------------------------------------
	
	
	public void LoadFromService()
		{
		try
			{
			m_links = BGMapsApp.m_android_dataService.GetMyLinks(10000, 1);
			if(m_links == null)
				m_links = new ArrayList<K3_HyperLink>();
			}
		catch (Exception e)
			{
			// On an exception the previous list is kept; a null result from the service becomes an
			// empty list.
			K_log.e(e.toString());
			}
		}//----------------------------------------------


     }//class end
