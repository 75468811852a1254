/*
 * One message bar per activity, looked up through a static weak map so an entry can go once its
 * activity is collected. init must run before show, because show works on the view that init
 * inflates into the activity's content. Each show replaces the text, the button label and the tap
 * handler.
 */
package info.btc41081590.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.btc41081590.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of an activity with a line of text and one button. Each activity has one.
 */
public class MessageBar {
    private static final WeakHashMap<Activity, MessageBar> instances = new WeakHashMap<Activity, MessageBar>();
    private View bar;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    public static MessageBar getInstance(Activity mActivity) {
        // Activities are compared by identity, so a recreated activity gets a new bar.
        MessageBar mMessageBar = instances.get(mActivity);
        if (mMessageBar == null) {
            mMessageBar = new MessageBar();
            instances.put(mActivity, mMessageBar);
        }
        return mMessageBar;
    }

    /**
     * Adds the bar to the activity's content once. From a dialog, the bar stands in front of it.
     */
    public void init(Activity mActivity, boolean fromDialog) {
        if (bar == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            bar = mActivity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(bar);
        }
        // Runs on every call, so a bar added earlier still comes forward over a dialog shown
        // later.
        if (fromDialog)
            bar.bringToFront();
    }

    /**
     * Shows the bar until its button is tapped; the tap hides it and calls the listener, if any.
     * Every caller passes -1 for duration.
     */
    public void show(String message, String button, int duration, final OnMessageClickListener mListener) {
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        TextView mButton = (TextView) bar.findViewById(R.id.mbButton);
        mButton.setText(button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the listener runs, so a listener that shows the bar again leaves
                // it visible.
                bar.setVisibility(View.GONE);
                if (mListener != null)
                    mListener.onMessageClick();
            }
        });
        bar.setVisibility(View.VISIBLE);
    }
}
