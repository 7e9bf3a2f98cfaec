/*
 * Image view drawn on a filled oval background with a fixed elevation, whose animation start and
 * end events are passed on to an optional listener. setBackgroundColor recolours that oval instead
 * of replacing the background.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

public final class CircleImageView extends ImageView
{

    public Animation.AnimationListener animationListener;

    public CircleImageView(Context context)
    {
        super(context);
        float density = getContext().getResources().getDisplayMetrics().density;
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        // 4 dp in pixels: a density of 2.0 gives an elevation of 8 px.
        ViewCompat.setElevation(this, density * 4F);
        // Opaque ARGB default fill for the oval; setBackgroundColor can change it later.
        shapeDrawable.getPaint().setColor(0xfffafafa);
        ViewCompat.setBackground(this, shapeDrawable);
    }

    @Override
    public final void onAnimationEnd()
    {
        super.onAnimationEnd();
        // The listener receives the view's current animation; with no listener set, the event goes
        // no further.
        if(animationListener != null)
            animationListener.onAnimationEnd(getAnimation());
    }

    @Override
    public final void onAnimationStart()
    {
        super.onAnimationStart();
        if(animationListener != null)
            animationListener.onAnimationStart(getAnimation());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void setBackgroundColor(int color)
    {
        // When the background is not a ShapeDrawable, the colour is ignored rather than applied.
        if(getBackground() instanceof ShapeDrawable)
        {
            ShapeDrawable shapeDrawable = (ShapeDrawable)getBackground();
            shapeDrawable.getPaint().setColor(color);
        }
    }
}
