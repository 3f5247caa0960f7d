/*
 * Shows a list of image strings in a RecyclerView, each loaded into its cell by Glide. Taps on an
 * image are passed to an optional OnItemClickListener along with the cell's current layout
 * position.
 */
package com.qualezo.treatmentsystem.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;

import java.util.ArrayList;

/**
 * 展示照片的适配器。
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The empty initial list is replaced by the constructor's argument, which is kept by reference
     * rather than copied.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public PhotoAdapter(Context context, ArrayList<String> photos) {
        this.photos = photos;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * May be null. The holder checks it before each call, so an adapter with no listener ignores
     * taps.
     */
    public OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Glide first shows a tenth-size thumbnail, skips the fade animation and centre-crops the
        // image. The same default drawable is used while loading and on failure.
        Glide.with(context)
                .load(photos.get(position))
                .dontAnimate()
                .thumbnail(0.1f)
                .centerCrop()
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture)
                .into(((PhotoViewHolder)holder).imageView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.show_item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    public class PhotoViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_photo);
            // Only the image gets the click listener, so taps elsewhere in the cell are not
            // reported.
            imageView.setOnClickListener(this);

        }

        @Override
        public void onClick( View view) {
            if (listener != null) {
                // getLayoutPosition gives the position as currently laid out, which is the one the
                // user saw when tapping.
                listener.onItemClick(view, getLayoutPosition());
            }
        }
    }
}
