/*
 * Runs the app's server calls on the shared Volley queue and reports their progress as bus events.
 * Each public method posts a START event, builds a request with a success and an error listener,
 * and enqueues it through ApiHelper. Success posts COMPLETE, sometimes with the parsed response.
 * Failures go through performActionOnError, which turns a 401 on any call but login into a logout
 * instead of an error event. The single instance and its BusUtils are bound to the handler passed
 * on first use.
 */
package com.evletra.expert.sync;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.GetExpertProfileEvent;
import com.evletra.expert.sync.model.event.GetPropertiesEvent;
import com.evletra.expert.sync.model.event.GetTurnCredentialsEvent;
import com.evletra.expert.sync.model.event.GetUserEvent;
import com.evletra.expert.sync.model.event.LoginEvent;
import com.evletra.expert.sync.model.event.ProfileImageUploadEvent;
import com.evletra.expert.sync.model.event.UpdateExpertEvent;
import com.evletra.expert.sync.model.event.UpdateUserEvent;
import com.evletra.expert.sync.model.request.GetExpertProfileRequest;
import com.evletra.expert.sync.model.request.GetPropertiesRequest;
import com.evletra.expert.sync.model.request.GetTurnCredentialsRequest;
import com.evletra.expert.sync.model.request.GetUserRequest;
import com.evletra.expert.sync.model.request.LoginRequest;
import com.evletra.expert.sync.model.request.ProfileImageUploadRequest;
import com.evletra.expert.sync.model.request.UpdateExpertRequest;
import com.evletra.expert.sync.model.request.UpdateUserRequest;
import com.evletra.expert.sync.model.response.BaseResponse;
import com.evletra.expert.sync.model.response.GetExpertProfileResponse;
import com.evletra.expert.sync.model.response.GetPropertiesResponse;
import com.evletra.expert.sync.model.response.GetTurnCredentialsResponse;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.sync.model.response.LoginResponse;
import com.evletra.expert.sync.model.response.UpdateExpertResponse;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.Utils;

import java.util.Map;

public class SyncHelper {
    private static final Logger LOGGER = Logger.getInstance(SyncHelper.class);
    /**
     * Built once by getInstance; a handler passed on any later call is ignored.
     */
    protected static SyncHelper mSyncHelper = null;

    private Handler mHandler = null;
    private BusUtils busUtils = null;

    private SyncHelper(Handler handler) {
        mHandler = handler;
        // Events from every request go through this BusUtils, which gets the handler given to the
        // constructor.
        busUtils = BusUtils.getInstance(mHandler);
    }

    public static SyncHelper getInstance(Handler handler) {
        if (mSyncHelper == null) {
            mSyncHelper = new SyncHelper(handler);
        }

        return mSyncHelper;
    }

    public void doLogin(Map<String, String> postParams) {
        // START goes out before the request is queued, so listeners see it ahead of COMPLETE or
        // the error event.
        busUtils.deliverEvent(new LoginEvent(BaseRequestEvent.ACTION_START));

        LoginRequest loginRequest = new LoginRequest(new Response.Listener<LoginResponse>() {

            @Override
            public void onResponse(LoginResponse loginResponse) {
                //Store the user token
                Utils.storeUserToken(loginResponse.getToken());
                // Posted after the token is stored, so a listener reacting to COMPLETE can already
                // read the saved token.
                busUtils.deliverEvent(new LoginEvent(BaseRequestEvent.ACTION_COMPLETE, loginResponse));
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A 401 here still reaches listeners as an error event, since performActionOnError
                // treats LoginEvent apart.
                performActionOnError(volleyError, new LoginEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR, volleyError));
            }

        }, postParams);

