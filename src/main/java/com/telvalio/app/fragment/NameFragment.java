/*
 * Collects the new user's name and passes it forward. The click handler trims the text and rejects
 * an empty result with a Snackbar. It hides the keyboard and replaces this screen with
 * RegisterFragment, giving the name as its first argument. No name is saved here, so it lives only
 * in RegisterFragment's arguments.
 */
package com.telvalio.app.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;

/**
 * First screen of a new user: asks for the name and hands it on to RegisterFragment, which sends
 * it as the user name.
 */
public class NameFragment extends BaseFragment {

    /**
     * Argument keys for newInstance; onCreate reads them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    View mView;
    EditText etName;
    Button btnNext;

    public NameFragment() {
        // Required empty public constructor
    }

    public static NameFragment newInstance(String param1, String param2) {
        NameFragment fragment = new NameFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setActionBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_name, container, false);
        etName = (EditText) mView.findViewById(R.id.etName);
        btnNext = (Button) mView.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so "   " is refused just
                // like "".
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Snackbar.make(mView, "Please enter your name", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The keyboard is closed before the swap so it does not stay over the next screen.
                hideKeyBoard(etName);
                // The second argument is passed as "", so RegisterFragment gets the name alone.
                changeFragment(RegisterFragment.newInstance(name, ""), "");
            }
        });
        return mView;
    }
}
