/*
 * Declares the operations a location store provides: reads and locked batch reads that return
 * LocationModel records, lock release, saving from a JSONObject or a TSLocation, deletion,
 * pruning, clearing and counting; it carries no behaviour itself.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean unlock(LocationModel locationModel);
    boolean unlock();
    boolean unlock(List<LocationModel> locations);
    boolean persist(JSONObject location);
    boolean persist(TSLocation location);
    boolean destroy(LocationModel locationModel);
    void destroyAll(List<LocationModel> locations);
    void prune(int limit);
    boolean clear();
    int count();
    void close();
}
