/*
 * Base fragment for log screens: it builds a header that links back to the parent screen and takes
 * part in the activity's refresh cycle. onCreate reads the parent name from the arguments, and
 * setupParentLink either turns it into a clickable header or hides the header. onResume and
 * onPause register and unregister the fragment as a refresh listener, so the activity reaches it
 * only while it is resumed.
 */
package com.norledor.forscancore;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class LogBaseFragment extends ModelFragment implements FSBaseActivity.RefreshListener {
    protected String parentFragmentName = null;

    /**
     * parentFragmentName must be non-null when showParentLink is set, because its length bounds
     * the link span.
     */
    protected void setupParentLink(TextView headerCaption, View headerLine) {
        if (FSBaseActivity.showParentLink) {
            ClickableSpan link = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The link first refreshes this fragment, then pops the back stack to return
                    // to the parent.
                    FragmentManager fm = getFragmentManager();
                    refresh();
                    fm.popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint textpaint) {
                    // Not calling super leaves out the default link colour and underline; only
                    // this colour is applied.
                    textpaint.setColor(0xFFCDCDCD);
                }
            };

            SpannableStringBuilder spannableLink = new SpannableStringBuilder();
            int end = parentFragmentName.length();

            spannableLink.append(parentFragmentName);
            // Only the parent name is clickable. The separator and subsectionName appended after
            // it stay plain text.
            spannableLink.setSpan(link, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableLink.append(" | ");
            spannableLink.append(subsectionName);

            headerCaption.setMovementMethod(LinkMovementMethod.getInstance());
            headerCaption.setText(spannableLink);
        } else {
            headerCaption.setHeight(0); //remove the header text
            headerLine.setVisibility(View.GONE);   //and line under it
            headerCaption.setVisibility(View.GONE);   //and the header itself
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("parent_fragment_name"))
            parentFragmentName = args.getString("parent_fragment_name");
    }

    @Override
    public void onPause() {
        ((FSBaseActivity) getActivity()).unregisterRefreshListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        FSBaseActivity baseActivity = (FSBaseActivity) getActivity();

        // When the parent link is off the header is hidden, so the subsection name is shown as the
        // activity title instead.
        if (!FSBaseActivity.showParentLink)
            baseActivity.setTitle(subsectionName);    //force title

        baseActivity.registerRefreshListener(this);
        super.onResume();
    }

    /**
     * Empty here; a subclass may override it to reload its content.
     */
    @Override
    public void refresh() {
    }
}
