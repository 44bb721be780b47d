/*
 * Bottom sheet with a single row, bound to the MediaPlayer instance, that sets playback speed on a
 * seek bar from 0.5x to 2.0x in 0.1 steps. Dragging the bar or pressing reset calls
 * setPlaybackSpeed on the player. After every change, the row moves a text label above the thumb
 * and shows reset only when the speed is not 1.0. The bar and thumb are tinted with the brand
 * palette's primary color, or dark gray when that color is missing or lacks contrast with white.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringComparer;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.BaseBottomSheet;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SpeedSheet extends BaseBottomSheet {
   private SpeedAdapter adapter;

   public SpeedSheet(Context context) {
      super(context);
      this.setContentView(R.layout.bottom_sheet);
      ListView listView = this.findViewById(android.R.id.list);
      if (listView != null) {
         listView.setAdapter(this.getOrCreateAdapter());
      }

   }

   private SpeedAdapter getOrCreateAdapter() {
      if (this.adapter == null) {
         // The list holds only the player, so the ListView shows exactly one row.
         this.adapter = new SpeedAdapter(this.getContext(), Arrays.asList(new MediaPlayer[]{MediaPlayer.getInstance()}));
      }

      return this.adapter;
   }

   public void clearAdapter() {
      this.adapter = null;
   }

   private static class SpeedAdapter extends ArrayAdapter<MediaPlayer> {
      public SpeedAdapter(Context context, List<MediaPlayer> players) {
         super(context, R.layout.media_speed_control, players);
      }

      // Speeds from 0.5 to 2.0 map to seek bar steps of 0.1 (0..15)
      private int speedToProgress(float speed) {
         // For example, 1.5 maps to step 10, and 3.0 is clamped to 15.
         return speed > 2.0F ? 15 : (speed < 0.5F ? 0 : Math.round((speed - 0.5F) / 0.1F));
      }

      /**
       * Moves the bar to match speed first, then sets the speed on the player and refreshes the
       * label from the bar's new progress. A null player leaves the row untouched.
       */
      private void applySpeed(MediaPlayer player, View row, float speed) {
         if (player != null) {
            SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar != null) {
               seekBar.setProgress(this.speedToProgress(speed));
            }

            player.setPlaybackSpeed(speed);
            this.updateIndicator(row);
         }
      }

      private void updateIndicator(View row) {
         if (row != null) {
            final SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar != null) {
               // Speed is read back from the bar rather than from the player, so the label shows
               // the snapped step. For example, progress 5 of 15 gives fraction 0.333 and speed
               // 1.0.
               final float fraction = (float)seekBar.getProgress() / (float)seekBar.getMax();
               float speed = this.fractionToSpeed(fraction);
               boolean showReset;
               if (speed != 1.0F) {
                  showReset = true;
               } else {
                  showReset = false;
               }

               ViewHelper.setVisible(row.findViewById(R.id.reset), showReset);
               final TextView indicator = row.findViewById(R.id.indicator_text);
               if (indicator != null) {
                  indicator.setText(StringComparer.formatSpeed(speed));
                  // Center the indicator over the thumb once the seek bar is laid out
                  seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                     @Override
                     public boolean onPreDraw() {
                        if (seekBar.getWidth() > 0) {
                           // x is the bar's left edge plus its left padding plus the track width
                           // times fraction, minus half the label width; at fraction 0 the label
                           // centers on the start of the track.
                           int x = (int)((float)(seekBar.getLeft() + seekBar.getPaddingLeft()) + (float)(seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * fraction) - indicator.getWidth() / 2;
                           indicator.setX(x);
                           // The listener removes itself after one positioned frame, and every
                           // update adds a new one.
                           if (seekBar.getViewTreeObserver().isAlive()) {
                              seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
                           }
                        }

                        return true;
                     }
                  });
               }
            }
         }
      }

      private float fractionToSpeed(float fraction) {
         // Inverse of speedToProgress: fraction times 15 steps times 0.1 plus 0.5, capped at 2.0,
         // with negative fractions giving 0.5. For example, fraction 1 gives 2.0 and fraction 0.5
         // gives 1.25.
         return fraction < 0.0F ? 0.5F : Math.min(2.0F, fraction * 15.0F * 0.1F + 0.5F);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (position >= this.getCount()) {
            return null;
         } else {
            View row = convertView;
            if (convertView == null) {
               row = ViewHelper.inflate(R.layout.media_speed_control, null, this.getContext());
               // The sheet's vertical padding is subtracted only when a row is newly inflated, so
               // a recycled row is not shrunk again.
               int padding = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
               row.setPadding(row.getPaddingLeft(), row.getPaddingTop() - padding, row.getPaddingRight(), row.getPaddingBottom() - padding);
            }

            final MediaPlayer player = this.getItem(position);
            Button resetButton = row.findViewById(R.id.reset);
            if (resetButton != null) {
               final View rowView = row;
               // Reset applies exactly 1.0 through the same path as dragging.
               resetButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     SpeedAdapter.this.applySpeed(player, rowView, 1.0F);
                  }
               });
            }

            ViewHelper.setText((TextView)row.findViewById(R.id.min_value), StringComparer.formatSpeed(0.5F), false);
            ViewHelper.setText((TextView)row.findViewById(R.id.max_value), StringComparer.formatSpeed(2.0F), false);
            SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar != null) {
               // Max 15 gives 16 positions, one per 0.1x step from 0.5 to 2.0.
               seekBar.setMax(15);
               seekBar.setProgress(this.speedToProgress(player.getPlaybackSpeed()));
               this.updateIndicator(row);
               ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
               // 0 marks "no brand color", so a primary that parses to 0 also falls back to gray.
               int color = 0;
               if (palette != null) {
                  String primary = palette.primary;
                  if (primary != null) {
                     color = ColorUtils.parseColor(primary);
                  }
               }

               // Fall back to a dark gray when the brand color is missing or lacks contrast with white
               if (color == 0 || !ColorUtils.hasContrast(color, Color.WHITE)) {
                  color = ColorUtils.parseColor("#323233");
               }

               ViewHelper.setProgressTint(seekBar, color);
               ViewHelper.setThumbTint(seekBar, color);
               // The listener reaches the adapter through a weak reference and does nothing once
               // it has been cleared.
               final WeakReference<SpeedAdapter> adapterRef = new WeakReference<>(this);
               final View rowView = row;
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                     SpeedAdapter owner = adapterRef.get();
                     if (owner != null) {
                        // setProgress calls from applySpeed arrive with fromUser false and are
                        // ignored here, so applying a speed does not feed back into itself.
                        if (!fromUser) {
                           return;
                        }

                        // Progress is turned into a fraction of max and then into a speed. For
                        // example, progress 15 of 15 gives 2.0.
                        float speed = SpeedAdapter.this.fractionToSpeed((float)progress / (float)bar.getMax());
                        owner.applySpeed(player, rowView, speed);
                     }

                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar bar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar bar) {
                  }
               });
            }

            return row;
         }
      }
   }
}
