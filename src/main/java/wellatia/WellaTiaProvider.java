/*
 * Gives a view the outline of a Chip's chip drawable, so shadow and clipping follow its shape. The
 * view argument is ignored, and with no drawable the outline's alpha is set to 0.
 */
package wellatia;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;

public class WellaTiaProvider extends ViewOutlineProvider {
  public final Chip chip;

  public WellaTiaProvider(Chip chip) {
    this.chip = chip;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void getOutline(View view, Outline outline) {
    if (chip.getChipDrawable() != null) {
      chip.getChipDrawable().getOutline(outline);
    } else {
      // No drawable: use a fully transparent outline.
      outline.setAlpha(0f);
    }
  }
}
