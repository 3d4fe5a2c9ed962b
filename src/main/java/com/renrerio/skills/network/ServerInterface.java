/*
 * Declares the backend HTTP API as a Retrofit 1 service interface, one method per endpoint, each
 * returning the parsed body inside the shared Response wrapper. No method takes a callback or
 * returns an observable, so each call blocks its calling thread and must run off the Android main
 * thread. Path placeholders are filled from the matching @Path argument, @Query arguments become
 * URL parameters, and @Body objects are serialized by the adapter's converter.
 */
package com.renrerio.skills.network;

import com.renrerio.skills.entity.LoginData;
import com.renrerio.skills.entity.RequestIntroUpdate;
import com.renrerio.skills.entity.RequestJoinCommunity;
import com.renrerio.skills.entity.RequestMessage;
import com.renrerio.skills.entity.RequestPushToken;
import com.renrerio.skills.entity.Response;
import com.renrerio.skills.entity.ResponseAllData;
import com.renrerio.skills.entity.ResponseCommunities;
import com.renrerio.skills.entity.ResponseCommunityDialogs;
import com.renrerio.skills.entity.ResponseCommunityInfo;
import com.renrerio.skills.entity.ResponseCommunityJoin;
import com.renrerio.skills.entity.ResponseCommunityJoinInfo;
import com.renrerio.skills.entity.ResponseCommunityNearby;
import com.renrerio.skills.entity.ResponseConfiguration;
import com.renrerio.skills.entity.ResponseDialogs;
import com.renrerio.skills.entity.ResponseExtraUserInfo;
import com.renrerio.skills.entity.ResponseGreets;
import com.renrerio.skills.entity.ResponseInterestIds;
import com.renrerio.skills.entity.ResponseInterests;
import com.renrerio.skills.entity.ResponseLogin;
import com.renrerio.skills.entity.ResponseMessage;
import com.renrerio.skills.entity.ResponseMessages;
import com.renrerio.skills.entity.ResponseNearby;
import com.renrerio.skills.entity.ResponseOk;
import com.renrerio.skills.entity.ResponseUser;
import com.renrerio.skills.entity.ResponseVenue;
import com.renrerio.skills.entity.ResponseVenues;
import com.renrerio.skills.entity.UserLocation;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ServerInterface {

    @POST("/login")
    Response<ResponseLogin> login(@Body LoginData data);

    @POST("/chat/message")
    Response<ResponseMessage> message(@Body RequestMessage message);

    /**
     * Posts to /move/nodata with no body, unlike move, which sends a UserLocation.
     */
    @POST("/move/nodata")
    Response<ResponseOk> zombie();

    @POST("/move")
    Response<ResponseOk> move(@Body UserLocation location);

    /**
     * Boxed Double parameters: Retrofit 1 leaves out a query parameter whose value is null, so
     * callers can omit any of the three.
     */
    @GET("/nearby")
    Response<ResponseNearby> nearby(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy);

    /**
     * Same parameters and response type as nearby, sent to a separate path.
     */
    @GET("/nearby/test")
    Response<ResponseNearby> nearbyTest(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy);

    @GET("/alldata")
    Response<ResponseAllData> alldata(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy);

    @GET("/interests")
    Response<ResponseInterests> interests();

    /**
     * The list of interest ids goes as the whole request body, not as query parameters.
     */
    @POST("/interests")
    Response<ResponseInterestIds> updateInterests(@Body List<String> interestIds);

    @GET("/greets")
    Response<ResponseGreets> greets();

    /**
     * The trailing slash is part of the path and is sent as written.
     */
    @GET("/dialogs/")
    Response<ResponseDialogs> dialogs();

    /**
     * withUserId is URL-encoded into the path; lastUpdate is a primitive long, so it is always
     * sent and cannot be omitted.
     */
    @GET("/chat/{withUserId}")
    Response<ResponseMessages> history(@Path("withUserId") String withUserId, @Query("lastUpdate") long lastUpdate);

    @GET("/user/{companionId}/extra")
    Response<ResponseExtraUserInfo> extraUserInfo(@Path("companionId") String companionId);

    /**
     * includeFacebookLikes is boxed, so passing null drops the parameter from the URL.
     */
    @GET("/user/{userId}/profile")
    Response<ResponseUser> profile(@Path("userId") String userId, @Query("includeFacebookLikes") Boolean includeFacebookLikes);

    @POST("/user/intro")
    Response<ResponseUser> updateIntro(@Body RequestIntroUpdate data);

    /**
     * Sends the file as one multipart part named userpic; the TypedFile supplies both the content
     * and its MIME type.
     */
    @Multipart
    @POST("/user/userpic")
    Response<ResponseUser> uploadImage(@Part("userpic") TypedFile file);

    @POST("/user/{companionId}/ignore")
    Response<ResponseOk> ignore(@Path("companionId") String companionId);

    @GET("/chat/{companionId}/read")
    Response<ResponseOk> read(@Path("companionId") String companionId);

    @POST("/pushToken/android")
    Response<ResponseOk> updateGCMToken(@Body RequestPushToken token);

    /**
     * Takes latitude before longitude, the reverse of nearby and alldata, and as primitives both
     * are always sent; callers passing them positionally must match this order.
     */
    @GET("/configuration")
    Response<ResponseConfiguration> configuration(@Query("latitude") double latitude, @Query("longitude") double longitude);

    @GET("/venue/{venueId}")
    Response<ResponseVenue> venue(@Path("venueId") String venueId);

    /**
     * interests is sent as a single query string; its format is whatever the caller builds.
     */
    @GET("/venue/list")
    Response<ResponseVenues> venues(@Query("latitude") double latitude, @Query("longitude") double longitude, @Query("interests") String interests);

    @GET("/community/list")
    Response<ResponseCommunities> communitiesList();

    @GET("/community/{communityId}/info")
    Response<ResponseCommunityInfo> communityInfo(@Path("communityId") String communityId);

    /**
     * Keeps a trailing slash after info, unlike communityInfo.
     */
    @GET("/community/{communityId}/join/info/")
    Response<ResponseCommunityJoinInfo> communityJoinInfo(@Path("communityId") String communityId);

    /**
     * Combines a path id with a request body describing the join.
     */
    @POST("/community/{communityId}/join")
    Response<ResponseCommunityJoin> communityJoin(@Path("communityId") String communityId, @Body RequestJoinCommunity data);

    @GET("/community/{communityId}/nearby")
    Response<ResponseCommunityNearby> communityNearby(@Path("communityId") String communityId);

    /**
     * Returns the same ResponseAllData type as alldata, scoped to one community instead of a
     * location.
     */
    @GET("/community/{communityId}/alldata")
    Response<ResponseAllData> communityAlldata(@Path("communityId") String communityId);

    @GET("/community/{communityId}/dialogs")
    Response<ResponseCommunityDialogs> communityDialogs(@Path("communityId") String communityId);

    @POST("/community/{communityId}/leave")
    Response<ResponseOk> communityLeave(@Path("communityId") String communityId);

}
