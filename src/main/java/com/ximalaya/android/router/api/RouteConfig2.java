/*
 * Copies the static route table once at construction and answers name-to-class lookups, returning
 * null for unknown names; the scheme is always qting.
 */
package com.ximalaya.android.router.api;

import com.ximalaya.android.router.RouteTable;

import java.util.HashMap;

public class RouteConfig2 {
    private HashMap<String, String> routes = new HashMap<>();

    public RouteConfig2() {
        routes.putAll(RouteTable.getRouteMap());
    }

    public String findActivity(String routeName) {
        return routes.get(routeName);
    }

    public String getScheme() {
        return "qting";
    }
}
