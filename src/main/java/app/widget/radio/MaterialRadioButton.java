/*
 * A radio button that can tint its button from Material theme colors. The constructor wraps the
 * context in the Material theme overlay, then reads an explicit tint and the theme-colors flag
 * from styled attributes. onAttachedToWindow applies the theme tint only when the flag is set and
 * no tint exists yet. The theme tint is built once, cached in materialTintList, and pairs each
 * CHECK_STATES row with the color at the same index.
 */
package app.widget.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.lanmetro.longdi.R;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.color.MaterialColors;

/** A class that adds theme color support to radio buttons. */
public class MaterialRadioButton extends AppCompatRadioButton {
  /**
   * Row order matters: colors are assigned by index, and ColorStateList uses the first row that
   * matches the view's state.
   */
  public static final int[][] CHECK_STATES =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };

  @Nullable public ColorStateList materialTintList;
  public boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    super(
        MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton),
        attrs,
        R.attr.radioButtonStyle);

    // Uses the overlay-wrapped context given to super, so attributes resolve against the Material
    // overlay rather than the caller's theme.
    context = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            R.styleable.MaterialRadioButton,
            R.attr.radioButtonStyle,
            R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
    // Indexes 0 and 1 are positions in R.styleable.MaterialRadioButton. An explicit tint here is
    // kept, because onAttachedToWindow applies theme colors only when no tint is set.
    if (a.hasValue(0)) {
      setButtonTintList(MaterialResources.getColorStateList(context, a, 0));
    }
    useMaterialThemeColors = a.getBoolean(1, false);
    a.recycle();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A tint set in the constructor or later takes precedence; the theme tint fills in only when
    // none exists.
    if (useMaterialThemeColors && getButtonTintList() == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    // Passing false clears the tint to null, which also drops any explicit tint.
    setButtonTintList(useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }

  @NonNull
  private ColorStateList getMaterialThemeColorsTintList() {
    // Built lazily on first use and reused afterwards, so it is not rebuilt if theme colors change
    // later.
    if (materialTintList == null) {
      int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
      int[][] states = CHECK_STATES;
      int[] colors = new int[states.length];
      // Each value blends a color over the surface: 1.0 gives colorControlActivated fully, while
      // 0.54 and 0.38 mix in colorOnSurface at those opacities.
      int disabledControlAlpha = MaterialColors.layer(colorSurface, colorControlActivated, 1.0F);
      int disabledAlpha = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
      int defaultAlpha = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);

      // Enabled checked gets the activated color, enabled unchecked the 0.54 blend, and both
      // disabled rows the 0.38 blend.
      colors[0] = disabledControlAlpha;
      colors[1] = defaultAlpha;
      colors[2] = disabledAlpha;
      colors[3] = disabledAlpha;

      materialTintList = new ColorStateList(states, colors);
    }
    return materialTintList;
  }
}
