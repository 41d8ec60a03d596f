/*
 * Runs this app's Retrofit API calls one at a time, in the order they were requested.
 * getApiService hands out a RequestAdder, whose methods only append a Runnable to the shared
 * mCommandsToCall list and wake the worker. The worker thread started by init runs the head
 * command, then blocks on mLockerString until InnerCallBack reports success or failure by clearing
 * mCommandIsRunning. Only then does it drop that command and take the next. init must run first,
 * since it builds mService and starts the only thread that consumes the list.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.ApiService;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;
import com.pelremex.geoapteka.data.network.responses.DrugInfoResponse;
import com.pelremex.geoapteka.data.network.responses.DrugListResponse;
import com.pelremex.geoapteka.data.network.responses.DrugStoreResponse;
import com.pelremex.geoapteka.data.network.responses.SearchResponse;
import com.pelremex.geoapteka.utils.GzippedClient;

import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.ApacheClient;
import retrofit.client.Response;
import retrofit.http.Path;

class NetworkController implements INetworkController {

    /**
     * Built once in init; mService is the proxy it creates.
     */
    private RestAdapter restAdapter;
    private Context mContext;
    private IMainController mMC;
    private ApiService mService;

    /**
     * FIFO of pending calls, guarded by its own monitor. The head stays in the list while its call
     * is in flight and is removed only after its callback has fired.
     */
    private List<Runnable> mCommandsToCall=new LinkedList<>();
    /**
     * Set by the worker before a call starts and cleared by InnerCallBack when the call finishes;
     * the worker waits on mLockerString until it is false again.
     */
    private Boolean mCommandIsRunning=false;
    /**
     * Used only as the monitor object for the wait/notify handshake between the worker thread and
     * the callbacks.
     */
    private String mLockerString="network locker";

    @Override public void init(Context context, IMainController mainController) {
        mContext=context.getApplicationContext();
        mMC=mainController;

        // The interceptor runs for every request, so the language header reflects the setting at
        // send time. A language change applies to later requests without rebuilding the adapter.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("EMAV",getEMAV());
                request.addHeader("Accept-Language",getLangId());
                request.addHeader("Accept-Encoding","gzip");
            }
        };

        restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(API_ROOT_URL)
                .setRequestInterceptor(requestInterceptor)
                .setClient(new GzippedClient(new ApacheClient()))
                .build();

        mService = restAdapter.create(ApiService.class);

        // The worker runs for the life of the process. An InterruptedException is printed and the
        // loop keeps waiting, so interrupting the thread does not stop it.
        Thread threadForNetworkCalls=new Thread(){
            @Override public void run() {
                while (true){
                    Runnable command;
                    synchronized (mCommandsToCall){
                        // Waits in a loop, not with an if, so a wake-up with an empty list just
                        // goes back to waiting.
                        while (mCommandsToCall.size() == 0) {
                            try {
                                mCommandsToCall.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only reads the head and does not remove it. The command is run outside
                        // the lock, so producers can keep enqueueing while a call is in flight.
                        command = mCommandsToCall.get(0);
                    }

                    mCommandIsRunning = true;
                    // A callback-style Retrofit call returns before its response arrives. The wait
                    // below is what keeps the next command from starting until this one's callback
                    // has run.
                    command.run();

                    synchronized (mLockerString) {
                        while (mCommandIsRunning) {
                            try {
                                mLockerString.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Removal happens only after completion. A request queued meanwhile therefore
                    // lands behind the finished one and becomes the new head.
                    synchronized (mCommandsToCall){
                        mCommandsToCall.remove(0);
                    }

                }

            }
        };
        threadForNetworkCalls.start();
    };

    @Override public boolean isOnline() {
        return !isNetworkAvailable().equals(NetworkType.NO);
    };

    private String getLangId(){
        return mMC.getSettingsController().getLangId();
    }

    private String getEMAV(){
        return "1";
    }

    /**
     * Returns WIFI if the Wi-Fi interface is connected. Otherwise it returns MOBILE whenever any
     * active network info exists, whatever its type, and NO only when there is none.
     */
    @Override public NetworkType isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi != null && mWifi.isConnected()? NetworkType.WIFI
                : (connectivityManager.getActiveNetworkInfo()!=null
                    ? NetworkType.MOBILE
                    : NetworkType.NO)
                ;

    };

    /**
     * Each call returns a fresh RequestAdder, but all of them feed the same queue and worker.
     */
    @Override public ApiService getApiService() {
        return new RequestAdder();
    }

    /**
     * Wraps the caller's callback. After passing on the result, it releases the worker by clearing
     * mCommandIsRunning under mLockerString and notifying it. The caller's code runs before the
     * next queued call can start.
     */
    private class InnerCallBack implements Callback{
        Callback parent;

        private InnerCallBack(Callback in){
            parent=in;
        }

        @Override public void success(Object o, Response response) {
            parent.success(o, response);
            synchronized (mLockerString){
                mCommandIsRunning=false;
                mLockerString.notifyAll();
            }
        }

        @Override public void failure(RetrofitError retrofitError) {
            parent.failure(retrofitError);
            synchronized (mLockerString) {
                mCommandIsRunning = false;
                mLockerString.notifyAll();
            }
        }
    }

    /**
     * Implements ApiService by deferring each method. The captured arguments and callback are
     * wrapped in a Runnable, queued, and the worker is notified. The call itself is made later on
     * mService with an InnerCallBack.
     */
    public class RequestAdder implements ApiService{

        @Override public void getContacts(final Callback<ContactsResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getContacts(new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override public void getSearchResult(@Path("text") final String search, final Callback<SearchResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getSearchResult(search, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override
        public void getSearchResultByAdHash(@Path("text") final String search, final Callback<AutoCompleteVariant> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getSearchResultByAdHash(search, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override public void getDrugList(@Path("id_page")final String uid, final Callback<DrugListResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getDrugList(uid, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override
        public void getDrugStores(@Path("id_item") final String id, @Path("latlng") final String latlng, @Path("limit") final int limit, final Callback<DrugStoreResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getDrugStores(id, latlng, limit, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override public void getDrugStoresFromBuffer(@Path("buffer")final String buffer, @Path("startstop")final String startstop, final Callback<DrugStoreResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getDrugStoresFromBuffer(buffer, startstop, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override public void getDrugInfo(@Path("id") final String uid, final Callback<DrugInfoResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getDrugInfo(uid, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }

        @Override public void getPharmacyInfo(@Path("id") final String id, final Callback<PharmacyInfoResponse> cb) {
            synchronized (mCommandsToCall){
                mCommandsToCall.add(new Runnable() {
                    @Override public void run() {
                        mService.getPharmacyInfo(id, new InnerCallBack(cb));
                    }
                });
                mCommandsToCall.notifyAll();
            }
        }
    }

}
