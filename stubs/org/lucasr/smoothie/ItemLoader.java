package org.lucasr.smoothie;

import android.view.View;
import android.widget.Adapter;

/**
 * Stand-in for Smoothie's ItemLoader (org.lucasr.smoothie, not served by Maven Central): what a
 * list loads for each item off the UI thread (loadItem), looks up in memory first
 * (loadItemFromMemory) and shows in the item's view (displayItem).
 */
public abstract class ItemLoader<Params, Result> {
    public abstract Params getItemParams(Adapter adapter, int position);

    public abstract Result loadItem(Params itemParams);

    public abstract Result loadItemFromMemory(Params itemParams);

    public abstract void displayItem(View itemView, Result result, boolean fromMemory);
}
