package com.ximalaya.ting.android.hybridview.compmanager.repository;

/**
 * Components under test (debug builds only), held in memory like the server list.
 */
public class DebugCompRepo extends ServerCompRepo {
}
