/*
 * Kinds of map element, which BaseElement stores and parses by name.
 */
package com.mirivo.bgmaps.ObjectsBase;

public enum ElementType {
    Undefined,
    Link,
    Address,
    POI,
    MyCityComplaint,
    MyCityMessage,
    RoutePoint,
    POI_Extended,
    Divider
}
