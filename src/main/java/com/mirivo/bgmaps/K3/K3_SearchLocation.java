/*
 * Describes one search result as an Address-type BaseElement. It keeps its super type, type and
 * region name and type alongside the parent's fields and adds them to the Bundle the parent
 * builds.
 */
package com.mirivo.bgmaps.K3;

import android.os.Bundle;

import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;

// adr - Улица
// cross - Кръстовище
// poi - Обект / Интересна точка
// subcity - Населено място
public class K3_SearchLocation extends BaseElement {
    public final static String Type_Adr = "address";
    public final static String Type_Cross = "crossroad";

    public final static String SType_POI = "poi";
    public final static String SType_Adr = "adr";
    public final static String SType_City = "subcity";
    public final static String SType_Cross = "cross";

    private final String SuperType;
    private final String Type;
    private final String RegionName;
    private final String RegionType;

    public K3_SearchLocation(int ParentObjectID, String ParentObjectName, String ParentObjectLetter, K3_DPoint PostP,
                             String RegionName, String RegionType, String Index, String SuperType,
                             String Type, String Title, String FName) {
        super(ElementType.Address, ParentObjectID, Title, PostP, ParentObjectName, ParentObjectLetter, FName, Index);

        // Nulls become empty strings, so ToBundle2 never stores null under these four keys.
        this.SuperType = SuperType != null ? SuperType : "";
        this.Type = Type != null ? Type : "";
        this.RegionName = RegionName != null ? RegionName : "";
        this.RegionType = RegionType != null ? RegionType : "";
    }

    /**
     * Starts from the parent's Bundle and adds four string keys. A reader must look up the same
     * key names.
     */
    public Bundle ToBundle2() {
        Bundle b = super.ToBundle2();
        b.putString("RegionName", RegionName);
        b.putString("RegionType", RegionType);
        b.putString("SuperType", SuperType);
        b.putString("Type", Type);
        return b;
    }
}
