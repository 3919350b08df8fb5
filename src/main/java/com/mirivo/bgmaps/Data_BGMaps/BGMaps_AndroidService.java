/*
 * Client for a set of web-service endpoints. Each public method builds a GET URL from m_BaseURL,
 * an endpoint path and query parameters. It then hands the URL to Base_Get, Download_Image or
 * Base_Get_Image, which call Service_Android_LowLevel with retries and turn the response into
 * typed objects through XmlParser or bitmap decoding. Session state is the PrivateID and m_key
 * pair, set by SetPrivateID and cleared by ClearPrivateID; most requests append PrivateID and code
 * coordinates with a Xoror built from m_key, so SetPrivateID should run before those calls. Init,
 * register and password-recovery calls instead code their secrets with a key derived from a fresh
 * per-call value. Failures are logged and surface as null, an empty collection, false or -1,
 * depending on the method.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.mirivo.bgmaps.Definitions.ServiceResponse;
import com.mirivo.bgmaps.Definitions.tag;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_DeviceInfo;
import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K3_SearchLocation;
import com.mirivo.bgmaps.K3.Parse;
import com.mirivo.bgmaps.K3.Transformations;
import com.mirivo.bgmaps.MapEngine.MapTile;
import com.mirivo.bgmaps.MapEngine.MapTileRaw;
import com.mirivo.bgmaps.POI.ListsContainer;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.K3_HyperLink;
import com.mirivo.bgmaps.profile.LoggedUser;
import com.mirivo.bgmaps.routing.CarResult;
import com.mirivo.bgmaps.routing.PublicRouteResult;
import com.mirivo.bgmaps.routing.RouteParams;
import com.mirivo.bgmaps.routing.RoutePoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BGMaps_AndroidService {
    /**
     * Performs the actual HTTP requests; it is created once in the constructor and shared by every
     * call made through this instance.
     */
    private final Service_Android_LowLevel m_android_service_lowlevel;
    /**
     * Prefix for every endpoint URL; paths such as "search.asmx/FindNearest" are appended with no
     * separator in between, so the value must end with the path separator.
     */
    private final String m_BaseURL;
    /**
     * Number of attempts made by Base_Get (through its four-argument overload), Download_Image,
     * Base_Get_Image and GetRegions2 before giving up; with 3, a request that throws every time is
     * tried three times and then reported as a failure.
     */
    private final int RETRY_LIMIT = 3;
    /**
     * Passed as the dbg_scale argument of Base_Get by every caller except StoreInaccuracyReport2;
     * Base_Get never reads that argument.
     */
    private static final String m_fakeArgument = "";
    /**
     * Method name used only in the log messages written for GetMyLinks.
     */
    private final String __GetMyLinks__ = "GetMyLinks";
    /**
     * Session identifier appended to most request URLs; it is empty until SetPrivateID runs and is
     * reset to empty by ClearPrivateID.
     */
    private String PrivateID = "";
    /**
     * Session key given to each Xoror used for coordinate and password coding and to
     * XmlParser.Parse for every response; it stays null until SetPrivateID or ClearPrivateID
     * assigns it.
     */
    private byte[] m_key;

    public BGMaps_AndroidService(String baseUrl) {
        this.m_BaseURL = baseUrl;
        // The low-level client is built here so every request of this instance goes through the
        // same object.
        m_android_service_lowlevel = new Service_Android_LowLevel();
    }

    public void SetPrivateID(String pid, byte[] key, byte[] vector) {
        // The key array is kept by reference, so later changes to the caller's array also change
        // how this instance codes and parses.
        PrivateID = pid;

        m_key = key;
    }

    public void ClearPrivateID() {
        PrivateID = "";
        // m_key is replaced by a new 16-byte array rather than set to null, so later Xoror and
        // XmlParser calls still receive an array.
        m_key = new byte[16];
    }

    /**
     * Resolves a shared link key into its key/value fields. Base_Get parses the server reply; its
     * X and Y entries come back coded, are decoded with a Xoror built from m_key and the reply's
     * own LinkKey value, and are written back in Double2String form. A null or empty reply, a
     * missing X or Y, or any exception while decoding yields an empty map, never null and never a
     * half-converted map.
     */
    public LinkedHashMap<String, String> GetObjectFromLinkKey(String lnk_key) {
        LinkedHashMap<String, String> obj = null;
        String url = m_BaseURL + "getlink.asmx/Get?PrivateID=" + PrivateID + "&linkKey=" + lnk_key;

        obj = (LinkedHashMap<String, String>) Base_Get(url, "GetLinkByLinkKey", tag.tag_K3_KeyValueList, m_fakeArgument);
        if (obj == null || obj.isEmpty()) return new LinkedHashMap<String,String>();
        try {
            String linkkey = obj.get("LinkKey");
            // The decoding key combines the session key with the LinkKey field returned by the
            // server, not with the lnk_key argument.
            Xoror xoror_linkkey = new Xoror(m_key, linkkey);
            String x_code = obj.get("X");
            if (x_code == null) return new LinkedHashMap<String, String>();
            double x = xoror_linkkey.DecodeDouble(x_code);
            // Removing before putting moves the entry to the end of the LinkedHashMap's insertion
            // order: a reply ordered LinkKey, X, Y, Name ends up ordered LinkKey, Name, X, Y.
            obj.remove("X");
            obj.put("X", K3_DPoint.Double2String(x));

            String y_code = obj.get("Y");
            if (y_code == null) return new LinkedHashMap<String, String>();
            double y = xoror_linkkey.DecodeDouble(y_code);
            obj.remove("Y");
            obj.put("Y", K3_DPoint.Double2String(y));
        } catch (Exception ex) {
            return new LinkedHashMap<String, String>();
        }
        return obj;
    }

    /**
     * InitService.asmx/InitBG
     */
    public K3_InitInfo InitServiceBG(K3_DeviceInfo deviceInfo, String Login, String Password) {
        // Each call gets a fresh value. The password is coded with a key derived from it through
        // Xoror.GetStrangeKey, and the value itself is sent as the sender parameter, so the
        // session key is not needed here.
        String strange = Xoror.GenerateStrange();
        Xoror xoror = new Xoror(Xoror.GetStrangeKey(strange));
        // Every device field and the login are Uri-encoded. The password is first coded and then
        // encoded, so the characters CodeString produces reach the query string intact.
        String url = m_BaseURL + "InitService.asmx/InitBG?os=" + Uri.encode(deviceInfo.os)
                + "&deviceType=" + Uri.encode(deviceInfo.deviceType)
                + "&deviceManifacturer=" + Uri.encode(deviceInfo.deviceManifacturer)
                + "&deviceID=" + Uri.encode(deviceInfo.deviceID)
                + "&applicationName=" + Uri.encode(deviceInfo.applicationName)
                + "&applicationVersion=" + Uri.encode(deviceInfo.applicationVersion)
                + "&email=" + Uri.encode(Login)
                + "&password=" + Uri.encode(xoror.CodeString(Password))
                + "&sender=" + Uri.encode(strange);

        // Returns null when all RETRY_LIMIT attempts throw.
        return (K3_InitInfo) Base_Get(url, "InitServiceBG", tag.tag_K3_InitInfo, m_fakeArgument);
    }

    /**
     * InitService.asmx/InitDummy
     */
    public K3_InitInfo InitServiceAnonymous(K3_DeviceInfo deviceInfo) {

        // A sender value is generated and sent even though nothing in this request is coded with
        // it.
        String strange = Xoror.GenerateStrange();
        String url = m_BaseURL + "InitService.asmx/InitDummy?os=" + Uri.encode(deviceInfo.os) +
                "&deviceType=" + Uri.encode(deviceInfo.deviceType) +
                "&deviceManifacturer=" + Uri.encode(deviceInfo.deviceManifacturer) +
                "&deviceID=" + Uri.encode(deviceInfo.deviceID) +
                "&applicationName=" + Uri.encode(deviceInfo.applicationName) +
                "&applicationVersion=" + Uri.encode(deviceInfo.applicationVersion)
                + "&sender=" + Uri.encode(strange);

        return (K3_InitInfo) Base_Get(url, "InitServiceDummy", tag.tag_K3_InitInfo, m_fakeArgument);
    }

    /**
     * InitService.asmx/Register
     */
    public String RegisterBG(String deviceID, String email, String password, String firstName, String lastName,
                             String phone) {
        // Password and phone number are both coded with the per-call key; names, e-mail and device
        // ID are only URL-encoded.
        String strange = Xoror.GenerateStrange();
        Xoror xoror = new Xoror(Xoror.GetStrangeKey(strange));
        String url = m_BaseURL + "InitService.asmx/Register" + "?" + "deviceID=" + Uri.encode(deviceID) + "&email=" + Uri.encode(email)
                + "&password=" + Uri.encode(xoror.CodeString(password)) + "&firstName=" + Uri.encode(firstName)
                + "&lastName=" + Uri.encode(lastName) + "&phoneNumber=" + Uri.encode(xoror.CodeString(phone))
                + "&sender=" + Uri.encode(strange);

        // Returns whatever XmlParser yields for tag_K3_String, or null after three failed
        // attempts.
        return (String) Base_Get(url, "Register", tag.tag_K3_String, m_fakeArgument);
    }

    /**
     * profiles.asmx/GetProfile Взима данни за профил и ги назначава на Logged user
     *
     * @param logged_user обект user
     */
    public boolean GetProfileFromBGMAPS(LoggedUser logged_user) {
        boolean success = false;
        String url = m_BaseURL + "profiles.asmx/GetProfile" + "?" + "PrivateID=" + PrivateID;
        // result is null when every attempt fails and is passed to SetDetails unchanged; the
        // returned flag comes entirely from SetDetails.
        LinkedHashMap<String, String> result = (LinkedHashMap<String, String>) Base_Get(url, "getProfile", tag.tag_K3_KeyValueList, m_fakeArgument);
        // post changes to logged user
        success = logged_user.SetDetails(result);

        return success;
    }

    /**
     * profiles.asmx/SetProfile Качва данни за профил
     *
     * @param logged_user обект user
     */
    public boolean SetProfileBG(LoggedUser logged_user) {
        // Names and phone are only URL-encoded here, unlike RegisterBG, where the phone is coded.
        String url = m_BaseURL + "profiles.asmx/SetProfile?PrivateID=" + PrivateID + "&name=" + Uri.encode(logged_user.GetFirstName()) + "&familia=" +
                Uri.encode(logged_user.GetLastName()) + "&phone=" + Uri.encode(logged_user.GetPhone());

        // Boolean.TRUE.equals turns a null result (all attempts failed) into false without a cast.
        boolean success = Boolean.TRUE.equals(Base_Get(url, "setProfile", tag.tag_K3_boolean, m_fakeArgument));
        return success;
    }

    /**
     * InitService.asmx/RecoveryPassword
     */
    public String LostPassword(String DeviceID, String email, String newPassword) {
        // Same per-call scheme as InitServiceBG: the new password is coded with a key derived from
        // a fresh value, and that value is sent as sender.
        String strange = Xoror.GenerateStrange();
        Xoror xoror = new Xoror(Xoror.GetStrangeKey(strange));
        String url = m_BaseURL + "InitService.asmx/RecoveryPassword?deviceID=" + Uri.encode(DeviceID)
                + "&email=" + Uri.encode(email)
                + "&newpassword=" + Uri.encode(xoror.CodeString(newPassword))
                + "&sender=" + Uri.encode(strange);

        return (String) Base_Get(url, "RecoveryPassword", tag.tag_K3_String, m_fakeArgument);
    }

    /**
     * InitService.asmx/ChangePassword
     */
    public String ChangePassword(String DeviceID, String email, String oldPassword, String newPassword) {
        // Unlike the other password calls, coding uses the session key m_key and the request
        // carries PrivateID, so a session must already be installed through SetPrivateID.
        Xoror xoror = new Xoror(m_key);
        String url = m_BaseURL + "InitService.asmx/ChangePassword?PrivateID=" + PrivateID +
                "&deviceID=" + Uri.encode(DeviceID)
                + "&email=" + Uri.encode(email)
                + "&oldpassword=" + Uri.encode(xoror.CodeString(oldPassword))
                + "&newpassword=" + Uri.encode(xoror.CodeString(newPassword));

        return (String) Base_Get(url, "ChangePassword", tag.tag_K3_String, m_fakeArgument);
    }

    public K3_Address GetNearestAddressByPosition2(K3_DPoint p, String ScaleAlias) {
        Xoror xoror = new Xoror(m_key);
        // Both coordinates are coded with the session key; the result is null if all three
        // attempts throw.
        String url = m_BaseURL + "search.asmx/FindNearest?PrivateID=" +
                PrivateID + "&x=" + xoror.CodeDouble(p.X) + "&y=" + xoror.CodeDouble(p.Y) + "&scale=" + ScaleAlias;
        return (K3_Address) Base_Get(url, "FindNearest", tag.tag_K3_FindNearestAddress, m_fakeArgument);
    }

    /**
     * reports.asmx/Inaccuracy
     *
     * @param center     - Центъра на текущо отворената карта
     * @param screensize - размера на текущо отворената карта
     * @param scale      - текущо зададения мащаб
     * @param streetname - име на улица
     * @param locality   - град
     * @param message    - съобщение
     * @param email      - имейл на подадащия репорта
     * @param p          - съотвентата точка от изображението
     */
    public int StoreInaccuracyReport2(String s, K3_DPoint center, android.graphics.Point screensize, String scale,
                                      String streetname, String locality, String message, String email, K3_DPoint p) {
        // One Xoror instance codes both the map centre and the reported point.
        Xoror xoror_inacuracy = new Xoror(m_key);
        String url = m_BaseURL + "reports.asmx/Inaccuracy?PrivateID=" + PrivateID
                + "&s=" + s
                + "&cx=" + xoror_inacuracy.CodeDouble(center.X) + "&cy=" + xoror_inacuracy.CodeDouble(center.Y)
                + "&w=" + screensize.x + "&h=" + screensize.y
                + "&r=" + scale
                + "&st=" + Uri.encode(streetname)
                + "&ls=" + Uri.encode(locality)
                + "&msg=" + Uri.encode(message)
                + "&em=" + Uri.encode(email)
                + "&x=" + xoror_inacuracy.CodeDouble(p.X) + "&y=" + xoror_inacuracy.CodeDouble(p.Y);
        Integer res = (Integer) Base_Get(url, "ReportInaccuracy", tag.tag_K3_Int, scale);
        // -1 signals that Base_Get returned null because every attempt failed.
        return res != null ? res : -1;
    }

    /**
     * POIs.asmx/GetMyPOIs
     *
     * @return ArrayList от POI_Extended, който съдържат Header, Описание и координати от тип K3_DPoint
     */
    public ArrayList<POI_Extended> GetMyPOIs(int count, int page) {
        String methodName = "GetMyPOIs";
        // count and page select one page of the user's POIs; on failure the result is null, not an
        // empty list.
        String url = m_BaseURL + "POIs.asmx/" + methodName + "?PrivateID=" + PrivateID + "&count=" + count + "&page=" + page;
        ArrayList<POI_Extended> ret = (ArrayList<POI_Extended>) Base_Get(url, methodName, tag.tag_POIs, m_fakeArgument);
        return ret;
    }

    /**
     * Download icon of POI category
     */
    public byte[] GetPOIIcon(int id, boolean isBigger) {
        byte[] bmp_data = null;
        // The size choice is sent as 1 for the larger icon and 0 otherwise.
        int flag = isBigger ? 1 : 0;
        String url_bigPic = m_BaseURL + "pois.asmx/GetLogo?PrivateID=" + PrivateID + "&CategoryId=" + id + "&flag=" + flag;
        try {
            // Download_Image already catches exceptions on each attempt and returns null after
            // RETRY_LIMIT failures, so a null result here means no bytes were obtained.
            bmp_data = Download_Image(url_bigPic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bmp_data;
    }

    public CarResult GetCarRoute(RouteParams params) {
        // Invalid parameters short-circuit to CarResult.Invalid() with no network request.
        if (RouteParams.InvalidParams(params))
            return CarResult.Invalid();

        Xoror xoror = new Xoror(m_key);
        // Start and end coordinates are coded with the session key; the place names are only
        // URL-encoded.
        String url = m_BaseURL + "autoroute.asmx/GetRoute?privateId=" + PrivateID +
                "&startX=" + xoror.CodeDouble(params.Begin.Point.X) + "&startY=" + xoror.CodeDouble(params.Begin.Point.Y) +
                "&startName=" + Uri.encode(params.Begin.Name) +
                "&endX=" + xoror.CodeDouble(params.End.Point.X) + "&endY=" + xoror.CodeDouble(params.End.Point.Y) +
                "&endName=" + Uri.encode(params.End.Name) +
                "&fast=" + params.Fast +
                "&passclosed=" + params.PassClosed;

        // Null when all attempts fail, which differs from the Invalid() result for bad input, so
        // callers must handle both.
        return (CarResult) Base_Get(url, "GetCarRoute", tag.tag_K3_GetAutoRoute, m_fakeArgument);

    }

    public PublicRouteResult GetPublicRoute(RouteParams params) {
        // Same guard as GetCarRoute: bad parameters give PublicRouteResult.Invalid() without a
        // request.
        if (RouteParams.InvalidParams(params))
            return PublicRouteResult.Invalid();

        Xoror xoror = new Xoror(m_key);
        // Uses the same coded-coordinate layout as GetCarRoute; MinTransfers and MaxTransfers are
        // sent as min and max.
        String url = m_BaseURL + "CityTransportRouting.asmx/GetRoute?privateId=" + PrivateID +
                "&startX=" + xoror.CodeDouble(params.Begin.Point.X) + "&startY=" + xoror.CodeDouble(params.Begin.Point.Y) +
                "&startName=" + Uri.encode(params.Begin.Name) +
                "&endX=" + xoror.CodeDouble(params.End.Point.X) + "&endY=" + xoror.CodeDouble(params.End.Point.Y) +
                "&endName=" + Uri.encode(params.End.Name) +
                "&min=" + params.MinTransfers +
                "&max=" + params.MaxTransfers;

        // Null after three failed attempts.
        return (PublicRouteResult) Base_Get(url, "GetPublicRoute", tag.tag_K3_GetCityTransportRoute, m_fakeArgument);

    }


    public ArrayList<K3_HyperLink> GetMyLinks(int count, int page) {
        ArrayList<K3_HyperLink> links;

        // Paged like GetMyPOIs; the list is null after three failed attempts.
        String url = m_BaseURL + "links.asmx/GetMyLinks?PrivateID=" + PrivateID + "&count=" + count + "&page=" + page;

        links = (ArrayList<K3_HyperLink>) Base_Get(url, __GetMyLinks__, tag.tag_K3_GetMyLinks, m_fakeArgument);

        return links;
    }

    public String NewLink2(K3_HyperLink link) {
        Xoror xoror = new Xoror(m_key);

        // Header and description are URL-encoded, the location is coded with the session key, and
        // the aliases and Anonymous flag are appended in their string form.
        String lnk = m_BaseURL + "links.asmx/NewLinks?" +
                "PrivateID=" + PrivateID + "&scaleAlias=" + link.ScaleAlias +
                "&regionAlias=" + link.RegionAlias + "&header=" + Uri.encode(link.Header) + "&description=" + Uri.encode(link.Description) +
                "&x=" + xoror.CodeDouble(link.Location.X) + "&y=" + xoror.CodeDouble(link.Location.Y) + "&anonymous=" + link.Anonymous;

        return (String) Base_Get(lnk, "NewLinks", tag.tag_K3_String, m_fakeArgument);
    }

    public boolean EditLink2(K3_HyperLink link) {
        String url = "";
        boolean success = false;

        Xoror xoror = new Xoror(m_key);
        // Same fields as NewLink2, except that link.Key names the link to change and Anonymous is
        // not sent.
        url = m_BaseURL + "links.asmx/EditLinks?" +
                "PrivateID=" + PrivateID + "&scaleAlias=" + link.ScaleAlias +
                "&link_key=" + link.Key +
                "&regionAlias=" + link.RegionAlias + "&header=" + Uri.encode(link.Header) + "&description=" + Uri.encode(link.Description) +
                "&x=" + xoror.CodeDouble(link.Location.X) + "&y=" + xoror.CodeDouble(link.Location.Y);

        success = Boolean.TRUE.equals(Base_Get(url, "EditLink", tag.tag_K3_boolean, m_fakeArgument));
        return success;
    }

    public boolean EditMyPOI(POI_Extended p) {
        String url = "";
        boolean success = false;
        Xoror xoror = new Xoror(m_key);
        // The POI is identified by p.Id. Header, description and external link are URL-encoded and
        // the location is coded with the session key.
        url = m_BaseURL + "pois.asmx/EditMyPOI?" +
                "PrivateID=" + PrivateID + "&poiID=" + p.Id + "&CategoryID=" + p.CategoryId + "&header=" + Uri.encode(p.Header) +
                "&description=" + Uri.encode(p.Description) + "&link=" + Uri.encode(p.ExternalLink) +
                "&x=" + xoror.CodeDouble(p.Location.X) + "&y=" + xoror.CodeDouble(p.Location.Y);

        // True only for a Boolean.TRUE reply; a failed request yields false.
        success = Boolean.TRUE.equals(Base_Get(url, "EditMyPOI", tag.tag_K3_boolean, m_fakeArgument));

        return success;
    }

    public void DeleteMyPOI(int id) {
        String methodName = "pois.DeleteMyPOI";
        String url = m_BaseURL + "POIs.asmx/DeleteMyPOI?PrivateID=" + PrivateID
                + "&poiID=" + id;
        // The server reply is discarded, so a failed delete shows up only in the log.
        Base_Get(url, methodName, tag.tag_K3_boolean, m_fakeArgument);
    }


    public boolean DeleteLink(String link_key) {
        String methodName = "links.DeleteLinks";
        String url = m_BaseURL + "Links.asmx/DeleteLinks?PrivateID=" + PrivateID
                + "&link_key=" + link_key;
        // Returns false both when the server answers false and when every attempt throws.
        return Boolean.TRUE.equals(Base_Get(url, methodName, tag.tag_K3_boolean, m_fakeArgument));
    }


    /**
     * SEARCH - Suggest
     *
     * @param regionAlias region to search in
     * @param data        text typed so far
     * @param limit       maximum number of results
     * @return suggestions, never null
     */

    public ArrayList<String> FindSuggest(String regionAlias, String data, int limit) {
        // Both arguments are trimmed before encoding, so null for either throws
        // NullPointerException here, before any request is made.
        regionAlias = regionAlias.trim();
        data = data.trim();

        String methodName = "FindSuggest";
        String url =
                m_BaseURL + "searchone.asmx/FindSuggest?PrivateID=" + PrivateID +
                        "&regionAlias=" + Uri.encode(regionAlias) +
                        "&data=" + Uri.encode(data) +
                        "&ResultsLimit=" + limit;
        ArrayList<String> ar = (ArrayList<String>) Base_Get(url, methodName, tag.tag_K3_ArrayListString, m_fakeArgument);
        // A null result after failed attempts becomes an empty list to keep the never-null
        // contract.
        if (ar == null) return new ArrayList<String>();
        return ar;
    }

    /**
     * SEARCH - Suggest cities by the typed name; never null.
     */
    public ArrayList<String> FindCitySuggest(String city, int limit) {
        String methodName = "FindCitySuggest";
        String url =
                m_BaseURL + "searchone.asmx/FindCitySuggest?PrivateID=" + PrivateID +
                        "&city=" + Uri.encode(city.trim()) +
                        "&ResultsLimit=" + limit;
        ArrayList<String> ar = (ArrayList<String>) Base_Get(url, methodName, tag.tag_K3_ArrayListString, m_fakeArgument);
        if (ar == null) return new ArrayList<String>();
        return ar;
    }

    /**
     * SEARCH - Suggest addresses in the named city by the typed text; never null.
     */
    public ArrayList<String> FindAddressSuggest(String city, String data, int limit) {
        String methodName = "FindAddressSuggest";
        String url =
                m_BaseURL + "searchone.asmx/FindAddressSuggest?PrivateID=" + PrivateID +
                        "&city=" + Uri.encode(city.trim()) +
                        "&data=" + Uri.encode(data.trim()) +
                        "&ResultsLimit=" + limit;
        ArrayList<String> ar = (ArrayList<String>) Base_Get(url, methodName, tag.tag_K3_ArrayListString, m_fakeArgument);
        if (ar == null) return new ArrayList<String>();
        return ar;
    }

    /**
     * Търси адреси и връща ArrayList от K3_SearchLocation.
     */
    public ArrayList<K3_SearchLocation> FindAddress(String nameRegion, String data, int limit) {
        //prepare a String
        data = data.trim();

        String methodName = "FindAddress";
        // Unlike the suggest calls, nameRegion is encoded but not trimmed; only data was trimmed
        // above.
        String url =
                m_BaseURL + "searchone.asmx/Find" + "?" +
                        "PrivateID=" + PrivateID +
                        "&nameRegion=" + Uri.encode(nameRegion) +
                        "&data=" + Uri.encode(data) +
                        "&ResultsLimit=" + limit;


        ArrayList<K3_SearchLocation> ar = (ArrayList<K3_SearchLocation>) Base_Get(url, methodName, tag.tag_K3_FindAddress, m_fakeArgument);
        // A null reply becomes an empty list, so FindAddressForRoute can loop without a null
        // check.
        if (ar == null) return new ArrayList<K3_SearchLocation>();
        return ar;
    }

    public ArrayList<RoutePoint> FindAddressForRoute(String nameRegion, String data, int limit) {
        // FindAddress never returns null, so an empty search simply yields an empty list of route
        // points.
        ArrayList<K3_SearchLocation> points = FindAddress(nameRegion, data, limit);
        ArrayList<RoutePoint> route_points = new ArrayList<RoutePoint>();

        for (int i = 0; i < points.size(); i++) {
            K3_SearchLocation u = points.get(i);
            // The label joins header and description with a comma and a space: header "Main St 5"
            // and description "Center" give "Main St 5, Center".
            RoutePoint tp = new RoutePoint(u.Location, u.Header + ", " + u.Description, true);
            route_points.add(tp);
        }
        return route_points;
    }

    /**
     * POIs.asmx/SendPOI
     */
    public int SendPOI(POI_Extended p) {
        String url = "";
        int success = 0;
        Xoror xoror = new Xoror(m_key);
        // Category, header, description and link go as in EditMyPOI, but no poiID is sent.
        url = m_BaseURL + "POIs.asmx/SendPOI" + "?" +
                "PrivateID=" + PrivateID + "&CategoryID=" + p.CategoryId + "&header=" + Uri.encode(p.Header) +
                "&description=" + Uri.encode(p.Description) + "&link=" + Uri.encode(p.ExternalLink) +
                "&x=" + xoror.CodeDouble(p.Location.X) + "&y=" + xoror.CodeDouble(p.Location.Y);

        Integer res = (Integer) Base_Get(url, "SendPOI", tag.tag_K3_Int, m_fakeArgument);
        // -1 stands for a null result from Base_Get.
        success = res != null ? res : -1;

        return success;
    }

    /**
     * Sends a city complaint at a point; a result below 1 means failure.
     */
    public int MyCityAddComplaintPoi(String regionAlias, String header, String message, K3_DPoint p) {
        Xoror xoror = new Xoror(m_key);
        // Region, header and message are URL-encoded; the point is coded with the session key.
        String url = m_BaseURL + "MyCity.asmx/AddComplaintPoi" + "?" +
                "PrivateID=" + PrivateID + "&regionAlias=" + Uri.encode(regionAlias) +
                "&header=" + Uri.encode(header) + "&message=" + Uri.encode(message) +
                "&x=" + xoror.CodeDouble(p.X) + "&y=" + xoror.CodeDouble(p.Y);

        Integer res = (Integer) Base_Get(url, "MyCityAddComplaintPoi", tag.tag_K3_Int, m_fakeArgument);
        // The -1 for a null result also falls under the below-1 failure rule.
        return res != null ? res : -1;
    }

    /**
     * GetInformation.asmx/GetScales
     *
     * @return parsed scales, never null
     */
    public ArrayList<K3_Scale> GetScales() {
        String url = m_BaseURL + "GetInformation.asmx/GetScales" + "?" + "PrivateID=" + PrivateID;
        // The server sends scales as strings, and each is turned into a K3_Scale in the same
        // order.
        ArrayList<String> scales_in_string = (ArrayList<String>) Base_Get(url, "GetScales", tag.tag_K3_ArrayListString, m_fakeArgument);
        ArrayList<K3_Scale> K3_scales = new ArrayList<K3_Scale>();
        // After failed attempts an empty list is returned.
        if (scales_in_string == null) return K3_scales;
        // Parse strings to objects
        for (int i = 0; i < scales_in_string.size(); i++) {
            String u = scales_in_string.get(i);
            // The value String2K3_Scale returns is added without a check.
            K3_Scale k3_scale = Parse.String2K3_Scale(u);
            K3_scales.add(k3_scale);
        }
        return K3_scales;
    }

    public byte[] DownloadMapTile(android.graphics.Point p, String ScaleAlias) {
        // Fetches the same GetTile URL as GetMapTile but returns the raw bytes without decoding;
        // null after three attempts that throw.
        String url = m_BaseURL + "GetInformation.asmx/GetTile" + "?" + "PrivateID=" + PrivateID + "&x=" + p.x + "&y=" + p.y + "&ScaleAlias=" + ScaleAlias;

        return Download_Image(url);
    }

    public MapTileRaw GetMapTile(android.graphics.Point p, String ScaleAlias) {
        String url = m_BaseURL + "GetInformation.asmx/GetTile" + "?" + "PrivateID=" + PrivateID
                + "&x=" + p.x + "&y=" + p.y + "&ScaleAlias=" + ScaleAlias;
        // The Point is both sent as tile coordinates and stored in the resulting MapTile.
        return (MapTileRaw) Base_Get_Image(url, "GetMapTile", false, tag.tag_MapTile, p);
    }

    /**
     * Tries _get_png up to RETRY_LIMIT times. The first call that does not throw ends the loop,
     * and its result is returned even if it is null or empty; only a thrown exception causes
     * another attempt. With RETRY_LIMIT 3, three exceptions in a row log three errors and return
     * null.
     */
    private byte[] Download_Image(String url) {
        byte[] bmp_data = null;
        int error_attempts = 1;
        while (error_attempts <= RETRY_LIMIT) {
            try {
                bmp_data = m_android_service_lowlevel._get_png(url);
                return bmp_data;
            } catch (Exception ex) {
                // The logged count is one-based here, so the first failure reads "after 1
                // attempts".
                K_log.e("Exception in android Service: Download_Image after " + error_attempts + " attempts! Exception = " + ex.toString());
            }
            error_attempts++;
        }
        return null;
    }

    /* Method for downloading images.
     * Returns Object; in tile mode it is a MapTileRaw.
     * */
    private Object Base_Get_Image(String url, String methodName, boolean has_server_bug, int MODE_TYPE, android.graphics.Point p) {

        byte[] array_of_bytes;

        // Retries only on exceptions, like Download_Image, but null or empty data returns null at
        // once instead of being retried.
        int error_attempts = 1;

        while (error_attempts <= RETRY_LIMIT) {
            try {
                array_of_bytes = m_android_service_lowlevel._get_png(url);

                // ASSIGN RESULT OBJECT
                if ((array_of_bytes == null || array_of_bytes.length == 0)) {
                    return null;
                } else {
                    switch (MODE_TYPE) {
                        // For tiles, the bytes are decoded with BitmapFactory and wrapped in a
                        // MapTile at point p. An exception thrown while decoding or building the
                        // tile falls to the catch below and triggers another attempt.
                        case tag.tag_MapTile:
                            // 1. decode image into bitmap;
                            // 2. Form MapTile and return it!
                            MapTile tile = new MapTile(p, BitmapFactory.decodeByteArray(array_of_bytes, 0, array_of_bytes.length));
                            // The raw bytes are kept beside the decoded tile.
                            return new MapTileRaw(tile, array_of_bytes);
                        default:
                            // Any MODE_TYPE other than tag_MapTile yields null, even when bytes
                            // were downloaded.
                            return null;
                    }
                }

            } catch (Exception ex) {
                K_log.e("Exception in android Service: img: " + methodName + " after " + error_attempts + " attempts! Exception = " + ex.toString());
            }
            error_attempts++;
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //										POI METHODS
    ////////////////////////////////////////////////////////////////////////////
    public ListsContainer GetPoiCategoriesAndContainers() {
        // Wall-clock timing around the request, logged in milliseconds.
        long startTime = System.currentTimeMillis();

        //all-containers-categories
        String pois = m_BaseURL + "Pois.asmx/GetPoiCategoriesList?PrivateID=" + PrivateID;
        // Containers and categories come in one reply parsed as tag_POICategories; the result is
        // null after three failed attempts.
        ListsContainer container = (ListsContainer) Base_Get(pois, "GetPoiCategoriesList", tag.tag_POICategories, m_fakeArgument);

        long endTime = System.currentTimeMillis();
        K_log.i("http for GetPoiCategoriesAndContainers = " + (endTime - startTime) + "ms.");

        return container;
    }

    /**
     * Взима POIи от дадено място и тип
     *
     * @param categories
     * @param minPoint
     * @param maxPoint
     * @return
     */
    public ArrayList<POI_Extended> GetPOIs(ArrayList<Integer> categories, final K3_DPoint minPoint, final K3_DPoint maxPoint) {

        long startTime = System.currentTimeMillis();

        // 1. Null check
        if (categories == null) return new ArrayList<POI_Extended>();

        // A null or empty category list returns an empty list without any request.
        if (categories.size() == 0) return new ArrayList<POI_Extended>();
        // 2. Get POIs from Service
        Xoror xoror = new Xoror(m_key);
        // The bounding-box corners are coded with the session key, and the categories are joined
        // into one parameter by Transformations.IntegersToString.
        String url = m_BaseURL + "POIs.asmx/GetPOIs?PrivateID=" + PrivateID +
                "&minX=" + xoror.CodeDouble(minPoint.X) + "&minY=" + xoror.CodeDouble(minPoint.Y) +
                "&maxX=" + xoror.CodeDouble(maxPoint.X) + "&maxY=" + xoror.CodeDouble(maxPoint.Y) +
                "&categories=" + Transformations.IntegersToString(categories);
        ArrayList<POI_Extended> res = (ArrayList<POI_Extended>) Base_Get(url, "GetPois", tag.tag_POIs, m_fakeArgument);
        // A failed request returns an empty list before any timing is logged.
        if (res == null) return new ArrayList<POI_Extended>();

        long endTime = System.currentTimeMillis();
        // The average per object uses integer division: 250 ms for 4 POIs logs Avg= 62ms. With no
        // POIs the whole elapsed time is logged as the average, which avoids dividing by zero.
        long avg = 0;
        if (res.size() > 0)
            avg = (endTime - startTime) / res.size();
        else
            avg = endTime - startTime;

        K_log.i("GET POIS time = " + (endTime - startTime) + "ms. for " + res.size() +
                " obects. Avg= " + avg + "ms.");

        return res;
    }

    /**
     * Взима най-близки POIи от дадено място и тип
     *
     * @param categories   - list с номерата на категории POIи
     * @param centralPoint - средата на избрана област
     * @param maxCount     - Максимален брой на POIи за вземане
     * @return
     */
    public ArrayList<POI_Extended> GetNearestPOIs(ArrayList<Integer> categories, K3_DPoint centralPoint, int maxCount) {
        // 1. Null check
        if (categories == null) return new ArrayList<POI_Extended>();

        // No request is made for a null or empty category list.
        if (categories.size() == 0) return new ArrayList<POI_Extended>();
        // 2. Get POIs from Service
        Xoror xoror = new Xoror(m_key);

        // The coded centre point and maxcount bound the reply; the categories go in the categoryId
        // parameter in the same joined form as in GetPOIs.
        String url = m_BaseURL + "POIs.asmx/GetNearestPOIs?PrivateId=" + PrivateID +
                "&x=" + xoror.CodeDouble(centralPoint.X) + "&y=" + xoror.CodeDouble(centralPoint.Y) +
                "&maxcount=" + maxCount +
                "&categoryId=" + Transformations.IntegersToString(categories);
        ArrayList<POI_Extended> res = (ArrayList<POI_Extended>) Base_Get(url, "GetPois", tag.tag_POIs, m_fakeArgument);
        // Unlike GetPOIs, null is returned unchanged when all attempts fail.
        return res;
    }


    ////////////////////////////////////////////////////////////////////////////
    //										END POI METHODS
    ////////////////////////////////////////////////////////////////////////////
    private Object Base_Get(String url, String methodName, int MODE_TYPE, String dbg_scale) {
        // Every public call that uses Base_Get goes through this overload, so each gets
        // RETRY_LIMIT attempts.
        return Base_Get(url, methodName, MODE_TYPE, dbg_scale, RETRY_LIMIT);
    }

    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // 				REGIONS, REGION NAMES, SCALES SPECIAL FUNCTION
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public ArrayList<String> GetRegions2() {
        // Fetches region names with its own retry loop instead of Base_Get. A response whose Valid
        // flag is false is not parsed and simply uses up an attempt. After RETRY_LIMIT attempts
        // without a valid response an empty list is returned, never null.
        String url = m_BaseURL + "GetInformation.asmx/GetRegions?PrivateID=" + PrivateID;
        int i = 0;
        while (i < RETRY_LIMIT) {
            try {
                // RETRY_LIMIT is also passed to the low-level call.
                ServiceResponse response = m_android_service_lowlevel.__Execute_forXML(url, RETRY_LIMIT);
                if (response.Valid) {
                    return XmlParser.ParseArrayListString(response.XML);
                }

            } catch (Exception ex) {
                // The logged count is the zero-based attempt index.
                K_log.e("Exception in AndroidService->__GetRegions__ after " + i + " attempts! Exception = " + ex.toString());
            }
            i++;
        }
        return new ArrayList<String>();
    }

    /*
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// 						MAIN INVOKING FUNCTION
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// MODE_TYPE selects the kind of object XmlParser builds from the response.
	*/
    private Object Base_Get(String url, String methodName, int MODE_TYPE, String dbg_scale, int TRIES) {

        // Tries up to TRIES times, and only an exception triggers another attempt. The first
        // response that parses is returned whatever its content. Unlike GetRegions2,
        // response.Valid is not checked here, so each response goes straight to XmlParser and is
        // either parsed or throws and is retried.
        int i = 0;
        while (i < TRIES) {
            try {
                // TRIES is also passed to __Execute_forXML.
                ServiceResponse response = m_android_service_lowlevel.__Execute_forXML(url, TRIES);
                // The session key is handed to the parser along with the mode constant, so each
                // response is parsed against the key current at the time of the call.
                return XmlParser.Parse(MODE_TYPE, response.XML, m_key);
            } catch (Exception ex) {
                // Logs the zero-based index, so the first failure reads "after 0 attempts".
                K_log.e("Exception in AndroidService->" + methodName + " after " + i + " attempts! Exception = " + ex.toString());
            }
            i++;
        }

        // Reached only when every attempt threw.
        return null;
    }
}
