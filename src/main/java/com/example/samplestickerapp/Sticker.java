/*
 * Holds only the file name from the asset listing; the folder comes from the pack that owns it.
 */
package com.example.samplestickerapp;

/**
 * One sticker of a pack: the name of its image file inside the pack's asset folder.
 */
public class Sticker {
    final String imageFileName;

    Sticker(String imageFileName) {
        this.imageFileName = imageFileName;
    }
}
