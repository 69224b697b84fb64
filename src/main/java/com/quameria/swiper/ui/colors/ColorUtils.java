package com.quameria.swiper.ui.colors;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.quameria.swiper.R;
import com.quameria.swiper.swipeback.Utils;

/**
 * Maps an icon code to a fill color on the shade; only -1 and codes with no case of their own take
 * the color argument.
 */
public class ColorUtils {
  /**
   * Colorize the icons based on the file type color coding
   * @param icon an icon associated with the file
   */
  public static void colorizeIcons(Context context, int icon, GradientDrawable shade, int color ) {
    // A new code needs its own case to get a fixed shade; otherwise it falls to the caller's
    // color.
    switch(icon) {
      // Generic color, then replaced by the given color
      case -1:
        shade.setColor(Utils.getColor(context,R.color.generic_item));
        shade.setColor(color);
        break;
      // Common Document
      case 13:
        shade.setColor(Utils.getColor(context,R.color.text_item));
        break;
      case 9:
        shade.setColor(Utils.getColor(context,R.color.pdf_item));
        break;
      // Archive files
      case 4:
        shade.setColor(Utils.getColor(context,R.color.archive_item));
        break;
      // Video Files
      case 8:
      case 14:
        shade.setColor(Utils.getColor(context,R.color.video_item));
        break;
      // Music Files
      case 1:
        shade.setColor(Utils.getColor(context,R.color.audio_item));
        break;
      // Android Application Files
      case 0:
        shade.setColor(Utils.getColor(context,R.color.apk_item));
        break;
      // Code Files
      case 3:
        shade.setColor(Utils.getColor(context,R.color.code_item));
        break;
      default:
        shade.setColor(color);
        break;
    }
  }
}
