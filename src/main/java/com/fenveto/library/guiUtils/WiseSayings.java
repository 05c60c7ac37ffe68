package com.fenveto.library.guiUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveto.hamfinder.R;
import com.fenveto.library.ManageAddOnPurchaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AnalyticsEvent;
import unnamed.AppServices;
import unnamed.StationInfo;

/**
 * A view that is seeded with random quotes and related actions.
 * <p>
 * It interprets an XML file that consists of a sayings element which contains
 * item elements and their corresponding actions. An item may consist of only
 * text or can have an associated action. The item element must have a "text"
 * attribute and optionally can have a child element. The possible actions are:
 * <p>
 * <dl>
 * <dt>url</dt>
 * <dd>When clicked, a view intent is started for the URL in the "href"
 * attribute.</dd>
 * <dt>activity</dt>
 * <dd>When clicked, the activity will be started. This action must have an
 * attribute "type" to distinguish the options. The possible values for type
 * are:
 * <p>
 * <dl>
 * <dt>InApp</dt>
 * <dd>Starts {@link ManageAddOnPurchaseActivity}</dd>
 * </dl>
 * </dd>
 * <dt>twitter</dt>
 * <dd>Opens browser to the twitter account for the "user" attribute.</dd>
 * <dt>market</dt>
 * <dd>Searches the market for the link. If the element has a "publisher"
 * attribute, it searches for all of that publisher. Otherwise, it must have a
 * "type" attribute naming a known app (AJEG, Psychic, QslMapper or HamFinder);
 * any other type throws an {@link IllegalArgumentException}.
 * <p>
 * If no app is present to handle the market intent, the play store is opened to
 * the web page.</dd>
 * </dl>
 */
public class WiseSayings extends LinearLayout implements View.OnClickListener {
    /**
     * The quotes that we have derived from the resource passed to the
     * constructor.
     * 
     */
    private ArrayList<String> quotes;
    private HashMap<String, Intent> intents;

    /**
     * The view that is linked to the quotes whose intent we will start when the
     * user clicks.
     * 
     */
    TextView quoteView;
    /**
     * Tracker for enabling analytics.
     * 
     */
    StationInfo tracker;
    /**
     * The index of the currently shown quote when clicked.
     * 
     */
    private int currentIndex = -1;

    ImageView arrowButton;

    /**
     * @see LinearLayout#LinearLayout(android.content.Context,
     *      android.util.AttributeSet)
     */
    public WiseSayings(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView(context);
    }

    /**
     * Parses the sayings XML resource into quotes and their intents, then
     * shuffles the quotes.
     */
    private void loadSayings(Context context, int resource) {
        if (context == null) {
        } else {
            tracker = AppServices.get().getStationInfo();
            String text = null;

            quotes = new ArrayList<String>();
            intents = new HashMap<String, Intent>();

            Intent intent;

            XmlResourceParser xml = context.getResources().getXml(resource);
            try {
                Boolean inSayings = false;
                xml.next();

                int eventType = xml.getEventType();
                String name;
                int index = -1;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Decide what to do based on if we are starting a tag,
                    // ending a tag, or ignoring it
                    if (eventType == XmlResourceParser.START_TAG) {
                        if (inSayings) {
                            name = xml.getName();
                            if (name.equals("item")) {
                                // Got quote. Update index for URL
                                text = xml.getAttributeValue(null, "text");
                                quotes.add(text);
                                index = quotes.indexOf(text);
                                intents.put(text, null);
                            } else if (name.equals("url") && index >= 0) {
                                // Got URL. Don't care about state matching
                                // Just build the intent
                                String url = xml.getAttributeValue(null, "href");
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intents.put(text, intent);
                            } else if (name.equals("activity")) {
                                // Got internal activity. How it starts depends on type
                                if (xml.getAttributeValue(null, "type").equals(
                                        "InApp")) {
                                    intent = new Intent(context, ManageAddOnPurchaseActivity.class);
                                    intents.put(text, intent);
                                }
                            } else if (name.equals("twitter")) {
                                // Got twitter account. Just build intent to
                                // browse twitter acct. User gets apps handling
                                // URLs
                                String user = xml.getAttributeValue(null, "user");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://twitter.com/" + user));
                                intents.put(text, intent);
                            } else if (name.equals("market") && index >= 0) {
                                // Got market. Process market uri

                                if (xml.getAttributeValue(null, "publisher") != null) {
                                    // Got publisher market search
                                    String publisher = xml.getAttributeValue(null, "publisher");
                                    String marketUrl = "market://search?q=pub:" + publisher;

                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PackageManager packageManager = context.getPackageManager();
                                    List<ResolveInfo> list = packageManager.queryIntentActivities(
                                            intent, 0);

                                    if (list.size() == 0) {
                                        String webUrl = "http://play.google.com/store/search?q=pub:"
                                                + publisher;
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                } else {
                                    // Got an app type.
                                    // Translate to package name
                                    String type = xml.getAttributeValue(null, "type");
                                    String packageName;
                                    if (type.equals("AJEG")) {
                                        packageName = "com.example.appone";
                                    } else if (type.equals("Psychic")) {
                                        packageName = "com.example.apptwo";
                                    } else if (type.equals("QslMapper")) {
                                        packageName = "";
                                    } else if (type.equals("HamFinder")) {
                                        packageName = "";
                                    } else {
                                        // Unknown type. Throw
                                        throw new IllegalArgumentException("Unknown type for action " + type);
                                    }

                                    String marketUrl = "market://details?id=" + packageName;
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PackageManager packageManager = context.getPackageManager();
                                    List<ResolveInfo> list = packageManager.queryIntentActivities(
                                            intent, 0);
                                    if (list.size() == 0) {
                                        // No Play Store Installed. Show the
                                        // Web Page
                                        String webUrl = "http://play.google.com/store/apps/details?id="
                                                + packageName;
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    }
                                }
                                intents.put(text, intent); // Add whatever we
                                                           // built
                            }
                        } else {
                            if (xml.getName().equals("sayings")) {
                                inSayings = true;
                            }
                        }
                    } else if (eventType == XmlResourceParser.END_TAG) {
                        if (xml.getName().equals("sayings")) {
                            inSayings = false;
                        } else if (xml.getName().equals("item")) {
                            index = -1;
                        }
                    }
                    eventType = xml.next();
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {
                // Silent fail
            } finally {
                xml.close();
            }

            Random random = new Random();
            Collections.shuffle(quotes, random);
        }
    }

    private void setQuote(int i) {
        quoteView.setText(quotes.get(i));
        currentIndex = i;
    }

    private void setUpView(Context context) {
        loadSayings(context, R.xml.sayings);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wise_sayings, this, true);

        quoteView = (TextView) findViewById(R.id.the_text);

        quoteView.setOnClickListener(this);

        arrowButton = (ImageButton) findViewById(R.id.arrow);
        arrowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNextQuote();
            }
        });
        setQuote(0);
    }

    /**
     * Show the next quote.
     *
     */
    public void showNextQuote() {
        int pos = (currentIndex + 1) % quotes.size();
        setQuote(pos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View arg0) {
        String action = quotes.get(currentIndex);
        Intent intent = intents.get(action);
        if ((currentIndex != -1) && (intent != null)) {
            Intent chooser = Intent.createChooser(intent,
                    getContext().getString(R.string.complete_action_using));
            getContext().startActivity(chooser);
        }
        tracker.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("WiseSayings")
                .setLabel("Clicked_" + action)
                .build());
    }

}
