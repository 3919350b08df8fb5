/*
 * Stores and restores the selected layer as a type and an ID in the POI group of K_Storage. Save
 * writes both values, and Load reads them back with -1 as the default.
 */
package com.mirivo.bgmaps.K3;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;

public class SelectedLayer {
    public final static int Type_None = -1;
    public final static int Type_POI = 0;

    public final int Type;
    public final int ID;

    public SelectedLayer(int Type, int ID) {
        this.ID = ID;
        this.Type = Type;
    }

    public static SelectedLayer Load() {
        K_Storage store = new K_Storage();
        int type = store.GetInt(GroupName.POI,K_Storage.SELECTED_TYPE,Type_None);
        int id = store.GetInt(GroupName.POI,K_Storage.SELECTED_ID,Type_None);

        // Only a POI type keeps its stored ID. Type_None or any unknown type yields (-1, -1), so a
        // stale ID is never returned.
        switch (type) {
            case Type_None: return new SelectedLayer(Type_None,Type_None);
            case Type_POI: return new SelectedLayer(Type_POI,id);
            default: return new SelectedLayer(Type_None,Type_None);
        }
    }

    public void Save() {
        K_Storage storage = new K_Storage();
        storage.PutInt(GroupName.POI,K_Storage.SELECTED_TYPE,Type);
        storage.PutInt(GroupName.POI,K_Storage.SELECTED_ID,ID);
    }
}
