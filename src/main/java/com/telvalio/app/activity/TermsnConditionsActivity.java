/*
 * Shows a static terms-and-privacy screen. onCreate builds one long HTML string, renders it into
 * tvTerms through Html.fromHtml, and sets a fixed title. The OK button closes the screen through
 * the same path as the system Back key. The class extends FragmentActivity directly rather than
 * the app's BaseFragmentActivity, so it calls none of that class's stored-data helpers.
 */
package com.telvalio.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvalio.app.R;

public class TermsnConditionsActivity extends FragmentActivity {

    /**
     * desc is rebuilt from literals on every onCreate, so nothing needs saving across
     * configuration changes.
     */
    String  desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // findViewById returns null when an id is absent, and all three views are used unguarded
        // below. The activity_terms layout must therefore contain okBtn, tvTitle and tvTerms, or
        // onCreate fails with a NullPointerException.
        Button button=(Button) findViewById(R.id.okBtn);

        TextView tvTitle= (TextView) findViewById(R.id.tvTitle);

        TextView tvTerms = (TextView)findViewById(R.id.tvTerms);

        desc = "<h3><b>Terms and Conditions</b></h3>" +
                "<p>If you have any questions regarding the 'Terms and Conditions' please write to contact@company.example<br><br>Date of Last Revision: 06-08-2017<br>" +

                "<br><h3><b>Company Information</b></h3>The websites under (website URL) and the services on these page are being offered to you by:<br><br>FIND ME PLANET PVT. LTD.<br>" +
                "1 Example Building, Example Road<br>Example City \u2013 000000<br>Gujarat, India<br>Contact : contact@company.example<br>Board of directors : Alex Sample, Sam Example<br>Place of jurisdiction: Ahmedabad<br>" +
                "<h3><b>Important information</b></h3>Before you read on, we want to highlight important information<br>" +
                "\u2022\tWhen you use our services you share information with Findme and companies within our corporate family. Findme is responsible for processing your data.<br>" +
                "\u2022\tTo create your account we only require your name, age and phone number.<br>" +
                "\u2022\tIn order to offer our services we may need to transfer your information to third parties based outside the India, more information can be found in the section \"How we share information\".<br>" +
                "\u2022\tYou can always contact us if you have questions about our privacy policy (contact@company.example).<br>" +
                "<h3><b>Information we collect</b></h3>There are three categories of information we collect:<br>" +
                "\u2022\tInformation you provide<br>" +
                "\u2022\tInformation we can get when you use our services<br>" +
                "\u2022\tInformation we collect from third parties<br>" +
                "<h3><b>Information we can get when you use our services</b></h3>When you use our services, we collect information about how you use them, here are some examples:<br>" +
                "\u2022\t<b>Usage information.</b> We collect information about your activity through our service, for example: how you communicate with your friends on Findme, such as their names, time and data of your communications, the number of messages you exchange, and when you open messages.<br>" +
                "\u2022\t<b>Device information.</b> We collect device\u00ac specific information, such as the battery level, IP address, phone name, hardware model, operating system version, advertising identifier, unique application identifiers, unique device identifiers, language, wireless network, and mobile network information (including the mobile phone number).<br>" +
                "\u2022\t<b>Location information.</b> We collection information on your most frequent locations based on your use of the app and the location data. For example: we may identify your home, school or work or other locations based on your use of the app.<br>" +
                "<h3><b>Sharing Your Content and Information</b></h3>When you use an application, the application may ask for your permission to access your content and information as well as content and information that others have shared with you. We require applications to respect your privacy, and your agreement with that application will control how the application can use, store, and transfer that content and information. <br>" +
                "We always appreciate your feedback or other suggestions about Findme, but you understand that we may use them without any obligation to compensate you for them (just as you have no obligation to offer them). <br>" +
                "<h3><b>How we share information</b></h3>We may share your information in the following ways:<br>" +
                "\u2022\tWith other Findme users. We may share the following information with other Findme users:" +
                "<p>o\tInformation about you such as your alias, friend list, number of friends, profile picture and battery status.</p>" +
                "<p>o\tYour location if they are your friend and you permit them to view your location. We would like to draw your attention to the fact that your friends may have access to your location regardless of their location. This means that if your friend is travelling abroad he will be able to see your location and vice versa. Remember, you can always turn on Hidden mode sharing in the app.</p>" +

