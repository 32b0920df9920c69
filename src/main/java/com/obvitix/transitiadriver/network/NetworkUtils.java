/*
 * Declares the Retrofit service whose one GET call returns the line list as LineInfo objects.
 */
package com.obvitix.transitiadriver.network;

import com.obvitix.transitiadriver.object.LineInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class NetworkUtils {

    public interface LineInfoService {

        @GET("/request/publicget/lineInfoDriver")
        Call<List<LineInfo>> loadLineInfo();

    }

}
