/*
 * Runnable that closes dialog 3 and tells the user, with a long toast, that track info could not
 * be read.
 */
package com.talveno.urlwabil;

import android.widget.Toast;

final class Audio437671_TrackInfoError
  implements Runnable
{
  Audio437671_TrackInfoError(Audio437671 activity)
  {
      outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Shown after dialog 3 closes.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio437671 outer;
}
