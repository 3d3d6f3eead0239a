/*
 * Runnable that removes the owner's dialog 3, then shows the unable_to_get_track_info string as a
 * long toast on the owner.
 */
package com.mivorio.dev702818.app766183;

import android.widget.Toast;

final class Audio280692ErrorRunnable implements Runnable {

    final Audio280692 owner;

    Audio280692ErrorRunnable(final Audio280692 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
