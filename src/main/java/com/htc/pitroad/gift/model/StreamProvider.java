package com.htc.pitroad.gift.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.pitroad.gift.util.SimpleCrypto;

import java.io.Serializable;

import javax.crypto.SecretKey;

public class StreamProvider extends com.commonsware.cwac.provider.StreamProvider {

    private static Uri contentUri = Uri.parse("content://com.htc.pitroad.gift.streamprovider");

    /**
     *  Load a secret key from stream provider process.
     *
     * @param context this should be the context that has current client process belongs to
     * @param alias the alias of the key should want to load
     * @return the secret key in the keystore indicated by the alias, which is shared by current
     *          client process and stream provider process.
     */
    public static SecretKey loadKey(Context context, String alias) {
        Log.d("StreamProvider", "loadKey:" + alias);
        Bundle ret = context.getContentResolver().call(contentUri, "LOAD_SECRET_KEY", alias, null);
        if (ret == null) {
            return null;
        }
        Serializable keyObj = ret.getSerializable("secret_key");
        if (keyObj instanceof SecretKey) {
            return (SecretKey) keyObj;
        } else {
            return null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d("StreamProvider", "call invoked:" + method);
        switch (method) {
            case "LOAD_SECRET_KEY":
                synchronized (this) {
                    Context context = getContext();
                    SecretKey key = SimpleCrypto.loadOrCreateKey(context, "streamprovider.keystore",
                            arg, context.getPackageName().toCharArray());
                    if (key != null) {
                        Bundle response = new Bundle();
                        response.putSerializable("secret_key", key);
                        return response;
                    }
                }
                break;
        }
        return null;
    }

}
