/*
 * Pairs an asset folder name with the sticker list built from it; getStickers returns the stored
 * list itself, not a copy.
 */
package com.example.samplestickerapp;

import java.util.List;

/**
 * A sticker pack bundled in the assets folder named by its identifier.
 */
public class StickerPack {
    final String identifier;
    private final List<Sticker> stickers;

    StickerPack(String identifier, List<Sticker> stickers) {
        this.identifier = identifier;
        this.stickers = stickers;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }
}
