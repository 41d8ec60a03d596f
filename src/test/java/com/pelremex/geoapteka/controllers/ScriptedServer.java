/*
 * Acts as one JDK dynamic-proxy handler behind four interfaces: the main controller, its network
 * and location controllers, and the ApiService. Every proxy shares this handler, so the network
 * state, the location and the recorded calls are the same whichever proxy a controller goes
 * through. API calls are stored as Call objects and return at once. The test waits for a call with
 * await and then settles it with answer, fail or drop, which invoke the controller's own Retrofit
 * callback on the test thread.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.fail;

import android.location.Location;

import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.data.network.ApiService;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * The main controller seen by one controller under test: its API calls are kept until the test
 * answers them, and the test sets the network state and the device location.
 */
class ScriptedServer implements InvocationHandler {
    /**
     * Only labels the scripted responses and errors; no request is ever made to it.
     */
    private static final String URL = "http://api.test/m/1";

    /**
     * Controllers may call the API from their own threads while the test polls, hence the
     * copy-on-write list.
     */
    final List<Call> calls = new CopyOnWriteArrayList<Call>();
    /**
     * Volatile so that a controller thread reads what the test last set; a location of null is
     * passed on as null.
     */
    volatile INetworkController.NetworkType network = INetworkController.NetworkType.WIFI;
    volatile Location location;
    final IMainController main = proxy(IMainController.class);

    /** One API call: its method, its arguments but the callback, and the callback. */
    static class Call {
        final String method;
        final List<Object> args;
        final Callback<Object> callback;

        @SuppressWarnings("unchecked")
        Call(Method method, Object[] args) {
            this.method = method.getName();
            // Requires that each ApiService method takes its callback last. The remaining
            // arguments are kept as a view for toString, e.g. "getDrugList [p1]".
            this.args = Arrays.asList(args).subList(0, args.length - 1);
            this.callback = (Callback<Object>) args[args.length - 1];
        }

        /** Answers 200 with the body, and with the X-Geoapt-Buffer header unless buffer is null. */
        void answer(Object body, String buffer) {
            List<Header> headers = new ArrayList<Header>();
            if (buffer != null) {
                headers.add(new Header("X-Geoapt-Buffer", buffer));
            }
            // The body goes to the callback as it is; the Response itself carries no body.
            callback.success(body, new Response(URL, 200, "OK", headers, null));
        }

        void fail(int status) {
            Response response = new Response(URL, status, "", Collections.<Header>emptyList(), null);
            // An HTTP error carries the status, e.g. 404, for the controller to turn into its own
            // failure code.
            callback.failure(RetrofitError.httpError(URL, response, null, null));
        }

        /** The connection breaks before any answer. */
        void drop() {
            // A network error carries no response, unlike fail.
            callback.failure(RetrofitError.networkError(URL, new IOException("connection reset")));
        }

        @Override
        public String toString() {
            // Tests compare this text, so the format is "name [args]", the list written by its own
            // toString.
            return method + " " + args;
        }
    }

    /** The call at the index, waiting up to 5 s for it to be made. */
    Call await(int index) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms; past 5 s the test fails and lists the calls made so far.
        while (calls.size() <= index) {
            if (System.currentTimeMillis() > end) {
                fail("no call " + index + "; calls: " + calls);
            }
            Thread.sleep(20);
        }
        return calls.get(index);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods get identity equals and hashCode so the proxies can sit in maps and sets.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "scripted " + proxy.getClass();
        }
        if (method.getDeclaringClass() == ApiService.class) {
            // The call returns nothing to the controller; its outcome comes later through the
            // stored callback.
            calls.add(new Call(method, args));
            return null;
        }
        String name = method.getName();
        // Each accessor returns a new proxy on this same handler, so all of them read the same
        // network and location fields.
        if (name.equals("getNetworkController")) {
            return proxy(INetworkController.class);
        } else if (name.equals("getApiService")) {
            return proxy(ApiService.class);
        } else if (name.equals("isNetworkAvailable")) {
            return network;
        } else if (name.equals("isOnline")) {
            // Any network type other than NO counts as online.
            return network != INetworkController.NetworkType.NO;
        } else if (name.equals("getLocationController")) {
            return proxy(ILocationController.class);
        } else if (name.equals("getActualLocation")) {
            return location;
        }
        // A controller that reaches for any method not scripted here fails the test at once.
        throw new UnsupportedOperationException(method.toString());
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }
}