                "<br><h3><b>Safety</b></h3>We do our best to keep Findme safe, but we cannot guarantee it. We need your help to keep Findme safe, which includes the following commitments by you<br>" +
                "\u2022\tYou will not share unauthorized commercial communications (such as spam) on Findme.<br>" +
                "\u2022\tYou will not upload viruses or other malicious code.<br>" +
                "\u2022\tYou will not solicit login information or access an account belonging to someone else.<br>" +
                "\u2022\tYou will not bully, intimidate, or harass any user.<br>" +
                "\u2022\tYou will not post content that: is hate speech, threatening, or pornographic; incites violence; or contains nudity or graphic or gratuitous violence.<br>" +
                "\u2022\tYou will not use Findme to do anything unlawful, misleading, malicious, or discriminatory.<br>" +
                "\u2022\tYou will not facilitate or encourage any violations of this statement or our policies.<br>" +

                "<h3><b>Registration and Account Security</b></h3>Findme users provide their real personal information (e.g. their location), and we need your help to keep it that way. Here are some commitments you make to us relating to registering and maintaining the security of your account:<br>" +
                "\u2022\tYou will not provide any false personal information on Findme, or create an account for anyone other than yourself without permission.<br>" +
                "\u2022\tYou will not use Findme if you are under 13 without the permission and guidance of your parent or legal guardian.<br>" +
                "\u2022\tYou will not use Findme if you are a convicted sex offender.<br>" +

                "<h3><b>Protecting Other People's Rights</b></h3>" +
                "\u2022\tWe respect other people's rights, and expect you to do the same.<br>" +
                "\u2022\tYou will not share content or take any action on Findme that infringes or violates someone else's rights or otherwise violates the law.<br>" +
                "\u2022\tWe can remove any content or information you share on Findme if we believe that it violates this Statement or our policies.<br>" +
                "\u2022\tYou will not share anyone's identification documents, location or any other profiling information using Findme.<br>" +

                "<h3><b>About Advertisements and Other Commercial Content Served or Enhanced by Findme</b></h3>Our goal is to deliver advertising and other commercial or sponsored content that is valuable to our users and advertisers. In order to help us do that, you agree to the following:<br>" +
                "\u2022\tYou give us permission to use your name, profile picture, content, and location information in connection with commercial, sponsored, or related content served or enhanced by us. This means, for example, that you permit a business or other entity to pay us to display your name and/or profile picture with your content or information, without any compensation to you. If you have selected a specific audience for your content or information, we will respect your choice when we use it.<br>" +
                "\u2022\tYou give us the permission to use your unpersonalized and aggregated profile and location information for commercial use.<br>" +

                "<h3><b>Disputes</b></h3>These Terms shall be established in accordance with Indian law, including the Information Technology Act 2000. Gujarat courts have territorial jurisdiction to hear any dispute relating to the Application.<br>";


        // The title is set in code, so it overrides any text the layout gives tvTitle. The
        // ampersand shows literally because setText does not parse HTML.
        tvTitle.setText("Terms & Privacy");

        // Html.fromHtml turns the markup into a Spanned whose style spans keep the headings and
        // bold text in the TextView. Block tags such as p and h3 add paragraph breaks. Runs of br
        // give the blank lines between sections.
        tvTerms.setText(Html.fromHtml(desc));

        // The listener calls onBackPressed rather than finish, so OK follows the same path as the
        // system Back key, including any behaviour added to the override below.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Code here executes on main thread after user presses button

                TermsnConditionsActivity.this.onBackPressed();

            }
        });


    }

    /**
     * Both the Back key and the OK button reach this method, so anything added here applies to
     * both. As written it only runs the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
