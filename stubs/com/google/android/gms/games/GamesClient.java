// Stand-in for Play Games' GamesClient (play-services-games), not served here. The stand-in shows no
// pop-ups of its own; it keeps the view they would be shown over.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private View popupView;

    public Task<Void> setViewForPopups(View view) {
        popupView = view;
        return Tasks.forResult(null);
    }
}
