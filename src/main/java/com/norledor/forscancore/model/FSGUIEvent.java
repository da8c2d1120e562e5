/*
 * Plain data holder for a GUI prompt filled by native code: event kind, display type, label and
 * text strings, a button mask, a start delay and list items.
 */
package com.norledor.forscancore.model;

public class FSGUIEvent
{
    public final static int F_EVENT_TYPE_CREATE_FB = 0;
    public final static int F_EVENT_TYPE_KILL_FB = 1;

    public final static int F_TYPE_LABEL = 0;
    public final static int F_TYPE_LIST = 1;
    public final static int F_TYPE_TEXT = 2;
    public final static int F_TYPE_INPUT = 3;
    public final static int F_TYPE_TEXT_FORMATTED = 4;
    public final static int F_TYPE_FB_REQUIRED = 0x100;
    
    /**
     * Button values are distinct bits that can be combined with OR; F_BUTTON_OK | F_BUTTON_CANCEL
     * is 3.
     */
    public final static int F_BUTTON_OK = 1;
    public final static int F_BUTTON_CANCEL = 2;
    public final static int F_BUTTON_YES = 4;
    public final static int F_BUTTON_NO = 8;
    public final static int F_BUTTON_FORGET = 32;
    public final static int F_BUTTON_CLOSE = 64;
    public final static int F_BUTTON_ACK_RISK = 128;
    public final static int F_BUTTON_REFUSE_RISK = 256;
    public final static int F_BUTTON_DONT_KNOW = 16;

    public final static int FBRESULT_NO = 0;
    public final static int FBRESULT_OK = 1;
    
    public int mEventType = F_EVENT_TYPE_CREATE_FB;
    public int mType;
    public String mLabel;
    public String mText;
    public String mInfo;
    /**
     * A bitmask built from the F_BUTTON_ values.
     */
    public int mButtons;
    public int mStartDelay = 0;
    public String[] mnItems;
}
