/*
 * Draws a text bubble off screen into a bitmap, for example to use as a map icon. A bubble layout
 * holding a RotationLayout and its text view is inflated once. Style, background and content
 * setters change that view, and render measures it at its natural size, lays it out and draws it
 * onto a transparent ARGB canvas, turned by quarter-turn steps.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenveto.hamfinder.R;
import com.google.maps.android.ui.RotationLayout;

/**
 * Renders a text bubble to a bitmap, for use as an icon.
 */
public class TextBubble

    {
    private final Context context;
    /**
     * Quarter turns: 0 leaves the bubble upright, 1 turns it 90°, 2 turns it 180°, and any other
     * value is drawn as 270°.
     */
    private int rotation;
    /**
     * A single shared drawable; setBackgroundColor recolors it and reapplies it.
     */
    private BubbleBackground background;
    private ViewGroup bubbleView;
    private float anchorU = 0.5f;
    private float anchorV = 1;

    private TextView textView;
    private View contentView;
    private RotationLayout rotationLayout;

    public TextBubble( final Context context )
        {
        this.context = context;

        background = new BubbleBackground( this.context.getResources() );

        bubbleView = (ViewGroup) LayoutInflater.from( this.context ).inflate( R.layout.amu_text_bubble, null );
        // The layout must keep the RotationLayout as its first child.
        rotationLayout = (RotationLayout) bubbleView.getChildAt( 0 );
        // textView starts out as the content; setContent may replace both.
        contentView = textView = (TextView) rotationLayout.findViewById( R.id.amu_text );

        // Style 1 falls to the defaults: a white background with dark text.
        setStyle( 1 );
        }

    /**
     * Styles 3 to 7 have fixed opaque colors; any other value, including 1 and 2, gives white.
     */
    private static int colorForStyle( final int style )
        {
        int color;
        switch( style )
            {
            case 3:
                color = 0xffcc0000;
                break;
            case 4:
                color = 0xff0099cc;
                break;
            case 5:
                color = 0xff669900;
                break;
            case 6:
                color = 0xff9933cc;
                break;
            case 7:
                color = 0xffff8800;
                break;
            default:
                color = 0xffffffff;
                break;
            }
        return color;
        }

    /**
     * Returns the text appearance for a bubble style.
     */
    private static int appearanceForStyle( final int style )
        {
        int appearance;
        // Matches colorForStyle: styles 3 to 7 have colored backgrounds and get light text, and
        // the white default gets dark text.
        switch( style )
            {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                appearance = R.style.amu_Bubble_TextAppearance_Light;
                break;
            default:
                appearance = R.style.amu_Bubble_TextAppearance_Dark;
                break;
            }
        return appearance;
        }

    public Bitmap render()
        {
        // An UNSPECIFIED spec lets the bubble take its natural size.
        final int spec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
        bubbleView.measure( spec, spec );

        int measuredWidth = bubbleView.getMeasuredWidth();
        int measuredHeight = bubbleView.getMeasuredHeight();

        // Layout must run before draw, or the children have no positions.
        bubbleView.layout( 0, 0, measuredWidth, measuredHeight );

        int width, height;

        // Quarter turns swap the sides; for example, an 80×30 bubble with rotation 1 gives a 30×80
        // bitmap.
        if( rotation == 1 || rotation == 3 )
            {
            width = bubbleView.getMeasuredHeight();
            height = bubbleView.getMeasuredWidth();
            }
        else
            {
            width = bubbleView.getMeasuredWidth();
            height = bubbleView.getMeasuredHeight();
            }

        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        // Clears the bitmap so that areas outside the bubble shape stay transparent.
        bitmap.eraseColor( Color.TRANSPARENT );
        Canvas canvas = new Canvas( bitmap );

        if( rotation == 0 )
            {
            // Do nothing
            }
        else if( rotation == 1 )
            {
            // Rotating 90° about the origin moves content to negative x, and translating by width
            // first brings it back inside the bitmap.
            canvas.translate( width, 0 );
            canvas.rotate( 90 );
            }
        else if( rotation == 2 )
            {
            canvas.rotate( 180, width / 2, height / 2 );
            }
        else
            {
            // Rotating 270° moves content to negative y, so the canvas is first translated down by
            // height.
            canvas.translate( 0, height );
            canvas.rotate( 270 );
            }

        bubbleView.draw( canvas );
        return bitmap;
        }

    public Bitmap renderText( final CharSequence text )
        {
        // textView is null when custom content without the text id is set; the bubble is then
        // rendered unchanged.
        if( textView != null )
            {
            textView.setText( text );
            }

        return render();
        }

    public void setTextAppearance( final int style )
        {
        setTextAppearance( context, style );
        }

    public void setTextAppearance( final Context context, final int style )
        {
        if( textView != null )
            {
            textView.setTextAppearance( context, style );
            }
        }

    public void setBackground( final Drawable d )
        {
        // setBackgroundDrawable is the older API for setting a view's background.
        bubbleView.setBackgroundDrawable( d );

        if( d != null )
            {
            final Rect padding = new Rect();
            // The drawable's own padding is copied so the content stays inside the bubble outline.
            d.getPadding( padding );
            bubbleView.setPadding( padding.left, padding.top, padding.right, padding.bottom );
            }
        else
            {
            // With no background, the padding from an earlier drawable is cleared.
            bubbleView.setPadding( 0, 0, 0, 0 );
            }
        }

    public void setContent( View child )
        {
        // The previous content, including the default text view, is removed.
        rotationLayout.removeAllViews();
        rotationLayout.addView( child );
        contentView = child;
        View textChild = rotationLayout.findViewById( R.id.amu_text );
        // Text calls reach the new content only if it contains a TextView with the amu_text id;
        // otherwise they do nothing.
        textView = textChild instanceof TextView ? (TextView) textChild : null;
        }

    /**
     * Example: style 4 gives 0xff0099cc with light text.
     */
    public void setStyle( final int style )
        {
        setBackgroundColor( colorForStyle( style ) );
        setTextAppearance( context, appearanceForStyle( style ) );
        }


    public void setBackgroundColor( final int color )
        {
        // Because the same drawable is reused, setBackground is called again so the view is
        // repadded with the recolored background.
        background.setColor( color );
        setBackground( background );
        }
    }
