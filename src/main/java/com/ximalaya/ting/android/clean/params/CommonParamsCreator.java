/*
 * Defines where shared request parameters and headers come from; HttpFactory merges headers() into
 * each request and keeps any header keys the caller already supplied.
 */
package com.ximalaya.ting.android.clean.params;

import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;

import java.util.List;
import java.util.Map;

public interface CommonParamsCreator {
    List<Pair<String, String>> excludeParams();

    List<Pair<String, String>> create();

    List<Pair<String, String>> create(UseCase.RequestValues requestValues);

    Map<String, String> headers();
}
