/*
 * Bottom sheet listing the shared MediaPlayer playlist, numbered from 1, with an indicator on the
 * current track. Tapping a row toggles playback when it holds the current item, or otherwise plays
 * that index; a position outside the adapter range dismisses the sheet.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.BaseBottomSheet;

import java.util.List;

public class PlaylistSheet extends BaseBottomSheet implements AdapterView.OnItemClickListener {
   private PlaylistAdapter adapter;

   public PlaylistSheet(Context context) {
      super(context);
      this.setContentView(R.layout.bottom_sheet);
      ListView listView = this.findViewById(android.R.id.list);
      if (listView != null) {
         listView.setAdapter(this.getOrCreateAdapter());
         listView.setOnItemClickListener(this);
      }
   }

   /**
    * Created on first use from the player's playlist and reused until clearAdapter drops it.
    */
   private PlaylistAdapter getOrCreateAdapter() {
      if (this.adapter == null) {
         this.adapter = new PlaylistAdapter(this.getContext(), MediaPlayer.getInstance().getPlaylist());
      }

      return this.adapter;
   }

   public void clearAdapter() {
      this.adapter = null;
   }

   /**
    * Redraws the rows so the track numbers and the playing indicator follow the player.
    */
   public void notifyPlaylistChanged() {
      this.getOrCreateAdapter().notifyDataSetChanged();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (position >= 0 && position < this.getOrCreateAdapter().getCount()) {
         List<PlaylistItem> playlist = MediaPlayer.getInstance().getPlaylist();
         PlaylistItem currentItem = MediaPlayer.getInstance().getCurrentItem();
         // The size check against the live playlist keeps playlist.get in range if that list is
         // shorter than the adapter count.
         if (playlist.size() > position) {
            // Compared with the current item, so tapping the playing track pauses or resumes it
            // instead of restarting it.
            if (playlist.get(position).matches(currentItem)) {
               MediaPlayer.getInstance().togglePlayback();
            } else {
               MediaPlayer.getInstance().playItemAt(position);
            }
         }
      } else {
         this.dismiss();
      }

   }

   private static class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
      public PlaylistAdapter(Context context, List<PlaylistItem> items) {
         super(context, R.layout.now_playing_playlist_row, items);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (position >= this.getCount()) {
            return null;
         } else {
            View row = convertView;
            if (convertView == null) {
               row = ViewHelper.inflate(R.layout.now_playing_playlist_row, null, this.getContext());
            }

            PlaylistItem item = this.getItem(position);
            int currentIndex = MediaPlayer.getInstance().getCurrentIndex();
            // Numbers are 1-based: position 0 shows "1".
            String trackNumber = Integer.toString(position + 1);
            ViewHelper.setChildText(row, R.id.row_track_number, trackNumber, false);
            ViewHelper.setChildText(row, R.id.row_track_title, item.title, false);
            boolean isCurrent = false;
            // The current row is chosen by index from getCurrentIndex, not by matches.
            if (position == currentIndex) {
               isCurrent = true;
            }

            if (isCurrent) {
               // The tint is set only on the current row; other rows, recycled ones included, have
               // their indicator hidden below.
               ViewHelper.setTint(row.findViewById(R.id.row_playing_indicator), ColorUtils.toIndicatorColor(ApplicationInstance.getCurrentInstance().getTintColor()));
            }

            boolean showIndicator;
            if (isCurrent) {
               showIndicator = true;
            } else {
               showIndicator = false;
            }

            ViewHelper.setVisible(row.findViewById(R.id.row_playing_indicator), showIndicator);
            return row;
         }
      }
   }
}
