/*
 * Keeps the sticker preview view of each inflated grid item, found once by ID, so the adapter can
 * size and bind it.
 */
package com.example.samplestickerapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.niz.stickers1.R;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView stickerPreview;
    StickerViewHolder(View itemView){
        super(itemView);
        stickerPreview = itemView.findViewById(R.id.sticker_preview);
    }
}
