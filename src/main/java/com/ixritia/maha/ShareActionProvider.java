package com.ixritia.maha;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's action provider: ActionBarSherlock's own, named by the menus'
 * actionProviderClass, with the two calls the screens make.
 */
public final class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }

    /** Sets the intent the share targets are offered for. */
    final void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }

    /** Sets the file, in the app's files dir, that keeps the share history. */
    final void a(String historyFileName) {
        setShareHistoryFileName(historyFileName);
    }
}
