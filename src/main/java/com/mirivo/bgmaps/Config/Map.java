/*
 * Loads the map display settings (zoom percent, scale factor and two cache flags) from storage as
 * soon as it is constructed, and writes all four back on Save. ClearStoredData resets every field
 * to its default and saves at once. The zoom default comes from the caller and is kept so that a
 * reset can restore it.
 */
package com.mirivo.bgmaps.Config;

public class Map {

		private final boolean DefaultDontCache = false;

		private final static Double DefaultFakeScale = 1.5;
		private final boolean DefaultSDCardCache = true;

		private final int DefaultZoom;


		private static final String ZOOM = "ZOOM";

		private final static String FAKESCALE     = "FAKESCALE";

		private static final String DONTCACHE     = "DONTCACHE";  //Да се кешират ли TumbImage-и в SDCard Cache

		private static final String SDCARDCACHE  = "SDCARDCACHE";

	public int ZoomPercent;
	public double FakeScale;
	public boolean DontCache;
	public boolean SDCardCache;


		public Map(int defaultZoom) {
			DefaultZoom = defaultZoom;
			K_Storage stor = new K_Storage();
			ZoomPercent = stor.GetInt(GroupName.Map, ZOOM, defaultZoom);
			// Read as fixed-point, so the stored form of 1.5 is 1500000 under the key
			// "Map.FAKESCALE".
			FakeScale = stor.GetDouble(GroupName.Map, FAKESCALE, DefaultFakeScale);
			DontCache = stor.GetBoolean(GroupName.Map, DONTCACHE, DefaultDontCache);
			SDCardCache = stor.GetBoolean(GroupName.Map, SDCARDCACHE, DefaultSDCardCache);
		}

		public void Save() {
			// A fresh K_Storage opens the same preferences file, so no instance needs to be kept
			// between the constructor and Save.
			K_Storage m_stor = new K_Storage();

			m_stor.PutInt(GroupName.Map, ZOOM, ZoomPercent);
			m_stor.PutDouble(GroupName.Map, FAKESCALE, FakeScale);
			m_stor.PutBoolean(GroupName.Map, DONTCACHE, DontCache);
			m_stor.PutBoolean(GroupName.Map, SDCARDCACHE, SDCardCache);
		}


	public void ClearStoredData() {
			ZoomPercent = DefaultZoom;
			FakeScale = DefaultFakeScale;
			DontCache = DefaultDontCache;
			SDCardCache = DefaultSDCardCache;

			Save();
		}

}
