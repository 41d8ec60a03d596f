/*
 * Retrofit interface for the app's GET endpoints. Each method fills the URL path from its @Path
 * arguments and returns void. The parsed body or the error is delivered later to the given
 * Callback, so results must be handled there rather than after the call.
 */
package com.pelremex.geoapteka.data.network;

import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;
import com.pelremex.geoapteka.data.network.responses.DrugInfoResponse;
import com.pelremex.geoapteka.data.network.responses.DrugListResponse;
import com.pelremex.geoapteka.data.network.responses.DrugStoreResponse;
import com.pelremex.geoapteka.data.network.responses.SearchResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface ApiService {

    /**
     * The search text goes into the path as one segment, and Retrofit encodes it before sending.
     */
    @GET("/page/by-text/{text}")
    void getSearchResult(@Path("text") String keyWords,
                         Callback<SearchResponse> listener);

    @GET("/page/by-path/{text}")
    void getSearchResultByAdHash(@Path("text") String adHash,
                                 Callback<AutoCompleteVariant> listener);

    /**
     * idPage is the page id whose items are listed, returned as DrugListResponse.
     */
    @GET("/item/by-page/{id_page}")
    void getDrugList(@Path("id_page") String idPage,
                     Callback<DrugListResponse> listener);

    @GET("/item/info/{id}")
    void getDrugInfo(@Path("id") String idItem,
                     Callback<DrugInfoResponse> listener);

    @GET("/shop/{id}")
    void getPharmacyInfo(@Path("id") String idPharmacy,
                     Callback<PharmacyInfoResponse> listener);

    /**
     * latlng is a single path segment holding the search center as one string, and limit is sent
     * as its decimal text.
     */
    @GET("/prop/nearest/{id_item}/{latlng}/{limit}")
    void getDrugStores(@Path("id_item") String idItem,
                       @Path("latlng") String centerOfCircleSearch,
                       @Path("limit") int limit,
                       Callback<DrugStoreResponse> listener);

    /**
     * Uses a buffer id and a startstop string as two path segments, and answers with the same
     * DrugStoreResponse type as getDrugStores.
     */
    @GET("/prop/nearest-buf/{buffer}/{startstop}")
    void getDrugStoresFromBuffer(@Path("buffer") String dataBufferId,
                       @Path("startstop") String startStop,
                       Callback<DrugStoreResponse> listener);

    /**
     * Takes no arguments; it answers with ContactsResponse, the type that ContactsDao stores.
     */
    @GET("/info/contact")
    void getContacts(Callback<ContactsResponse> listener);


}
