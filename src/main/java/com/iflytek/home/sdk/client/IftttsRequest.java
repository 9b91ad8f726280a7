/*
 * Turns plan request arguments into Retrofit calls on an API object taken from the injected
 * Client, then enqueues them asynchronously. Each method first rejects null arguments through
 * Kotlin's Intrinsics checks and builds a JSON body where the endpoint needs one. It then gets the
 * API through getIftttsApi and passes Retrofit's two outcomes unchanged to the caller's
 * ResponseCallback. If the client, the API or the created call is null, the method returns without
 * sending a request and without invoking the callback. No state is kept besides the client.
 */
package com.iflytek.home.sdk.client;

import com.iflytek.home.sdk.api.IftttsApi;
import com.iflytek.home.sdk.callback.ResponseCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

public final class IftttsRequest  implements Ifttts{

    /**
     * Source of API objects. If it is null, getIftttsApi returns null and every request method
     * does nothing.
     */
    private Client client;

    /**
     * Stores the client as given, with no null check; it is only consulted later, on each request.
     */
    public IftttsRequest(Client client) {
        this.client = client;
    }

    @Override
    public void getPlanActionType(String execType, String actionType, final ResponseCallback callback) {
        // A null argument throws at once with the parameter name, before any call is created.
        Intrinsics.checkNotNullParameter(execType, "execType");
        Intrinsics.checkNotNullParameter(actionType, "actionType");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The client is asked for the API on every request; this class does not cache it.
        IftttsApi iftttsApi = getIftttsApi();
        // A null API or a null call skips the request entirely, and the caller's callback is never
        // reached.
        if (iftttsApi != null) {
            Call<String> planActionType = iftttsApi.getPlanActionType(execType, actionType);
            if (planActionType != null) {
                // Asynchronous: this method returns before either callback method runs.
                planActionType.enqueue(new Callback<String>() {
                    // Network errors, cancellation and failures while building the request or
                    // reading the response arrive here; the call and error are passed straight
                    // through.
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    // Retrofit calls this for any HTTP response, including non-2xx statuses, so
                    // the caller must check the response code itself.
                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                        // The Response is forwarded untouched; for an unsuccessful status its
                        // body() is null and errorBody() holds the payload.
                        callback.onResponse(response);
                    }
                });
            }
        }
    }

    public void getPlanMoreItem(String execType, String actionType, String iotId, String body, final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(execType, "execType");
        Intrinsics.checkNotNullParameter(actionType, "actionType");
        Intrinsics.checkNotNullParameter(iotId, "iotId");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Built before the API lookup; OkHttp encodes the string as UTF-8 under the
        // application/json media type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            // Only confirms that RequestBody.create returned a body; the content is not checked.
            Intrinsics.checkNotNullExpressionValue(requestBody, "requestBody");
            Call<String> planMoreItem = iftttsApi.getPlanMoreItem(execType, actionType, iotId, requestBody);
            if (planMoreItem != null) {
                planMoreItem.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                        callback.onResponse(response);
                    }
                });
            }
        }
    }

    @Override
    public void addTrainingPlan(String token, String body, final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(callback, "callback");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        // Null and empty both become the empty string, so the API always receives a non-null
        // token: null gives "", "" stays "", and "abc" stays "abc".
        if ((token == null || token.length() == 0) == true) {
            token = "";
        }
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            Intrinsics.checkNotNullExpressionValue(requestBody, "requestBody");
            Call<String> addTrainingPlan = iftttsApi.addTrainingPlan(token, requestBody);
            if (addTrainingPlan != null) {
                addTrainingPlan.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void checkPlanValid(String text, final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Wraps the raw text in a one-field JSON object, so "turn on light" becomes {"text":"turn
        // on light"}; Gson escapes quotes and other special characters.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("text", text);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            Intrinsics.checkNotNullExpressionValue(requestBody, "requestBody");
            Call<String> checkPlanValid = iftttsApi.checkPlanValid(requestBody);
            if (checkPlanValid != null) {
                checkPlanValid.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void deletePlan(List<String> tokens, final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(tokens, "tokens");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Builds {"tokens":[...]} in list order, so ["a","b"] gives {"tokens":["a","b"]}. An empty
        // list still sends {"tokens":[]}, and a null entry is written as JSON null.
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        // Duplicates are kept; entries are neither filtered nor de-duplicated before sending.
        for (String token : tokens) {
            jsonArray.add(token);
        }
        jsonObject.add("tokens", jsonArray);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            Intrinsics.checkNotNullExpressionValue(requestBody, "requestBody");
            Call<String> deletePlan = iftttsApi.deletePlan(requestBody);

            if (deletePlan != null) {
                deletePlan.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);

                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                        callback.onResponse(response);
                    }
                });

            }
        }
    }

    
    /**
     * Returns null when no client was supplied, which turns every request method into a no-op.
     * Otherwise it delegates creation of the IftttsApi implementation to the client on each call.
     */
    public IftttsApi getIftttsApi() {
        Client client = this.client;
        return client != null ? client.createApi(IftttsApi.class) : null;
    }

    @Override
    public void getPlanDetail(String token, final ResponseCallback callback) {
        // Here the token must be non-null, unlike in addTrainingPlan; an empty string still passes
        // through.
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            Call<String> planDetail = iftttsApi.getPlanDetail(token);
            if (planDetail != null) {
                planDetail.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    /**
     * The call takes no parameters, so only the callback is checked.
     */
    public void getTrainingPlanList(final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            Call<String> trainingPlanList = iftttsApi.getTrainingPlanList();
            if (trainingPlanList != null) {
                trainingPlanList.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void getPlanActionTypes(String execType, final ResponseCallback callback) {
        Intrinsics.checkNotNullParameter(execType, "execType");
        Intrinsics.checkNotNullParameter(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            Call<String> planActionTypes = iftttsApi.getPlanActionTypes(execType);
            if (planActionTypes != null) {
                planActionTypes.enqueue(new Callback<String>() {
                    public void onFailure(Call<String> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(Call<String> call, Response<String> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }
}
