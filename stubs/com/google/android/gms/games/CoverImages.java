// Part of the saved-games stand-in: answers the served ImageManager's image requests as the Play services
// app does, so that snapshot covers (files in the app's own files) can be loaded through it. The requested
// file is opened and its descriptor handed to the request's result receiver.
package com.google.android.gms.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileNotFoundException;

final class CoverImages extends BroadcastReceiver {
    private static Context registered;

    static void register(Context app) {
        if (registered == app) return;
        registered = app;
        app.registerReceiver(new CoverImages(), new IntentFilter("com.google.android.gms.common.images.LOAD_IMAGE"), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
        ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
        Bundle result = new Bundle();
        try {
            result.putParcelable("com.google.android.gms.extra.fileDescriptor", ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (FileNotFoundException e) {
            // answered without a descriptor: the image is reported missing
        }
        receiver.send(0, result);
    }
}
