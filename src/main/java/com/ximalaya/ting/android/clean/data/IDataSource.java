package com.ximalaya.ting.android.clean.data;

/**
 * Main entry point for accessing data.
 */
public interface IDataSource {

}
