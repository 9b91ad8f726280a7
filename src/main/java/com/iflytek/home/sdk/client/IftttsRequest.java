package com.iflytek.home.sdk.client;

import com.iflytek.home.sdk.api.IftttsApi;
import com.iflytek.home.sdk.callback.ResponseCallback;

import e.e.b.r;
import e.e.b.x;

import h.e.b.i_2;

import java.util.List;

import k.C;
import k.M;

import n.J;
import n.b_2;
import n.d_2;

/**
 * Implements Ifttts by sending each request through the IftttsApi taken from client and passing
 * the result to a ResponseCallback. Every method returns without ever calling the callback when
 * there is no API or the API gives back no call, so callers must not wait on a reply that may
 * never come.
 */
public final class IftttsRequest  implements Ifttts{

    private Client client;

    /**
     * client may be null; getIftttsApi then returns null and every request method does nothing.
     */
    public IftttsRequest(Client client) {
        this.client = client;
    }

    @Override
    public void getPlanActionType(String execType, String actionType, final ResponseCallback callback) {
        i_2.b(execType, "execType");
        i_2.b(actionType, "actionType");
        i_2.b(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        // Without an API no request is made and the callback is never invoked.
        if (iftttsApi != null) {
            b_2<String> planActionType = iftttsApi.getPlanActionType(execType, actionType);
            // A null call is dropped silently, again without notifying the callback.
            if (planActionType != null) {
                planActionType.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        // Failures hand the caller the same call object together with the
                        // throwable.
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");
                        // Only the response reaches the caller; the call object is not passed on.
                        callback.onResponse(response);
                    }
                });
            }
        }
    }

    /**
     * iotId is sent with the other ids, while body travels as the request body.
     */
    public void getPlanMoreItem(String execType, String actionType, String iotId, String body, final ResponseCallback callback) {
        i_2.b(execType, "execType");
        i_2.b(actionType, "actionType");
        i_2.b(iotId, "iotId");
        i_2.b(body, "body");
        i_2.b(callback, "callback");
        // The body string is sent unchanged as application/json; nothing here parses or checks it.
        M requestBody = M.a(C.b("application/json"), body);
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            final IftttsApi iftttsApi2 = iftttsApi;
            i_2.a(requestBody, "requestBody");
            b_2<String> planMoreItem = iftttsApi2.getPlanMoreItem(execType, actionType, iotId, requestBody);
            if (planMoreItem != null) {
                planMoreItem.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");
                        callback.onResponse(response);
                    }
                });
            }
        }
    }

    @Override
    public void addTrainingPlan(String token, String body, final ResponseCallback callback) {
        i_2.b(body, "body");
        i_2.b(callback, "callback");
        M requestBody = M.a(C.b("application/json"), body);
        // token is treated as optional here, unlike the other parameters: null and empty both
        // become "", so the API never receives null.
        if ((token == null || token.length() == 0) == true) {
            token = "";
        }
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            i_2.a(requestBody, "requestBody");
            b_2<String> addTrainingPlan = iftttsApi.addTrainingPlan(token, requestBody);
            if (addTrainingPlan != null) {
                addTrainingPlan.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void checkPlanValid(String text, final ResponseCallback callback) {
        i_2.b(text, "text");
        i_2.b(callback, "callback");
        // text reaches the server only through this body, stored under the key "text".
        x jsonObject = new x();
        jsonObject.a("text", text);
        M requestBody = M.a(C.b("application/json"), jsonObject.toString());
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            final IftttsApi iftttsApi2 = iftttsApi;
            i_2.a(requestBody, "requestBody");
            b_2<String> checkPlanValid = iftttsApi2.checkPlanValid(requestBody);
            if (checkPlanValid != null) {
                checkPlanValid.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void deletePlan(List<String> tokens, final ResponseCallback callback) {
        i_2.b(tokens, "tokens");
        i_2.b(callback, "callback");
        // Every token is added as given, so duplicates are kept, and an empty list still sends a
        // request with an empty "tokens" entry.
        x jsonObject = new x();
        r jsonArray = new r();
        for (String token : tokens) {
            jsonArray.a(token);
        }
        jsonObject.a("tokens", jsonArray);
        M requestBody = M.a(C.b("application/json"), jsonObject.toString());
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            IftttsApi iftttsApi2 = iftttsApi;
            i_2.a(requestBody, "requestBody");
            b_2<String> deletePlan = iftttsApi2.deletePlan(requestBody);

            if (deletePlan != null) {
                deletePlan.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);

                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");
                        callback.onResponse(response);
                    }
                });

            }
        }
    }

    
    /**
     * Asks client again on every request and keeps nothing; null when client is null, which turns
     * each request into a no-op.
     */
    public IftttsApi getIftttsApi() {
        Client client = this.client;
        return client != null ? client.createApi(IftttsApi.class) : null;
    }

    @Override
    public void getPlanDetail(String token, final ResponseCallback callback) {
        i_2.b(token, "token");
        i_2.b(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            final IftttsApi iftttsApi2 = iftttsApi;
            b_2<String> planDetail = iftttsApi2.getPlanDetail(token);
            if (planDetail != null) {
                planDetail.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    /**
     * No caller input goes into this request; the callback is the only argument.
     */
    public void getTrainingPlanList(final ResponseCallback callback) {
        i_2.b(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {

            final IftttsApi iftttsApi2 = iftttsApi;
            b_2<String> trainingPlanList = iftttsApi2.getTrainingPlanList();
            if (trainingPlanList != null) {
                trainingPlanList.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }

    @Override
    public void getPlanActionTypes(String execType, final ResponseCallback callback) {
        i_2.b(execType, "execType");
        i_2.b(callback, "callback");
        IftttsApi iftttsApi = getIftttsApi();
        if (iftttsApi != null) {
            final IftttsApi iftttsApi2 = iftttsApi;
            // Unlike getPlanActionType, only execType is sent here, with no actionType.
            b_2<String> planActionTypes = iftttsApi2.getPlanActionTypes(execType);
            if (planActionTypes != null) {
                planActionTypes.a (new d_2<String>() {
                    public void onFailure(b_2<String> call, Throwable t) {
                        i_2.b(call, "call");
                        i_2.b(t, "t");
                        ResponseCallback responseCallback = callback;
                        responseCallback.onFailure(call, t);
                    }

                    public void onResponse(b_2<String> call, J<String> response) {
                        i_2.b(call, "call");
                        i_2.b(response, "response");

                        ResponseCallback responseCallback = callback;
                        responseCallback.onResponse(response);
                    }
                });

            }
        }
    }
}
