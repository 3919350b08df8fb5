/*
 * Keeps a downloaded map-tile cache on disk under one active root folder, chosen between the
 * primary app files folder and a removable volume, and reads and writes tiles, PNG icons and raw
 * files there. The constructor resolves both candidate paths through getAvailableStorages, picks
 * one through a Set...AsPrimary call, creates the subfolders and wipes the copy on the other
 * volume so tiles live in only one place. All state is static, so every Get...Folder, tile and
 * free-space call relies on the constructor having run first. Tiles are stored per scale as
 * "x.y.ogi" files, and each read reports whether the cached copy is still fresh.
 */
package com.mirivo.bgmaps.sd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_CachedFile;
import com.mirivo.bgmaps.develop.K_log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class K_ExternalStorage
{
	/**
	 * Boxed on purpose: it stays null until the constructor or a Set...AsPrimary call runs, so
	 * IsSDCardSelected returns null before setup.
	 */
	private static Boolean m_bUseSDCard;
	/**
	 * Path of the secondary volume's app files folder, or null when there is none or it is not
	 * mounted; SetExternalStorageAsPrimary may later overwrite it with the internal path.
	 */
	private static String m_ExternalFolderName;
	/**
	 * Path of the primary app files folder, or the legacy folder under the external storage root
	 * when the primary one cannot be resolved.
	 */
	private static String m_InternalFolderName;
	/**
	 * Active cache root that every folder and tile path is built on; before setup, string
	 * concatenation turns null into paths starting with "null".
	 */
	private static String m_FolderName;
	
	/**
	 * Suffixes appended to m_FolderName; CreateDirectoryStructure creates the region, tile,
	 * cached-city and icon folders from them.
	 */
	private static final String	_TILES_ = "/OG";
	private static final String	_REGIONS_ = "/GC";
	private static final String	_SCALES_ = "/GC";
	private static final String	_CACHED_CITIES_ = "/CA";
	private static final String	_ICONS_ = "/I";
	
	/**
	* Initialize K_ExternalStorage.
	* @param bUseSDCard Use SD card if available else used internal storage.
	*/
	public K_ExternalStorage(boolean bUseSDCard)
	{
		// Initialize folders.
		getAvailableStorages(BGMapsApp.sInstance);
		
		// The storage paths must already be resolved at this point, because both Set...AsPrimary
		// methods read them.
		m_bUseSDCard = bUseSDCard;
		
		if(m_bUseSDCard)
			SetExternalStorageAsPrimary();
		else
			SetInternalStorageAsPrimary();
		
		// The legacy folder at the external storage root is deleted with its contents unless it is
		// the active root; File drops the trailing slash that OldWay_GetStorage adds, so the two
		// paths still compare equal.
		File folder = new File(Environment.getExternalStorageDirectory().toString()+"/ExampleCo");
		if(!folder.equals(new File(m_FolderName)))
			DeleteRecursive(folder);
	}
	
	public static Boolean IsSDCardSelected()
	{
		return m_bUseSDCard;
	}
	
	public static void SetInternalStorageAsPrimary()
	{
		// Internal becomes active first, so DeleteExternalStorage sees a different root and
		// removes the external copy instead of the active one.
		m_FolderName = m_InternalFolderName;
		m_bUseSDCard = false;
		
		CreateDirectoryStructure();
		DeleteExternalStorage();
		
		// Recreate the emptied folder with its .nomedia file.
		CreateDirectory(m_ExternalFolderName);
	}
	
	public static void SetExternalStorageAsPrimary()
	{
		m_FolderName = m_ExternalFolderName;
		// With no mounted secondary volume this falls back to internal and also overwrites
		// m_ExternalFolderName, so ExistSDCard then returns true and DeleteInternalStorage skips
		// because the paths match.
		if(m_FolderName == null || m_FolderName.length() == 0)
			m_ExternalFolderName = m_FolderName = m_InternalFolderName;
		
		m_bUseSDCard = true;
		
		CreateDirectoryStructure();
		DeleteInternalStorage();
		
		// Recreate the emptied folder with its .nomedia file.
		CreateDirectory(m_InternalFolderName);
	}
	
	private static void CreateDirectoryStructure()
	{
		CreateDirectory(m_FolderName);
		CreateDirectory(m_FolderName+_REGIONS_);
		CreateDirectory(m_FolderName+_TILES_);
		CreateDirectory(m_FolderName+_CACHED_CITIES_);
		CreateDirectory(m_FolderName+_ICONS_);
	}

	/**
	 * Creates an empty .nomedia marker; an existing one is left as it is and failures are only
	 * logged.
	 */
	private static void CreateNoMediaFile(String Dir)
	{
		try
		{
			File f = new File(Dir, ".nomedia");
			if(!f.exists())
			{
				OutputStream fout = new FileOutputStream(f);
				fout.close();
			}
		}
		catch (Exception ex)
		{
			K_log.e(ex.toString());
		}
	}

	public static String getRootFolder()
	{
		return m_FolderName;
	}

	private static void CreateDirectory(String FileName)
	{
		// A null or empty path is ignored, which lets callers pass an unresolved external path
		// without creating a folder.
		if(FileName == null || FileName.length() == 0)
			return;

		File folder = new File(FileName);
		if(!folder.exists())
			folder.mkdirs();

		CreateNoMediaFile(FileName);
	}
	
	/**
	 * Replaces the whole file; null or empty data returns false without touching disk, and on a
	 * failed write the partial file is deleted so a truncated tile is never read back.
	 */
	public static boolean SaveBinary(String oFileName, byte[] pData)
	{
		if(pData == null || pData.length == 0)
			return false;

		boolean bResult = true;
		File oFile = new File(oFileName);
		OutputStream oFOS = null;
		try
		{
			oFOS = new FileOutputStream(oFile);
			oFOS.write(pData);
			oFOS.flush();
			oFOS.close();
		}
		catch(Exception er)
		{
			bResult = false;
			K_log.e(er.toString());
			try { if(oFOS != null) oFOS.close(); } catch (IOException e) { K_log.e(e.toString()); }
			if(oFile.exists())
				oFile.delete();
		}

		return bResult;
	}

	public static K3_CachedFile GetCachedMapTile(String sScaleName, Point oTileOffset, long cacheTableBeginTime)
	{
		K3_CachedFile cf = null;
		InputStream fis = null;

		try
		{
			// For scale "S" and offset (3,7) this reads <root>/OG/S/3.7.ogi.
			File oFile = new File(GetTilesFolder()+"/"+sScaleName, oTileOffset.x + "." + oTileOffset.y + ".ogi");
			if(!oFile.exists())
				return new K3_CachedFile(new byte[0], false);
			else
			{
				int iSize = (int) oFile.length();
				byte[] pData = new byte[iSize];
				
				long fileModifiedTime = oFile.lastModified();
				
				// Check the cache validation time (30 days).
				boolean isFileTimeValid = (fileModifiedTime > cacheTableBeginTime)
											&&
											((fileModifiedTime + 2592000000L) > Calendar.getInstance().getTimeInMillis());

				fis = new FileInputStream(oFile);
				// The single read must fill the whole buffer; a short read is treated like a
				// missing tile.
				if(iSize != fis.read(pData))
					return new K3_CachedFile(new byte[0], false);
				
				cf = new K3_CachedFile(pData, isFileTimeValid);
			}
		}
		catch(Exception er)
		{
			K_log.e(er.toString());
			return new K3_CachedFile(new byte[0], false);
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					K_log.e(e.toString());
				}	
			}
		}

		return cf;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; exceptions are swallowed.
	 */
	public static Bitmap FileToBitmap(String sFile)
	{
		Bitmap img = null;

		try
		{
			File oFile = new File(sFile);
			if(oFile.exists())
			{
				img = BitmapFactory.decodeFile(sFile);
			}
		}
		catch(Exception er)
		{

		}

		return img;
	}

	public static boolean BitmapToFile(String sRootPathFolder, Bitmap img, String sFile)
	{
		if(img == null)
			return false;

		try
		{
			// Convert the image to byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Lossless PNG bytes go through SaveBinary, so a failed write leaves no file and
			// returns false.
			img.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, baos);
			byte[] bitmapdata = baos.toByteArray();

			return SaveBinary(sRootPathFolder+"/"+sFile, bitmapdata);
		}
		catch(Exception er)
		{

		}

		return false;
	}

	public static String GetCachedCitiesFolder()
	{
		return m_FolderName+_CACHED_CITIES_;
	}
	public static String GetIconFolder()
	{
		return m_FolderName+_ICONS_;
	}
	public static String GetRegionsFolder()
	{
		return m_FolderName+_REGIONS_;
	}
	public static String GetScalesFolder()
	{
		return m_FolderName+_SCALES_;
	}
	public static String GetTilesFolder()
	{
		return m_FolderName+_TILES_;
	}

	public static void DeleteMapTile(String sScaleName, Point oTileOffset)
	{
		// Uses the same path scheme as GetCachedMapTile and StoreMapTile; deleting a missing tile
		// has no effect.
		File oFile = new File(GetTilesFolder()+"/"+sScaleName, oTileOffset.x + "." + oTileOffset.y + ".ogi");
		oFile.delete();
	}

	public static boolean StoreMapTile(String sScaleName, Point oTileOffset, byte[] pData)
	{
		// Rejected data is not written and returns false, the same result as a failed write.
		if(pData == null || pData.length == 0 || pData.length == 133 /*empty image size*/)
			return false;

		return SaveBinary(GetTilesFolder()+"/"+sScaleName+"/"+oTileOffset.x + "." + oTileOffset.y + ".ogi", pData);
	}

	public static void CreateScaleFolders(ArrayList<String> oFolders)
	{
		// One folder per scale name under the tiles folder, each with .nomedia, so StoreMapTile
		// has a folder to write into.
		for(int i=0; i<oFolders.size(); i++)
		{
			CreateDirectory(GetTilesFolder()+"/"+oFolders.get(i));
		}
	}

	//*********
	// CLEANUP MAP TILES FROM INTERNAL/EXTERNAL STORAGE.
	//**********
	
	private static void DeleteInternalStorage()
	{
		// Skipped when the path is unknown or equals the active root, so the active cache is never
		// removed here.
		if(m_InternalFolderName == null || m_InternalFolderName.length() == 0 || m_InternalFolderName.equals(m_FolderName))
			return;

		DeleteRecursive(new File(m_InternalFolderName));
	}

	private static void DeleteExternalStorage()
	{
		if(m_ExternalFolderName == null || m_ExternalFolderName.length() == 0 || m_ExternalFolderName.equals(m_FolderName))
			return;

		DeleteRecursive(new File(m_ExternalFolderName));
	}
	
	public static void DeleteRecursive(File oDir)
	{
	    // Depth-first, so each directory is already empty when its own delete runs; oDir itself is
	    // deleted too, and an unlistable directory keeps its children.
	    if (oDir.isDirectory())
	    {
	        File[] oChildren = oDir.listFiles();
	        if (oChildren != null)
	        {
	            for (File oChild : oChildren)
	                DeleteRecursive(oChild);
	        }
	    }

	    oDir.delete();
	}
	
	public static void ClearCache()
	{
		// Empties each scale folder but keeps the folders and their .nomedia, so tiles can be
		// stored again without recreating folders; files lying directly in the tiles folder stay.
		File oDirectories[] = new File(GetTilesFolder()+"/").listFiles();
		if(oDirectories == null)
			return;

		for(File oFolder: oDirectories)
		{
			if(oFolder.isDirectory())
			{
				DeleteDirectoryContent(oFolder.getAbsolutePath());
			}
		}
	}

	private static void DeleteDirectoryContent(String oAbsolutePath)
	{
		File oDir = new File(oAbsolutePath);
		if(!oDir.exists()) 
			return;

		File[] oFiles = oDir.listFiles();
		if(oFiles == null) 
			return; 

		for(File oFile: oFiles) 
		{
			if(oFile.isFile() && !oFile.getName().equalsIgnoreCase(".nomedia"))
				oFile.delete();
		}
	}
	
	//**********
	// EXTERNAL STORAGE - FILE MANAGER
	//**********
	
	public static void getAvailableStorages(Context oContext)
	{
		// Must run before either Set...AsPrimary call, which read both fields.
		m_InternalFolderName = GetPrimaryStorage(oContext);
		m_ExternalFolderName = GetSecondaryStorage(oContext);
	}

	private static String GetSecondaryStorage(Context oContext)
	{
		try
		{
			// getExternalFilesDirs lists the primary volume first and removable volumes after it;
			// only the second entry is used, and only when mounted.
			File[] oFilesDirs = oContext.getExternalFilesDirs(null);
			if(oFilesDirs != null && oFilesDirs.length > 1)
			{
				File oF = oFilesDirs[1];
				if(oF != null && (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getStorageState(oF))))
				{
					return oFilesDirs[1].getAbsolutePath();
				}

				return null;
			}

			return null;
		}catch(Exception er)
		{
			return null;
		}
	}

	private static String GetPrimaryStorage(Context oContext)
	{
		try
		{
			File[] oFilesDirs = oContext.getExternalFilesDirs(null);
			// Any failure here, including an unmounted or missing first entry or an exception,
			// falls back to the legacy path, so this never returns null.
			if(oFilesDirs != null && oFilesDirs.length > 0)
			{
				File oF = oFilesDirs[0];
				if(oF != null && (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getStorageState(oF))))
				{
					return oFilesDirs[0].getAbsolutePath();
				}

				return OldWay_GetStorage();
			}else
				return OldWay_GetStorage();
		}catch(Exception er)
		{
			return OldWay_GetStorage();
		}
	}

	private static String OldWay_GetStorage()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleCo/";
	}
	
	public static boolean ExistSDCard()
	{
		// Also true after SetExternalStorageAsPrimary copied the internal path into
		// m_ExternalFolderName.
		return (m_ExternalFolderName != null && m_ExternalFolderName.length() != 0);
	}

	public static long GetSDCardFreeSpace()
	{
		// Returns 0 with no card, the same value as a full card.
		if(ExistSDCard() == false)
			return 0;

		File oF = new File(m_ExternalFolderName);
		long lFileSize = oF.getUsableSpace();

		return lFileSize;
	}

	public static long GetInternalFreeSpace()
	{
		// Relies on getAvailableStorages having filled m_InternalFolderName first.
		File oF = new File(m_InternalFolderName);
		long lFileSize = oF.getUsableSpace();

		return lFileSize;
	}
}
