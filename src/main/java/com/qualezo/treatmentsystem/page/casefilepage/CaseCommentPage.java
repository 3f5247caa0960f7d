/*
 * Shows the comments on one case record in a list and lets the user post a new one. The
 * constructor builds the view and then loads the comments; posting sends the text and, on success,
 * reloads the whole list. Both requests carry the saved token header and share CommentCallback.
 * That callback runs the success branch only when the reply's result is success. Otherwise it
 * sends an expired login to the login screen or shows an error toast. The comments list is the
 * adapter's only data source and is refilled in place on each load.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.CaseFileDetailActivity;
import com.qualezo.treatmentsystem.activity.LoginActivity;
import com.qualezo.treatmentsystem.bean.CaseComment;
import com.qualezo.treatmentsystem.page.BasePage2;
import com.qualezo.treatmentsystem.util.DateUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病历的评论页：列出评论，并可发表评论。
 */
public class CaseCommentPage extends BasePage2 {
    /**
     * Host screen. It supplies the context for views, toasts and Glide, and the prefs that hold
     * the token.
     */
    private CaseFileDetailActivity activity;
    private long recordId;
    /**
     * Backing list of CommentAdapter. Each load clears and refills it in place, so the adapter
     * keeps pointing at the same object.
     */
    private List<CaseComment.DetailBean> comments = new ArrayList<>();
    private BaseAdapter adapter;
    private EditText commentEdit;
    private Gson gson = new Gson();

    public CaseCommentPage(CaseFileDetailActivity activity, long recordId) {
        this.activity = activity;
        this.recordId = recordId;
        // createView must run first, because the load reply calls adapter.notifyDataSetChanged and
        // createView is what assigns adapter.
        view = createView();
        loadComments();
    }

    public View createView() {
        View root = View.inflate(activity, R.layout.casecomment_page, null);
        ListView listView = (ListView) root.findViewById(R.id.comment_list);
        commentEdit = (EditText) root.findViewById(R.id.comment_edit);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        root.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        return root;
    }

    /**
     * Fetches every comment for recordId and replaces the list. Nothing is appended, so repeated
     * loads never duplicate rows.
     */
    private void loadComments() {
        OkHttpUtils.post("https://server.example:8443/api/record/getRecordComments.do")
                .headers("token", activity.prefs.getString("token"))
                .params("recordId", String.valueOf(recordId))
                .execute(new CommentCallback() {
                    @Override
                    void onSuccess(String s) {
                        // The whole reply body, already checked for result success, is parsed as
                        // CaseComment, and its detail list becomes the new contents.
                        CaseComment caseComment = gson.fromJson(s, CaseComment.class);
                        comments.clear();
                        comments.addAll(caseComment.getDetail());
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private void sendComment() {
        // The text is trimmed first, so input of only spaces counts as empty and is refused with a
        // toast before any request is made.
        String content = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            DoctorDataHelper.showToast(activity, "请输入评论内容");
            return;
        }
        OkHttpUtils.post("https://server.example:8443/api/record/addRecordComment.do")
                .headers("token", activity.prefs.getString("token"))
                .params("json", gson.toJson(new CaseComment.DetailBean(content, recordId, 0)))
                .execute(new CommentCallback() {
                    @Override
                    void onSuccess(String s) {
                        // The input is cleared only after the server accepts the post, so a failed
                        // post keeps the text for another try. The reload then shows the new
                        // comment.
                        commentEdit.setText("");
                        DoctorDataHelper.showToast(activity, "评论成功");
                        loadComments();
                    }
                });
    }

    /**
     * Shared reply handling. Subclasses supply only what to do once the server reports success.
     */
    private abstract class CommentCallback extends StringCallback {
        abstract void onSuccess(String s);

        @Override
        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // result is read first, and detail is read only when result is not success.
                // getString throws JSONException when a key is absent; the catch below then ends
                // handling with no toast.
                if ("success".equals(jsonObject.getString("result"))) {
                    onSuccess(s);
                } else if ("illegalLogin".equals(jsonObject.getString("detail"))) {
                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                    // The login flag is cleared before the login screen opens, so the stored state
                    // already marks the user as logged out.
                    activity.prefs.putBoolean("isLogin", false);
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                } else {
                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Transport failures get a single network toast, and the list and input stay as they were.
         */
        @Override
        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
            DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
        }
    }

    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so rows have no stable identity across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View row = View.inflate(activity, R.layout.doctor_comment_item, null);
            CaseComment.DetailBean comment = comments.get(position);
            // The level icon from the shared comment-row layout is hidden on this page.
            row.findViewById(R.id.icon_comment_level).setVisibility(View.GONE);
            // Glide shows the default patient avatar until the image loads, and dontAnimate skips
            // the fade-in.
            Glide.with(activity).load(comment.getUserImage()).dontAnimate()
                    .placeholder(R.drawable.icon_patient_default_avatar)
                    .into((ImageView) row.findViewById(R.id.comment_doctor_avatar));
            ((TextView) row.findViewById(R.id.comment_name)).setText(comment.getUserName() + "");
            ((TextView) row.findViewById(R.id.comment_doctor_time)).setText(DateUtils.formatDateTime(comment.getTime()));
            ((TextView) row.findViewById(R.id.comment_doctor_text)).setText(comment.getContent() + "");
            return row;
        }
    }
}
