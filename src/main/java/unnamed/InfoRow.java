/*
 * Base class for one label and value row of location info. Each row inflates a two-text layout,
 * listens to a broker subject and shows that subject's value. A timer for each row recolors the
 * value from black toward red as the subject ages. setValue, setColor and the timer only post
 * messages to an UpdateHandler, which applies text and color on the thread that built the row.
 * setValue and setLabel also send a local "value-changed" broadcast. The texts and colors are
 * static, so all rows share them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class InfoRow implements BrokerListener

    {
    /**
     * Texts shown while a value is unknown or loading.
     */
    static String unknownText;
    static String loadingText;
    /**
     * Text colors for unknown, stale and known values.
     */
    static int unknownColor;
    static int staleColor;
    static int textColor;
    /**
     * The subclass constructors add this row as a listener of this subject after super returns.
     */
    Broker.SubjectType type;
    Broker broker;

    LinearLayout layout;
    TextView labelView;
    TextView dataView;

    /**
     * Created without a Looper argument, so it binds to the constructing thread; rows must
     * therefore be built on a thread that has a Looper, normally the UI thread.
     */
    private UpdateHandler handler;

        @SuppressLint("InflateParams")
        public InfoRow( final Broker.SubjectType type )
            {

            this.type = type;
            broker = Broker.getInstance();

            final Context context = broker.getContext();

            // Every constructor reloads these shared statics, so the row built last sets them for
            // all rows.
            unknownText = context.getString( R.string.unknown );
            loadingText = context.getString( R.string.loading );
            final Resources res = context.getResources();
            unknownColor = res.getColor( R.color.unknown );
            textColor= res.getColor(android.R.color.black);
            staleColor = res.getColor( R.color.stale );

            // Inflated without a parent; the caller attaches getLayout() where the row should
            // appear.
            layout = (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.text_pair, null );
            labelView = (TextView) layout.findViewById( R.id.label );
            dataView = (TextView) layout.findViewById( R.id.data );
            handler = new UpdateHandler( dataView, type );
            // Placeholder label; each subclass replaces it right after super returns.
            setLabel( R.string.unknown );
            // From this point a Timer thread posts a REFRESH every 1000 ms, so the age color
            // advances even when the value does not change.
            startTimer();
            }

        /**
         * Puts whole seconds, capped at 255, into the red channel with full alpha. For example, an
         * age of 30500 ms gives 30 s and so 0xff1e0000; at 255 s or more the result is 0xffff0000,
         * pure red. The int multiplication wraps into the sign bit, which still gives the intended
         * ARGB bits.
         */
        private static int ageColor(final long age )
            {
            final int ageInSec = (int) ( age / 1000 );
            return ( 0xff00 + (ageInSec <= 0xff ? ageInSec : 0xff) ) * ( 0x100 * 0x100 );
            }

    /**
     * Set the text color of a view. This is the core function that actually
     * sets the color. If the view isn't currently shown then it is not set.
     * @param view The view to set the color for.
     * @param color The color to set.
     */
    private static void setTextColor( final TextView view, final int color )
            {
            // An off-screen view keeps its old color until a later REFRESH finds it shown.
            if( view.isShown() )
                view.setTextColor( color );
            }

            /**
             * Runs on the handler thread for REFRESH; it is synchronized on the class, so all rows
             * share one lock.
             */
            private static synchronized void updateColor(final TextView view, final Broker.SubjectType type )
            {
            // Placeholder texts keep the unknown color and are never aged.
            if( view.getText() == null || unknownText.equals( view.getText() ) || loadingText.equals( view.getText() ) )
                {
                setTextColor(view, unknownColor );
                }
            else
                {
                // Shade from black toward red as the value ages
                final Broker broker=Broker.getInstance();
                // A fresh value is black, since 0 s gives 0xff000000.
                setTextColor(view, ageColor( broker.getSubject( type ).getAge() ) );
                }
            }

            private static void setValueText( final TextView view,  final String newValue)
            {
            // The value is applied even while the row is off screen, so it shows once scrolled in.
            // A null value shows the loading text
            if(newValue==null)
                view.setText( R.string.loading);
            else
                view.setText( newValue );

            // Re-layout the row to fit the new text
            view.getParent().requestLayout();


            // Placeholder values are checked against the text itself, because null has already
            // been turned into the loading text above.
            if( newValue == null || unknownText.equals( newValue ) || loadingText.equals( newValue ) )
                {
                setTextColor( view, unknownColor );
                }
            else
                {
                // Starts black; later REFRESH messages replace this with the age color.
                setTextColor( view, textColor);
                }
            }

            private void refresh() {
            // Message.obtain takes a message from Android's pool instead of allocating a new one.
            final Message msg = Message.obtain();
            msg.what = UpdateHandler.REFRESH;
            handler.sendMessage( msg );
            }

            private void startTimer() {
            new Timer().schedule( new TimerTask()
                {
                @Override
                public void run()
                    {
                    refresh();
                    }
                }, 0, 1000 );
            }

            private void broadcastChange() {
            final Context context = broker.getContext();
            // Sent through LocalBroadcastManager, so it reaches only receivers inside this app.
            LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "value-changed" ) );
            }

            public abstract String getKey();

            synchronized void setColor( final int color )
                {
                // Posted rather than applied directly, so the color change happens on the
                // handler's thread.
                final Message msg = Message.obtain();
                msg.what = UpdateHandler.SET_COLOR;
                final Bundle data = new Bundle();
                data.putInt( "color", color );
                msg.setData( data );
                handler.sendMessage( msg );
                }

            @Override
            public synchronized void onValueChanged( final Broker.SubjectType type )
                {
                // Subclasses call this first and then, if the event concerns them, set a new
                // value.
                refresh();
                }

            public synchronized void setValue( final String value )
                {
                // Queued before SET_VALUE, so this REFRESH colors the old text; the new text then
                // gets its color from setValueText.
                refresh();

                final Message msg = Message.obtain();
                msg.what = UpdateHandler.SET_VALUE;
                final Bundle data = new Bundle();
                data.putString( "value", value );
                msg.setData( data );
                handler.sendMessage( msg );
                // Sent after posting, so a receiver may run before the text is actually shown.
                broadcastChange();
                }

            protected String filterUnknown(final String value ) {
            // For example, "Ohio (?)" is returned unchanged, while "Ohio" and null both give null.
            return value != null && value.contains( "(?)" ) ? value : null;
        }

        @Override
        public void onStale()
            {
            // Only placeholder texts get the stale color; real values keep their age color.
            if( dataView.getText().equals( unknownText ) || dataView.getText().equals( loadingText ) )
                setColor( staleColor );
            }

        public void setLabel( final int label )
            {
            // Unlike setValue, this changes the view directly on the calling thread instead of
            // going through the handler.
            labelView.setText( label );
            broadcastChange();
            }

        public LinearLayout getLayout()
            {
            return layout;
            }


    /**
     * UI Handler to update the GUI.
     * Used to load values into TextView texts asynchronously.
     */
    static class UpdateHandler extends Handler
        {
        /**
         * Message codes posted by setValue, setColor and refresh.
         */
        static final int SET_VALUE = 0;
        static final int SET_COLOR = 1;
        static final int REFRESH = 2;

        TextView view;
        private Broker.SubjectType type;

        UpdateHandler( final TextView view, final Broker.SubjectType type ) {
            this.view = view;
            this.type = type;
        }

        @Override
        public void handleMessage( final Message msg )
            {
            final Bundle bundle = msg.getData();
            // Messages are handled in the order they were posted, on the thread that owns the
            // handler.
            switch( msg.what )
                {
                case SET_VALUE:
                    setValueText( view, bundle.getString( "value" ) );
                    break;

                case SET_COLOR:
                    setTextColor( view, bundle.getInt( "color" ) );
                    break;

                case REFRESH:
                    updateColor( view, type );
                    break;
                }
            }
        }
    }
