/*
 * Abstract lister base that adds an isEnabled switch; construction only passes the context to
 * AbstractLister.
 */
package com.htc.pitroad.optfgapp.whitelist.impl;

import android.content.Context;

import com.htc.pitroad.optfgapp.lister.AbstractLister;

public abstract class BaseWhiteList extends AbstractLister
{
    public BaseWhiteList(Context context)
    {
        super(context);
    }

    public abstract boolean isEnabled();
}
