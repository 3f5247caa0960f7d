/*
 * Binds a list of media entries to items that show a thumbnail and a time label. A tap reports the
 * thumbnail URL, and a long press reports the file URL. Each listener may be null or set at any
 * time, since both are checked only when the event happens.
 */
package com.qualezo.treatmentsystem.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.bean.Mediafile;

import java.util.ArrayList;

/**
 * 病历中的多媒体文件横向列表：缩略图和时间。点击交给OnImageClickListener，长按交给OnImageActionListener。
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaHolder> {
    private Context context;
    /**
     * The list is held as given, not copied; after a change the caller must notify the adapter.
     */
    private ArrayList<Mediafile> mediafiles;
    private OnImageClickListener imageClickListener;
    private OnImageActionListener imageActionListener;

    public MediaAdapter(Context context, ArrayList<Mediafile> mediafiles) {
        this.context = context;
        this.mediafiles = mediafiles;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    public void setOnImageActionListener(OnImageActionListener listener) {
        this.imageActionListener = listener;
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaHolder(View.inflate(context, R.layout.media_item, null));
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        final Mediafile mediafile = mediafiles.get(position);
        // The placeholder is shown until Glide finishes loading imagUrl.
        Glide.with(context).load(mediafile.getImagUrl()).placeholder(R.drawable.default_picture).into(holder.image);
        // A null time shows as an empty string, so a recycled holder never keeps an older entry's
        // time.
        holder.time.setText(mediafile.getMultfileTime() == null ? "" : mediafile.getMultfileTime());
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageClickListener != null) {
                    // A tap passes imagUrl, the same URL used for the thumbnail.
                    imageClickListener.onImageClick(mediafile.getImagUrl());
                }
            }
        });
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imageActionListener != null) {
                    // A long press passes fileUrl, not the thumbnail URL.
                    imageActionListener.onImageAction(mediafile.getFileUrl());
                }
                // Returning true consumes the long press, so no tap follows it, even when no
                // listener is set.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediafiles.size();
    }

    static class MediaHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView time;

        MediaHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.media_image);
            time = (TextView) itemView.findViewById(R.id.media_time);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(String url);
    }

    public interface OnImageActionListener {
        void onImageAction(String url);
    }
}
