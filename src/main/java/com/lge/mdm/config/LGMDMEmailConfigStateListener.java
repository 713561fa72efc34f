package com.lge.mdm.config;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/** @hide */
public class LGMDMEmailConfigStateListener {
    private static final String TAG = "LGMDMEmailConfigStateListener";

    public final Handler mHandler;

    public LGMDMEmailConfigStateListener() {
        new ILGMDMEmailConfigStateListener.Stub() { protected Handler getHandler() { return mHandler; } };
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be built on a thread that has one.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each message carries a payload of a type fixed by its code
                switch (msg.what) {
                // Codes are single bits. 1, 2 and 64 carry an LGMDMPOPIMAPConfig; 8, 16 and 128 an
                // LGMDMEXCHANGEConfig; 4, 32 and 512 an email address; 256 an
                // LGMDMEmailCertConfig. A mismatched payload throws ClassCastException on the
                // handler thread.
                case 1: {
                    LGMDMPOPIMAPConfig popImapConfig = (LGMDMPOPIMAPConfig) msg.obj;
                    Log.d(TAG, "returnVal : false");
                    break;
                }
                case 2: {
                    LGMDMPOPIMAPConfig popImapConfig = (LGMDMPOPIMAPConfig) msg.obj;
                    break;
                }
                case 4: {
                    String emailAddress = (String) msg.obj;
                    break;
                }
                case 8: {
                    LGMDMEXCHANGEConfig exchangeConfig = (LGMDMEXCHANGEConfig) msg.obj;
                    break;
                }
                case 16: {
                    LGMDMEXCHANGEConfig exchangeConfig = (LGMDMEXCHANGEConfig) msg.obj;
                    break;
                }
                case 32: {
                    String emailAddress = (String) msg.obj;
                    break;
                }
                case 64: {
                    LGMDMPOPIMAPConfig popImapConfig = (LGMDMPOPIMAPConfig) msg.obj;
                    break;
                }
                case 128: {
                    LGMDMEXCHANGEConfig exchangeConfig = (LGMDMEXCHANGEConfig) msg.obj;
                    break;
                }
                case 256: {
                    LGMDMEmailCertConfig certConfig = (LGMDMEmailCertConfig) msg.obj;
                    break;
                }
                case 512: {
                    String emailAddress = (String) msg.obj;
                    break;
                }
                }
            }
        };
    }
}
