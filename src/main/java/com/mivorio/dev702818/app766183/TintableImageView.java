/*
 * An ImageView that tints its image with a color filter, using the color a ColorStateList gives
 * for the view's current drawable state. The tint list is read from the tint attribute at
 * construction and can be replaced with setImageTint. It is applied again whenever the drawable
 * state changes and the list is stateful.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadStyledAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.loadStyledAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (this.tintList != null) {
			// A state with no matching color falls back to 0, a fully transparent color.
			setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}

	}

	private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// A missing tint resource throws NotFoundException, which is caught so the view is still
		// created, just without a tint.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				int tintListId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id is resolved through AppCompatResources so color-state-list
				// resources load on older releases; an inline color has no id and is read
				// directly.
				if (tintListId != 0) {
					this.tintList = AppCompatResources.getColorStateList(context, tintListId);
				} else {
					this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				this.applyTint();
			}
		} catch (Resources.NotFoundException ignored) {
		}
	}

	public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
		this.tintList = tint;
		this.tintMode = mode;
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), mode);
			this.invalidate();
		} else {
			// A null tint removes any filter, though the given mode is still stored.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (this.tintList != null && this.tintList.isStateful()) {
			this.applyTint();
		}
	}
}
