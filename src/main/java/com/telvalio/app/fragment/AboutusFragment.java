/*
 * Shows a fixed "About Us" text on a screen built from the terms layout. onCreate reads the
 * optional factory arguments, sets up the action bar and builds the HTML text in desc.
 * onCreateView then renders desc into the body view, sets the title and makes the close icon go
 * back. desc is only assigned in onCreate, so onCreateView depends on the fragment lifecycle
 * running onCreate first.
 */
package com.telvalio.app.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;

public class AboutusFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * HTML markup for the body. The embedded newlines only format the source; once Html.fromHtml
     * parses it, the visible paragraphs and line breaks come from the p and br tags.
     */
    String desc;
    private String mParam1;

    private String mParam2;

    public AboutusFragment() {
    }


    /**
     * Puts both values in the arguments Bundle rather than in fields, so the framework keeps them
     * when it re-creates the fragment; onCreate restores them.
     */
    public static AboutusFragment newInstance(String param1, String param2) {
        AboutusFragment fragment = new AboutusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setActionBar(getActivity());

        desc ="Find Me!\n" +
                "<p>If one thing mobile technology has achieved the most over its evolution is bringing the\n" +
                "world closer. Not only has it connected different people across the world but also\n" +
                "brought the world to someone equipped with a smart phone. Smart phone users are\n" +
                "now always connected on the go and virtually manage most of their life. From shopping\n" +
                "grocery to booking cabs to instantly connecting with their loved ones though social\n" +
                "media – their phones are the one place solution for all.\n" +
                "With such advancements in technology, users also look for smart ways to stay\n" +
                "connected with their family and friends. It is only natural for someone to feel the need\n" +
                "to stay connected with their loved ones. While instant messaging has made\n" +
                "communication simpler and accessible to all, there are several moments when it is\n" +
                "neither advisable nor practical to communicate using calls or messaging. Find Me! is the\n" +
                "answer for those moments – making sure you are always connected with those you care\n" +
                "for.<p><p>Be it a mother who is wondering if her kids are about to reach home from school, or an\n" +
                "anxious husband worrying for his wife to reach home late at night, or it is as simple as\n" +
                "sharing a cool location with friends to meet and hang out – Find Me! ensures an easy\n" +
                "and secure way of reaching out and connecting. Forget the need to call a person who is\n" +
                "driving just to get an update on their whereabouts. Gone are the days of getting tired in\n" +
                "explaining an address to someone. For businesses with a need to keeping track of\n" +
                "mileage – be it of sales force or the delivery trucks, a one stop app for location based\n" +
                "tracking. Using location based apps is an increasing trend as users find it easier to\n" +
                "explore new places and what better way to explore than finding your favourite\n" +
                "restaurants and best offers in shops surrounding your location right at your finger tips.\n" +
                "Find Me! displays in app personalized information in regards to what a user is looking\n" +
                "for – location of loved one to best discount deals in his neighbourhood.\n" +
                "Find Me! provides immense support for social security usage. From keeping a tab on\n" +
                "location of emergency vehicles to the nearest public bathroom accessible, from\n" +
                "preventing accidents caused by cell phone usage while driving to reducing anxious\n" +
                "moments for the eternally worried.<br><p>It works as simple as 1-2-3<br>" +
                "1 Share and install the app with your loved ones.<br>" +
                "2 Pair up the devices.<br>" +
                "3 Keep track and stay connected.<br>" ;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the terms layout for this screen. attachToRoot is false because the fragment
        // manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        ImageView ingCancel = (ImageView) view.findViewById(R.id.ingCancel);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvTerms = (TextView) view.findViewById(R.id.tvTerms);

        // Html.fromHtml turns the markup into styled text, so the p and br tags in desc become
        // real breaks.
        tvTerms.setText(Html.fromHtml(desc));
        tvTitle.setText("About Us");

        // The close icon pops this screen through the base class's back().
        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        return view;
    }



}
