/*
 * Keeps the scales keyed by alias. They come from a binary cache file on external storage, and
 * from the data service when a newer version is asked for. Load reads the cache first, which sets
 * m_Version, and calls the service only if the requested version is higher. A service answer
 * replaces the map and rewrites the file, and then a folder is ensured for each alias. SaveBinary
 * writes the file format and LoadBinary reads it back.
 */
package com.mirivo.bgmaps.K3;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class K3_Scales extends HashMap<String, K3_Scale> {
    private static final String SCALES_FILENAME = "scales4.bin";        //Име на файла с базата данни от мащаби
    private static final long serialVersionUID = 1L;

    /**
     * Version of the data in the map. It is 0 when nothing valid was loaded, so any positive
     * requested version then triggers a service fetch.
     */
    private long m_Version = 0;                // версията на кешът

    /**
     * Replaces the whole map; a null or empty list (the service did not answer) leaves it as it
     * was and returns false. Otherwise the result is whether the cache file was written.
     */
    private boolean Set(long version, ArrayList<K3_Scale> lst) {
        if (lst == null || lst.isEmpty()) return false;
        clear();

        try {
            m_Version = version;
            for (K3_Scale scale : lst) {
                // Each service scale is stored twice: first the derived copy built with the
                // configured FakeScale, then the scale itself. If both aliases match, the real
                // scale wins because it is put last.
                K3_Scale fs = K3_Scale.FakeK3_Scale(scale, BGMapsApp.m_MapConfig.FakeScale);
                put(fs.Alias, fs);
                put(scale.Alias, scale);
            }

            // The result reflects only the file write; the map already holds the new scales even
            // when saving fails.
            return SaveBinary();
        } catch (Exception e) {
            K_log.e(e.toString());
            return false;
        }
    }

    private boolean LoadBinary() throws IOException {
        File f = new File(K_ExternalStorage.GetScalesFolder(), SCALES_FILENAME);
        if (!f.exists()) return false;

        clear();
        m_Version = 0;

        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];

            // A short read counts as a bad file: the map is emptied and the version reset to 0.
            if (data.length != in.read(data)) {
                clear();
                m_Version = 0;
                return false;
            }

            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.BIG_ENDIAN);

            // Reads the layout SaveBinary writes: an 8-byte version, a 4-byte count, then count
            // scales, each parsed from the buffer by the K3_Scale(ByteBuffer) constructor.
            m_Version = bb.getLong();
            int cnt = bb.getInt();

            for (int i = 0; i < cnt; i++) {
                K3_Scale s = new K3_Scale(bb);
                put(s.Alias, s);
            }

            return true;
        } catch (Exception e) {
            clear();
            m_Version = 0;
            K_log.e(e.toString());
        } finally {
            if (in != null) in.close();
        }

        return false;
    }

    //Изтрива кеш файла
    public boolean __DeleteFile() {
        try {
            File f = new File(K_ExternalStorage.GetScalesFolder(), SCALES_FILENAME);
            return f.delete();
        } catch (Exception e) {
            return false;
        }
    }

    //Записва заредените данни в базата данни, като отделен файл, името е записано в SCALES_FILENAME
    private boolean SaveBinary() throws IOException {
        File f = new File(K_ExternalStorage.GetScalesFolder(), SCALES_FILENAME);

        OutputStream out = null;
        try {
            out = new FileOutputStream(f);

            // Записва версията на кеша и броя мащаби в кеша
            ByteBuffer bb = ByteBuffer.allocate(12);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.putLong(m_Version);
            // The count is the full map size, derived entries from Set included, so LoadBinary
            // restores both kinds.
            bb.putInt(size());
            out.write(bb.array());

            // Записва данните от всеки мащаб
            for (String key : keySet()) {
                out.write(get(key).AsBytes());
            }

            out.flush();
            return true;
        } catch (Exception e) {
            K_log.e(e.toString());
        } finally {
            // Освобождаваме OutputStream
            if (out != null) out.close();
        }
        return false;
    }

    private boolean GetFromCache() {
        long dt = System.currentTimeMillis();
        try {
            super.clear();
            if (!LoadBinary()) {
                m_Version = 0;
                super.clear();
                return false;
            }
        } catch (Exception e) {
            m_Version = 0;
            K_log.e(e.toString());
            return false;
        }

        K_log.i("Зареждане на мащаби от кеша:" + (System.currentTimeMillis() - dt) + "ms.");
        return true;
    }

    private boolean GetFromService(long version) {
        long dt = System.currentTimeMillis();
        boolean r = Set(version, BGMapsApp.m_android_dataService.GetScales());
        K_log.i("Зареждане на мащаби от сървиса:" + (System.currentTimeMillis() - dt) + "ms.");
        return r;
    }

    public boolean Load(long version) {
        boolean cache = GetFromCache();
        // Example: with a cached version of 5, Load(7) asks the service, while Load(5) or Load(3)
        // keeps the cache alone.
        boolean service = version > m_Version ? GetFromService(version) : false;

        // Runs even when both sources failed; the map is then empty and the alias list passed on
        // is empty.
        CreateFolders();
        return cache || service;
    }

    public ArrayList<String> GetAliases() {
        ArrayList<String> ret = new ArrayList<>();
        for (String as : keySet()) {
            ret.add(as);
        }
        return ret;
    }

    //Сканира базата данни и създава папките за мащабите, ако вече не са създадени.
    public void CreateFolders() {
        //Подготвяме списък с имената на мащабите
        ArrayList<String> als = new ArrayList<>();
        for (String as : keySet()) {
            als.add(as);
        }

        try {
            K_ExternalStorage.CreateScaleFolders(als);
        } catch (Exception e) {
            e.printStackTrace();
            K_log.e(e.toString());
        }
    }
}
