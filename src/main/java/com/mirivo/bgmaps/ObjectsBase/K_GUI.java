/*
 * Contract for elements that serialise to a Bundle and answer proximity tests.
 */
package com.mirivo.bgmaps.ObjectsBase;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;

interface K_GUI {

    public Bundle ToBundle2();

    public boolean InsideDistance(K3_DPoint x, double distance);
}