        // Enqueued on the queue shared through ApiHelper; the listeners above run when Volley
        // finishes the call.
        ApiHelper.getInstance().execute(loginRequest);
    }

    /**
     * With deliverEvents false the request still runs but posts no START, COMPLETE or error event,
     * and a 401 does not trigger a logout. SyncService passes false for GET_ALL_EXPERTS and true
     * for GET_EXPERT_LIST.
     */
    public void getExpertProfileList(final boolean deliverEvents) {
        if (deliverEvents) {
            busUtils.deliverEvent(new GetExpertProfileEvent(BaseRequestEvent.ACTION_START));
        }
        LOGGER.d("getExpertProfileList");
        LOGGER.d("getExpertProfileList -- deliverEvents: " + deliverEvents);

        GetExpertProfileRequest getExpertProfileRequest = new GetExpertProfileRequest(new Response.Listener<GetExpertProfileResponse>() {

            @Override
            public void onResponse(GetExpertProfileResponse expertProfileResponse) {
                if (deliverEvents) {
                    busUtils.deliverEvent(new GetExpertProfileEvent(BaseRequestEvent.ACTION_COMPLETE, expertProfileResponse));
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (deliverEvents) {
                    performActionOnError(volleyError, new GetExpertProfileEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR, volleyError));
                }
            }

        });

        ApiHelper.getInstance().execute(getExpertProfileRequest);
    }

    public void getUser() {
        busUtils.deliverEvent(new GetUserEvent(BaseRequestEvent.ACTION_START));

        LOGGER.d("getUser");

        GetUserRequest getUserRequest = new GetUserRequest(new Response.Listener<GetUserResponse>() {
            @Override
            public void onResponse(GetUserResponse getUserResponse) {
                // The parsed response is not passed on; listeners only learn that the call
                // finished.
                busUtils.deliverEvent(new GetUserEvent(BaseRequestEvent.ACTION_COMPLETE));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                performActionOnError(volleyError, new GetUserEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }
        });

        ApiHelper.getInstance().execute(getUserRequest);
    }

    public void updateUser(Map<String, String> params) {
        busUtils.deliverEvent(new UpdateUserEvent(BaseRequestEvent.ACTION_START));

        LOGGER.d("updateUser");

        // The update answers with the same response type as a user fetch, which the COMPLETE event
        // carries.
        UpdateUserRequest updateUserRequest = new UpdateUserRequest(params, new Response.Listener<GetUserResponse>() {
            @Override
            public void onResponse(GetUserResponse getUserResponse) {
                busUtils.deliverEvent(new UpdateUserEvent(BaseRequestEvent.ACTION_COMPLETE, getUserResponse));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                performActionOnError(volleyError, new UpdateUserEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }
        });

        ApiHelper.getInstance().execute(updateUserRequest);
    }

    public void uploadProfilePicture(Map<String, String> params) {
        busUtils.deliverEvent(new ProfileImageUploadEvent(BaseRequestEvent.ACTION_START));

        LOGGER.v("profile_id: " + params.get("profile_id"));
        LOGGER.v("file_path: " + params.get("file_path"));
        // Writes the profile id into the UPLOAD_PROFILE_PIC constant's path. The change stays on
        // the shared enum, and the next upload overwrites that segment again.
        ApiMethod.UPLOAD_PROFILE_PIC.replaceProfileId(params.get("profile_id"));
        // A map without file_path yields a null path for the request.
        String imagePath = params.get("file_path");

        LOGGER.v("requestUrl: " + ApiMethod.UPLOAD_PROFILE_PIC.getDescription());

        ProfileImageUploadRequest uploadRequest = new ProfileImageUploadRequest(imagePath, new Response.Listener<BaseResponse>() {

            @Override
            public void onResponse(BaseResponse baseResponse) {
                // Only completion is reported; the BaseResponse is dropped.
                busUtils.deliverEvent(new ProfileImageUploadEvent(BaseRequestEvent.ACTION_COMPLETE));
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                performActionOnError(volleyError, new ProfileImageUploadEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }

        });

        ApiHelper.getInstance().execute(uploadRequest);
    }

    public void updateProfileInfo(Map<String, String> params) {
        busUtils.deliverEvent(new UpdateExpertEvent(BaseRequestEvent.ACTION_START));

        UpdateExpertRequest updateExpertRequest = new UpdateExpertRequest(params, new Response.Listener<UpdateExpertResponse>() {

            @Override
            public void onResponse(UpdateExpertResponse updateProfileResponse) {
                // The response body is not forwarded; only completion is reported.
                busUtils.deliverEvent(new UpdateExpertEvent(BaseRequestEvent.ACTION_COMPLETE));
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                performActionOnError(volleyError, new UpdateExpertEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }

        });

        ApiHelper.getInstance().execute(updateExpertRequest);
    }

    /**
     * A 401 on login is delivered as its error event, so the failed credentials can be shown. A
     * 401 on any other call logs out through Utils.logout(true, true) and delivers no event. Every
     * other failure, including one with no HTTP response, is delivered.
     */
    private void performActionOnError(VolleyError error, BaseRequestEvent event) {
        //Check error type and perform action
        if (isAuthorizationError(error)) {
            if(event instanceof LoginEvent)
                busUtils.deliverEvent(event);
            else
                Utils.logout(true, true);

        } else {
            //Other error case
            busUtils.deliverEvent(event);
        }
    }

    private boolean isAuthorizationError(VolleyError error) {
        // A failure that produced no HTTP response never counts as unauthorized. Otherwise only
        // status 401 does, so a 403 goes out as a plain error event.
        if (error.networkResponse != null) {
            // The status is logged for any failure that has a response, not only for a 401.
            LOGGER.e("networkResponse status code: %d", error.networkResponse.statusCode);
            return error.networkResponse.statusCode == 401;
        }
        return false;
    }

    public void getProperties() {
        busUtils.deliverEvent(new GetPropertiesEvent(BaseRequestEvent.ACTION_START));

        LOGGER.d("getProperties");
        
        GetPropertiesRequest getPropertiesRequest = new GetPropertiesRequest(new Response.Listener<GetPropertiesResponse>() {
            @Override
            public void onResponse(GetPropertiesResponse getPropertiesResponse) {
                // The parsed properties ride on COMPLETE for listeners to read.
                busUtils.deliverEvent(new GetPropertiesEvent(BaseRequestEvent.ACTION_COMPLETE, getPropertiesResponse));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error event carries no VolleyError, so listeners cannot see the cause.
                performActionOnError(volleyError, new GetPropertiesEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }
        });

        ApiHelper.getInstance().execute(getPropertiesRequest);
    }

    public void getTurnCredentials() {
        busUtils.deliverEvent(new GetTurnCredentialsEvent(BaseRequestEvent.ACTION_START));

        LOGGER.d("getTurnCredentials");

        GetTurnCredentialsRequest getTurnCredentialsRequest = new GetTurnCredentialsRequest(new Response.Listener<GetTurnCredentialsResponse>() {
            @Override
            public void onResponse(GetTurnCredentialsResponse getTurnCredentialsResponse) {

                // The fetched TURN credentials travel on the COMPLETE event.
                busUtils.deliverEvent(new GetTurnCredentialsEvent(BaseRequestEvent.ACTION_COMPLETE, getTurnCredentialsResponse));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                performActionOnError(volleyError, new GetTurnCredentialsEvent(BaseRequestEvent.ACTION_ENDED_WITH_ERROR));
            }
        });

        ApiHelper.getInstance().execute(getTurnCredentialsRequest);
    }
    
}
