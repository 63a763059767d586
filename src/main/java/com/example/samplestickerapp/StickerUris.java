package com.example.samplestickerapp;

import android.net.Uri;

/**
 * Builds the Uri through which Fresco loads a bundled sticker from the assets.
 */
class StickerUris {
    static Uri getUri(String identifier, String fileName) {
        return Uri.parse("asset:///" + identifier + "/" + fileName);
    }
}
