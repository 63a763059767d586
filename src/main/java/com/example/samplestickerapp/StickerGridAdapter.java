/*
 * Shows a sticker pack's stickers as square image tiles in a RecyclerView. createStickerViewHolder
 * inflates each tile and sizes and pads its preview once; bindStickerViewHolder then swaps in the
 * sticker image for a position. getItemCount reads the pack's sticker list on every call, so it
 * tracks the list's current size.
 */
package com.example.samplestickerapp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.niz.stickers1.R;

public class StickerGridAdapter extends RecyclerView.Adapter{
    private final int itemSize;
    private int padding;
    /**
     * A value of zero or less means no cap, and the constructor sets zero; a positive value caps
     * the count, e.g. 30 stickers with a limit of 9 gives 9 items.
     */
    private int itemLimit;

    private final LayoutInflater inflater;
    private final int placeholderRes;
    private StickerPack stickerPack;


    StickerGridAdapter(LayoutInflater inflater,int placeholderRes,int itemSize,int padding,StickerPack stickerPack){
        this.itemSize = itemSize;
        this.padding = padding;
        this.itemLimit = 0;
        this.inflater = inflater;
        this.placeholderRes = placeholderRes;
        this.stickerPack = stickerPack;

    }
    @Override
    public int getItemCount() {
        int numItems = stickerPack.getStickers().size();
        return itemLimit > 0 ? Math.min(numItems,itemLimit) : numItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a StickerViewHolder, whatever
        // the view type.
        bindStickerViewHolder((StickerViewHolder)holder,position);
    }
    public void bindStickerViewHolder(StickerViewHolder holder, int position){
        // The placeholder is set first so a recycled holder does not keep showing the previous
        // sticker while the new image loads.
        holder.stickerPreview.setImageResource(placeholderRes);
        holder.stickerPreview.setImageURI(StickerUris.getUri(stickerPack.identifier,stickerPack.getStickers().get(position).imageFileName));

    }
    public StickerViewHolder createStickerViewHolder(ViewGroup parent,int viewType){
        View itemView = inflater.inflate(R.layout.sticker_image,parent,false);

        StickerViewHolder holder = new StickerViewHolder(itemView);
        // Every tile is itemSize by itemSize with equal padding inside, so the image area is
        // itemSize minus twice the padding on each side.
        ViewGroup.LayoutParams layoutParams = holder.stickerPreview.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        holder.stickerPreview.setLayoutParams(layoutParams);
        holder.stickerPreview.setPadding(padding,padding,padding,padding);

        return holder;
    }
}
