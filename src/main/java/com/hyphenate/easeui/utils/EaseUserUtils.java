/*
 * Turns a chat account name into display data. It posts the name, with the saved token, to a
 * customer lookup service, then fills avatar views, name views or a transfer view from the JSON
 * reply. Each public method sends its own asynchronous POST. On success the reply's detail string
 * is parsed as a second JSON object, and the avatar and name methods cache it through
 * ImageDBManager as an ImageInfo row. When the service reports anything other than success, or the
 * request fails, the same account is looked up in that local table instead. Loading the class
 * reads EaseUI's context and profile provider, so EaseUI must be set up first.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.domain.ImageInfo;
import com.hyphenate.easeui.model.db.ImageDBManager;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseUserUtils {

    /**
     * Endpoint shared by all four lookups; each posts the account as hxAccount, with the token in
     * a header.
     */
    private static final String FIND_CUSTOMER_URL = "https://service.example:8443/app/doctor/findCustomerByHxAccount.do";

    /**
     * Captured once in the static block, so a provider set on EaseUI after this class loads is not
     * seen here.
     */
    static EaseUI.EaseUserProfileProvider userProvider;

    /**
     * Edge length in pixels (48 dp through DensityUtils), computed once at class load; every Glide
     * load in this class is resized to this square.
     */
    private static int mHeight = DensityUtils.dp2px(EaseUI.getInstance().getContext(), 48);

    static {
        userProvider = EaseUI.getInstance().getUserProfileProvider();
    }

    /**
     * 获取联系人信息
     */
    public static EaseUser getUserInfo(String username) {
        // Delegates to the provider captured at class load; no network or database access happens
        // here.
        return userProvider.getUser(username);
    }

    //从数据库获取本地用户的头像
    private static void onHandlerError(String userId, ImageView imageView) {
        // Avatar-only fallback: with no cached row or an empty photo URL the image view is left as
        // it was; a photo URL that fails to load shows the default avatar.
        ImageInfo user = ImageDBManager.getInstance().getImageTableDao().getContactByHx(userId);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPhoto())) {
                Glide.with(EaseUI.getInstance().getContext())
                        .load(user.getPhoto())
                        .centerCrop()
                        .dontAnimate().override(mHeight, mHeight)
                        .error(R.drawable.ease_default_avatar).into(imageView);
            }
        }
    }

    //从数据库获取本地用户的头像和名称
    private static void onHandlerError(String userId, ImageView imageView, TextView textView) {
        // Same lookup as the avatar-only fallback, plus the cached name. An empty name leaves the
        // text view untouched, while the name-only fallback switches to the nickname in that case.
        ImageInfo user = ImageDBManager.getInstance().getImageTableDao().getContactByHx(userId);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPhoto())) {
                Glide.with(EaseUI.getInstance().getContext())
                        .load(user.getPhoto())
                        .centerCrop()
                        .dontAnimate().override(mHeight, mHeight)
                        .error(R.drawable.ease_default_avatar).into(imageView);
            }
            if (!TextUtils.isEmpty(user.getName())) {
                textView.setText(user.getName());
            }
        }
    }

    //从数据库获取本地用户的名称
    private static void onHandlerError(String userId, TextView textView) {
        // Name-only fallback: prefers the cached name, otherwise shows the nickname; nothing
        // changes when no row exists for the account.
        ImageInfo user = ImageDBManager.getInstance().getImageTableDao().getContactByHx(userId);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getName())) {
                textView.setText(user.getName() + "");
            } else {
                textView.setText(user.getNick() + "");
            }
        }
    }


    /**
     * Makes transfer visible only when the account's type is patient. The type comes from the
     * service reply, or from the cached row when the service does not report success or the
     * request fails. The view is never hidden here, so the caller sets its starting visibility;
     * nothing is written to the cache.
     */
    public static void setTransferView(final String username, final View transfer) {
        // Empty when no token has been saved under this key; the request is still sent.
        final String token = SpUtils.getInstance().getString("token", "");
        PostRequest postRequest = OkHttpUtils.post(FIND_CUSTOMER_URL)
                .headers("token", token).params("hxAccount", username);
        postRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Both result and detail must be present. A missing key throws JSONException,
                    // which is only logged, so neither the reply nor the cache is used.
                    String result = jsonObject.getString("result");
                    String detail = jsonObject.getString("detail");
                    if ("success".equals(result)) {
                        // detail carries a JSON object encoded as a string, so it is parsed a
                        // second time.
                        JSONObject userJson = new JSONObject(detail);
                        // All three keys must exist even though only type decides visibility; a
                        // missing one throws and skips the update.
                        String realName = userJson.getString("realname");
                        String nickname = userJson.getString("nickname");
                        String type = userJson.getString("type");
                        if ("patient".equals(type)) {
                            transfer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ImageInfo imInfo = ImageDBManager.getInstance().getImageTableDao().getContactByHx(username);
                        if (imInfo != null) {
                            if ("patient".equals(imInfo.getType())) {
                                transfer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // Network or HTTP failure takes the same cache check as a non-success reply.
                ImageInfo imInfo = ImageDBManager.getInstance().getImageTableDao().getContactByHx(username);
                if (imInfo != null) {
                    if ("patient".equals(imInfo.getType())) {
                        transfer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }


    /**
     * Avatar-only variant; context is not read. On success it loads headImage into the view and
     * caches the account, realname, URL and type.
     */
    public static void setUserAvatarName(final Context context, final String username, final ImageView headImage) {
        final String token = SpUtils.getInstance().getString("token", "");
        PostRequest postRequest = OkHttpUtils.post(FIND_CUSTOMER_URL)
                .headers("token", token).params("hxAccount", username);
        postRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String result = jsonObject.getString("result");
                    String detail = jsonObject.getString("detail");
                    if ("success".equals(result)) {

                        JSONObject userJson = new JSONObject(detail);
                        // headImage, realname and type must all be present; a missing key throws
                        // before the avatar loads or the cache is written.
                        String headImageUrl = userJson.getString("headImage");
                        String realName = userJson.getString("realname");
                        String type = userJson.getString("type");

                        Glide.with(EaseUI.getInstance().getContext())
                                .load(headImageUrl)
                                .centerCrop()
                                .dontAnimate().override(mHeight, mHeight)
                                .error(R.drawable.ease_default_avatar)
                                .into(headImage);

                        // Saved on every successful lookup, so a later failed request falls back
                        // to these values.
                        ImageDBManager.getInstance().getImageTableDao().saveContact(new ImageInfo(username, realName, headImageUrl, type));
                    } else {
                        // A reply that is not success is treated like a network failure and served
                        // from the cache.
                        onHandlerError(username, headImage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                onHandlerError(username, headImage);
            }
        });
    }

    /**
     * Fills both the avatar and a name view. It takes the same service and cache paths as the
     * avatar-only variant, and also needs nickname in the reply.
     */
    public static void setUserAvatarName(final Context context, final String username, final ImageView headImage, final TextView name) {
        final String token = SpUtils.getInstance().getString("token", "");
        PostRequest postRequest = OkHttpUtils.post(FIND_CUSTOMER_URL)
                .headers("token", token).params("hxAccount", username);
        postRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String result = jsonObject.getString("result");
                    String detail = jsonObject.getString("detail");
                    if ("success".equals(result)) {

                        JSONObject userJson = new JSONObject(detail);
                        String headImageUrl = userJson.getString("headImage");
                        String realName = userJson.getString("realname");
                        String nickname = userJson.getString("nickname");
                        String type = userJson.getString("type");

                        Glide.with(EaseUI.getInstance().getContext())
                                .load(headImageUrl)
                                .centerCrop()
                                .dontAnimate().override(mHeight, mHeight)
                                .error(R.drawable.ease_default_avatar)
                                .into(headImage);

                        // The real name wins when non-empty. For example, realname "" with
                        // nickname "Tom" shows Tom. The nickname itself is not cached.
                        if (!TextUtils.isEmpty(realName)) {
                            name.setText(realName);
                        } else {
                            name.setText(nickname);
                        }
                        //保存真实信息
                        updateUserInfo(headImageUrl, realName, type, username);

                    } else {
                        //请求结果不成功时从本地数据库查找并显示
                        onHandlerError(username, headImage, name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // Restores both the avatar and the name from the cached row; views stay unchanged
                // when there is no row.
                onHandlerError(username, headImage, name);
            }
        });

    }

    /**
     * Name-only variant. The reply must still contain headImage, because getString throws when it
     * is absent. The URL is cached with the name and type, so the avatar fallbacks can use it
     * later.
     */
    public static void setUserNick(final String username, final TextView name) {
        final String token = SpUtils.getInstance().getString("token", "");
        PostRequest postRequest = OkHttpUtils.post(FIND_CUSTOMER_URL)
                .headers("token", token).params("hxAccount", username);
        postRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String result = jsonObject.getString("result");
                    String detail = jsonObject.getString("detail");
                    if ("success".equals(result)) {

                        JSONObject userJson = new JSONObject(detail);
                        String headImageUrl = userJson.getString("headImage");
                        String realName = userJson.getString("realname");
                        String nickname = userJson.getString("nickname");
                        String type = userJson.getString("type");

                        // Same choice as the avatar-and-name variant: realname when non-empty,
                        // else nickname.
                        if (!TextUtils.isEmpty(realName)) {
                            name.setText(realName);
                        } else {
                            name.setText(nickname);
                        }

                        //保存真实信息
                        updateUserInfo(headImageUrl, realName, type, username);
                    } else {
                        //如果从网络请求失败的话再从本地查找出来并显示
                        onHandlerError(username, name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // On failure only the name is restored, from the cached name or nickname.
                onHandlerError(username, name);
            }
        });
    }


    /**
     * Builds the row in the same argument order the avatar-only path uses (account, name, URL,
     * type) and saves it; the nickname is not stored.
     */
    private static void updateUserInfo(String headImageUrl, String realName, String type, String easemobId) {
        //保存真实信息
        ImageInfo user = new ImageInfo(easemobId, realName, headImageUrl, type);
        ImageDBManager.getInstance().getImageTableDao().saveContact(user);
    }
}
